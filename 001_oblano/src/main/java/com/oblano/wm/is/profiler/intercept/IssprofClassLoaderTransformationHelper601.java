package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.aspects.TracyConfiguration;
import com.oblano.tracy.common.ClassLoaderTransformationHelper;
import com.oblano.tracy.common.ConfigurationLocator;
import com.oblano.tracy.common.TracyLog;

import java.security.ProtectionDomain;

/**
 * Hooks called before ClassLoader.defineClass() to transform the bytecode,
 * using <code>IssprofMethodFilter601</code> as aspect locator.
 */
public class IssprofClassLoaderTransformationHelper601
{
	private static final String LOG_TRACE_PREFIX =
		"IssprofClassLoaderTransformationHelper601";

	/**
	 * The aspect locator configuration prerequisite :
	 *   this is the target class name of the aspect to be injected.
	 */
	private static final String ASPECT_LOCATOR_CLASSNAME;

	static {
		ASPECT_LOCATOR_CLASSNAME = IssprofMethodFilter601.class.getName();

		// Registers the 601 aspect locator during class initialization, ahead of any hook call.
		initialize();
	}

	// No initializer: one would run after the static block above and undo its initialize().
	private static boolean m_isInitialized;

	/**
	 * This method should have the same signature as
	 * {@link java.lang.ClassLoader#defineClass(String, byte[], int, int, java.security.ProtectionDomain)
	 * java.lang.ClassLoader.defineClass(String, byte[], int, int, java.security.ProtectionDomain)}.
	 */
	public static byte[] beforeDefineClassCall(ClassLoader loader, String name, byte[] b, int off, int len, Object protectionDomain)
	{
		// Object-typed overload; anything but a ProtectionDomain or null throws ClassCastException
		// here.
		return beforeDefineClassCall(loader, name, b, off, len, (ProtectionDomain)protectionDomain);
	}

	/**
	 * This method should have the same signature as
	 * {@link java.lang.ClassLoader#defineClass(String, byte[], int, int, java.security.ProtectionDomain)
	 * java.lang.ClassLoader.defineClass(String, byte[], int, int, java.security.ProtectionDomain)}.
	 */
	public static byte[] beforeDefineClassCall(ClassLoader loader, String name, byte[] b, int off, int len, ProtectionDomain protectionDomain)
	{
		// initialize() is synchronized and rechecks the flag, so concurrent first calls configure
		// only once.
		if( ! m_isInitialized ) initialize();

		return ClassLoaderTransformationHelper.beforeDefineClassCall(loader, name,  b,  off,  len,  protectionDomain);
	}

	/**
	 * Works only at the first call. Assigns the configuration values
	 * necessary to the instrumentation.
	 */
	private static synchronized void initialize()
	{
		if( m_isInitialized ) return;
		// The flag is set before the work, so a failure below is logged once and not retried.
		m_isInitialized = true;

		TracyLog.trace("IssprofClassLoaderTransformationHelper601 .initialize() - BEGIN");

		try
		{
			TracyConfiguration cfg = null;

			// A configuration that is already set is kept; only its aspect locator name is
			// replaced.
			if( ! ConfigurationLocator.isConfigurationInitialized() )
			{
				cfg = new TracyConfiguration();

				TracyLog.trace("IssprofClassLoaderTransformationHelper601 .initialize() - cfg = " + cfg.logInstanceDesc());

				ConfigurationLocator.setConfiguration( cfg );
			}

			// get configuration instance
			ConfigurationLocator.getConfiguration().setAspectLocatorClassName(ASPECT_LOCATOR_CLASSNAME);

			TracyLog.trace("IssprofClassLoaderTransformationHelper601 .initialize() - configuration was successfully assigned");
		} catch ( Throwable t ) {
			TracyLog.warn("IssprofClassLoaderTransformationHelper601 .initialize() - Exception: " + t);
		} finally {
			TracyLog.trace("IssprofClassLoaderTransformationHelper601 .initialize() - END");
		}
	}
}
