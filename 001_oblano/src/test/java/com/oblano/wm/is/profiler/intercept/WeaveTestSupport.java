package com.oblano.wm.is.profiler.intercept;

import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;

/**
 * Test support: a service that records its call stack, the bytes of a stand-in class, and a
 * loader that defines given bytes itself.
 */
public class WeaveTestSupport {

	static volatile StackTraceElement[] s_stack;

	/** The service <code>com.oblano.wm.is.profiler.intercept.WeaveTestSupport:record</code>. */
	public static void record( IData pipeline )
	{
		s_stack = Thread.currentThread().getStackTrace();
	}

	static BaseService recordService() throws Exception
	{
		Server.installPackage( "WeaveTestSupport", new File( "target" ), true, new Class[] { WeaveTestSupport.class } );
		return ServerAPI.getService( NSName.create( WeaveTestSupport.class.getName() + ":record" ) );
	}

	/**
	 * A JVM that runs mainClass with this JVM's agent and class path, in the folder dir, which is
	 * laid with the void marker in it.
	 */
	public static ProcessBuilder agentJvmBesideVoidMarker( File dir, Class mainClass ) throws Exception
	{
		dir.mkdirs();
		new File( dir, IssprofAgent.VOID_MARKER_FILENAME ).createNewFile();
		String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
			.filter( a -> a.startsWith( "-javaagent:" ) ).findFirst().get();
		return new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", agent,
			"-cp", System.getProperty( "java.class.path" ), mainClass.getName() ).directory( dir );
	}

	static byte[] classBytes( String className ) throws Exception
	{
		try( InputStream in = WeaveTestSupport.class.getResourceAsStream( "/" + className.replace( '.', '/' ) + ".class" ) ) {
			return in.readAllBytes();
		}
	}

	/**
	 * @return true when, below the outermost recorded frame of className.method, the profiler's
	 * aspect runs before the class is entered again (its renamed original).
	 */
	static boolean ranThroughJoinPoint( String className, String method )
	{
		StackTraceElement[] stack = s_stack;
		int outer = -1;
		for( int i = stack.length - 1; i >= 0 && outer < 0; i-- )
			if( stack[i].getClassName().equals( className ) && stack[i].getMethodName().equals( method ) ) outer = i;
		for( int i = outer - 1; i >= 0; i-- )
		{
			if( stack[i].getClassName().equals( className ) ) return false;
			if( stack[i].getClassName().equals( AbstractInvocationProfiler.class.getName() )
				&& stack[i].getMethodName().equals( "aroundInvocation" ) ) return true;
		}
		return false;
	}

	/** Defines classes itself; everything else comes from the test's loader. */
	static final class ChildLoader extends ClassLoader
	{
		ChildLoader()
		{
			super( WeaveTestSupport.class.getClassLoader() );
		}

		Class<?> define( String name, byte[] b )
		{
			return defineClass( name, b, 0, b.length );
		}

		Class<?> define( String name, ByteBuffer b )
		{
			return defineClass( name, b, null );
		}
	}
}
