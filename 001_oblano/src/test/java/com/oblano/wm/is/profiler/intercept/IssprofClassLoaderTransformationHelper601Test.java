/*
 * Checks that the helper for ServiceManager rewrites that class's bytes, and that invoke on the
 * rewritten class, defined in a child loader, passes through the profiler's aspect before the
 * original method is entered.
 */
package com.oblano.wm.is.profiler.intercept;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import org.junit.Test;

/**
 * The hook for IS 6.0.1 weaves ServiceManager.invoke as well.
 */
public class IssprofClassLoaderTransformationHelper601Test {

	@Test
	public void weavesServiceManager() throws Exception
	{
		String name = ServiceManager.class.getName();
		WeaveTestSupport.ChildLoader loader = new WeaveTestSupport.ChildLoader();
		byte[] b = WeaveTestSupport.classBytes( name );
		byte[] woven = IssprofClassLoaderTransformationHelper601.beforeDefineClassCall( loader, name, b, 0, b.length, null );
		assertNotSame( b, woven );

		Class<?> manager = loader.define( name, woven );
		// Calls invoke reflectively on the woven class's own default instance, because it belongs
		// to the child loader and not to the test's loader.
		manager.getMethod( "invoke", BaseService.class, IData.class, boolean.class )
			.invoke( manager.getMethod( "getDefault" ).invoke( null ), WeaveTestSupport.recordService(), IDataFactory.create(), false );
		assertTrue( WeaveTestSupport.ranThroughJoinPoint( name, "invoke" ) );
	}
}
