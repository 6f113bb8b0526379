/*
 * Feeds InvokeManager's class bytes to the transformation helper, once as an array and once inside
 * a ByteBuffer, as a class loader's defineClass would receive them. Each woven result is defined
 * in a fresh ChildLoader. Calling its invoke must reach the profiler's aroundInvocation before the
 * renamed original runs. Any other class must come back unchanged.
 */
package com.oblano.wm.is.profiler.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The hook for IS 6.5 and later, given the stand-in's InvokeManager as the host's defineClass
 * would; the woven class is defined in a fresh loader and run.
 */
public class IssprofClassLoaderTransformationHelperTest {

	private static final String INVOKE_MANAGER = "com.wm.app.b2b.server.invoke.InvokeManager";

	/**
	 * The class is reached by reflection because the woven copy lives in the child loader, so the
	 * imported type would be the unwoven one.
	 */
	private static void invoke( Class<?> invokeManager ) throws Exception
	{
		Object manager = invokeManager.getMethod( "getDefault" ).invoke( null );
		invokeManager.getMethod( "invoke", BaseService.class, IData.class, boolean.class, AuditRuntimeInfo.class )
			.invoke( manager, WeaveTestSupport.recordService(), IDataFactory.create(), true, new AuditRuntimeInfo() );
		assertTrue( WeaveTestSupport.ranThroughJoinPoint( INVOKE_MANAGER, "invoke" ) );
	}

	@Test
	public void weavesInvokeManagerAndNoOtherClass() throws Exception
	{
		WeaveTestSupport.ChildLoader loader = new WeaveTestSupport.ChildLoader();
		byte[] other = WeaveTestSupport.classBytes( BaseService.class.getName() );
		// Handing back the very same array is how the helper leaves a class it does not weave
		// untouched.
		assertSame( other, IssprofClassLoaderTransformationHelper.beforeDefineClassCall( loader, BaseService.class.getName(), other, 0, other.length, (Object)null ) );

		byte[] b = WeaveTestSupport.classBytes( INVOKE_MANAGER );
		byte[] woven = IssprofClassLoaderTransformationHelper.beforeDefineClassCall( loader, INVOKE_MANAGER, b, 0, b.length, (Object)null );
		assertNotSame( b, woven );
		invoke( loader.define( INVOKE_MANAGER, woven ) );
	}

	@Test
	public void byteBufferOverloadReturnsExactlyTheWovenClass() throws Exception
	{
		byte[] b = WeaveTestSupport.classBytes( INVOKE_MANAGER );
		// The class sits inside a larger buffer, between its position and its limit.
		ByteBuffer in = ByteBuffer.allocate( b.length + 64 );
		in.position( 16 );
		// After writing the class at offset 16, flip sets the limit to 16 plus its length, and
		// position(16) rewinds. The class then fills exactly position to limit, with 16 spare
		// bytes on each side.
		in.put( b ).flip().position( 16 );

		WeaveTestSupport.ChildLoader loader = new WeaveTestSupport.ChildLoader();
		ByteBuffer out = IssprofClassLoaderTransformationHelper.beforeDefineClassCall( loader, INVOKE_MANAGER, in, 16, b.length, null );
		assertNotSame( in, out );
		// The helper must read the caller's buffer without moving its position.
		assertEquals( 16, in.position() );
		invoke( loader.define( INVOKE_MANAGER, out ) );
	}
}
