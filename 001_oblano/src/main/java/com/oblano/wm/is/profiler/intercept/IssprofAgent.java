package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.common.TracyLog;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;

/**
 * The profiler's start: <code>java -javaagent:&lt;this library's jar&gt;[=601] ...</code>.
 * Hands each class to IssprofClassLoaderTransformationHelper (IssprofClassLoaderTransformationHelper601
 * with the agent argument <code>601</code>) as the host's defineClass would, unless the file
 * <code>ISSPROF_VOID</code> exists in the working directory.
 */
public class IssprofAgent
implements
	ClassFileTransformer
{
	/** The file whose presence in the working directory keeps the profiler out. */
	public static final String VOID_MARKER_FILENAME = "ISSPROF_VOID";

	/** Agent argument that selects the hook for IS 6.0.1. */
	public static final String IS601_ARGUMENT = "601";

	/**
	 * Internal name prefix of this library's classes (the relocated ASM included), which are
	 * passed as they are: the hook needs them, so one of them cannot wait for its own hook call.
	 */
	private static final String LIBRARY_PACKAGE_PREFIX = "com/oblano/";

	/** Set while this thread transforms a class, so the classes loaded meanwhile pass as they are. */
	private static final ThreadLocal m_isTransforming = new ThreadLocal();

	private final boolean m_is601;

	private IssprofAgent( boolean is601 )
	{
		m_is601 = is601;
	}

	public static void premain( String agentArgs, Instrumentation inst )
	{
		if( new File( VOID_MARKER_FILENAME ).exists() )
		{
			TracyLog.warn( "IssprofAgent - " + new File( VOID_MARKER_FILENAME ).getAbsolutePath() + " exists: the profiler is not installed" );
			return;
		}

		// ClassTool defines the join point classes through ClassLoader.defineClass by reflection.
		Module library = IssprofAgent.class.getModule();
		inst.redefineModule( Object.class.getModule(), Collections.emptySet(), Collections.emptyMap(),
			Collections.singletonMap( "java.lang", Collections.singleton( library ) ), Collections.emptySet(), Collections.emptyMap() );

		inst.addTransformer( new IssprofAgent( IS601_ARGUMENT.equals( agentArgs ) ) );
		TracyLog.trace( "IssprofAgent - installed" + (IS601_ARGUMENT.equals( agentArgs ) ? " for IS 6.0.1" : "") );
	}

	/**
	 * @return the woven class, or null to keep the class as it is: for the bootstrap loader, a
	 * class being redefined, this library's classes, a class loaded while this thread transforms
	 * another, and a class the hook returns unchanged.
	 */
	public byte[] transform( ClassLoader loader, String className, Class classBeingRedefined,
		ProtectionDomain protectionDomain, byte[] classfileBuffer )
	{
		if( loader == null || classBeingRedefined != null || m_isTransforming.get() != null
		||	(className != null && className.startsWith( LIBRARY_PACKAGE_PREFIX )) ) return null;

		m_isTransforming.set( Boolean.TRUE );
		try
		{
			String name = (className == null) ? null : className.replace( '/', '.' );
			byte[] b = m_is601
				? IssprofClassLoaderTransformationHelper601.beforeDefineClassCall( loader, name, classfileBuffer, 0, classfileBuffer.length, protectionDomain )
				: IssprofClassLoaderTransformationHelper.beforeDefineClassCall( loader, name, classfileBuffer, 0, classfileBuffer.length, protectionDomain );
			return (b == classfileBuffer) ? null : b;
		}
		catch( Throwable t )
		{
			TracyLog.error( "IssprofAgent - cannot transform " + className, t );
			return null;
		}
		finally
		{
			m_isTransforming.remove();
		}
	}
}
