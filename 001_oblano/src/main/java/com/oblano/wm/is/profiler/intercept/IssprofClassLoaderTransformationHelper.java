package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.aspects.TracyConfiguration;
import com.oblano.tracy.common.ClassLoaderTransformationHelper;
import com.oblano.tracy.common.ConfigurationLocator;
import com.oblano.tracy.common.TracyLog;

import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

/**
 * Hooks called before ClassLoader.defineClass() to transform the bytecode,
 * using <code>IssprofMethodFilter</code> as aspect locator.
 */
public class IssprofClassLoaderTransformationHelper
{
	private static final String LOG_TRACE_PREFIX =
		"IssprofClassLoaderTransformationHelper";

	/**
	 * The aspect locator configuration prerequisite :
	 *   this is the target class name of the aspect to be injected.
	 */
	private static final String ASPECT_LOCATOR_CLASSNAME;

	static {
		ASPECT_LOCATOR_CLASSNAME = IssprofMethodFilter.class.getName();

		// Runs during class initialization so the aspect locator is registered before the first
		// hook call.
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
		// Overload for callers that pass the domain as Object; anything but a ProtectionDomain or
		// null throws ClassCastException here.
		return beforeDefineClassCall(loader, name, b, off, len, (ProtectionDomain)protectionDomain);
	}

	/**
	 * This method should have the same signature as
	 * {@link java.lang.ClassLoader#defineClass(String, byte[], int, int, java.security.ProtectionDomain)
	 * java.lang.ClassLoader.defineClass(String, byte[], int, int, java.security.ProtectionDomain)}.
	 */
	public static byte[] beforeDefineClassCall(ClassLoader loader, String name, byte[] b, int off, int len, ProtectionDomain protectionDomain)
	{
		TracyLog.trace("on (byte[])IssprofClassLoaderTransformationHelper.beforeDefineClassCall(..., byte[], ...)");

		// initialize() is synchronized and rechecks the flag, so concurrent first calls configure
		// only once.
		if( ! m_isInitialized ) initialize();

		return ClassLoaderTransformationHelper.beforeDefineClassCall(loader, name,  b,  off,  len,  protectionDomain);
	}

	/**
	 * ByteBuffer variant of the hook above.
	 * <b>Important :</b> The content of <code>b</code> is not modified; a new ByteBuffer holding
	 * exactly the woven class from its position to its limit is returned, or <code>b</code> itself
	 * if the class is not woven or the transformation fails.
	 */
	public static ByteBuffer beforeDefineClassCall(ClassLoader loader, String name, ByteBuffer b, int off, int len, ProtectionDomain protectionDomain)
	{
		TracyLog.trace("on (ByteBuffer)IssprofClassLoaderTransformationHelper.beforeDefineClassCall(..., ByteBuffer, ...)");

		if( ! m_isInitialized ) initialize();

		TracyLog.debug("   (INPUT ByteBuffer) " + b
		+ "\n   pos=" + b.position()
		+ " rem=" + b.remaining()
		);

		ByteBuffer r = b;

		int pos = b.position();
		try
		{
			// The content from index 0 up to b's limit is copied, so off and len index tmpb exactly
			// as they index b from its start.
			b.rewind();
			byte[] tmpb = new byte[ b.limit() ];
			b.get( tmpb );
			byte[] newb = ClassLoaderTransformationHelper.beforeDefineClassCall(loader, name,  tmpb,  off,  len,  protectionDomain);

			// A woven class comes back as a new array of exactly its bytes, put into a new direct
			// buffer from position 0 to its limit, the part defineClass reads. An unchanged class
			// (the same array) returns b.
			if( newb != tmpb ) r = ByteBuffer.allocateDirect( newb.length ).put( newb ).flip();

			// Puts back the position that rewind() and get() moved.
			b.rewind().position(pos);

			TracyLog.debug("   (OUTPUT ByteBuffer) " + r
			+	"\n   pos=" + r.position()
			+	" rem=" + r.remaining()
			);
		}
		catch (Throwable t)
		{
			TracyLog.error(LOG_TRACE_PREFIX, t);
			b.rewind().position(pos);
			r = b;
		}


		return r;
	}

	/**
	 * Works only at the first call. Assigns the configuration values
	 * necessary to the instrumentation.
	 */
	private static synchronized void initialize()
	{
		if( m_isInitialized ) return;
		// The flag is set before the work, so a failure below is only logged and is not retried on
		// every hook call.
		m_isInitialized = true;

		TracyLog.trace("IssprofClassLoaderTransformationHelper.initialize() - BEGIN");

		try
		{
			TracyConfiguration cfg = null;

			// An existing configuration is kept; only its aspect locator name is overwritten.
			if( ! ConfigurationLocator.isConfigurationInitialized() )
			{
				cfg = new TracyConfiguration();

				TracyLog.trace("IssprofClassLoaderTransformationHelper.initialize() - cfg = " + cfg.logInstanceDesc());

				ConfigurationLocator.setConfiguration( cfg );
			}

			// get configuration instance
			ConfigurationLocator.getConfiguration().setAspectLocatorClassName(ASPECT_LOCATOR_CLASSNAME);

			TracyLog.trace("IssprofClassLoaderTransformationHelper.initialize() - configuration was successfully assigned");
		} catch ( Throwable t ) {
			TracyLog.warn("IssprofClassLoaderTransformationHelper.initialize() - Exception: " + t);
		} finally {
			TracyLog.trace("IssprofClassLoaderTransformationHelper.initialize() - END");
		}
	}
}
