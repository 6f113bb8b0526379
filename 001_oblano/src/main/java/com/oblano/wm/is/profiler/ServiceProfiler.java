package com.oblano.wm.is.profiler;

import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.profiler.tracer.SnapshotParameters;
import com.oblano.tracy.aspects.execution.IArroundMethodExecutionJoinpoint;
import com.oblano.tracy.common.ConfigurationLocator;
import com.oblano.wm.is.profiler.install.Completer;
import com.oblano.wm.is.profiler.intercept.IssprofAgent;
import com.wm.app.b2b.server.BaseService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.stream.XMLStreamException;

/**
 * The service profiler of the integration server: a static facade over the one recorder of the
 * server's service invocations.
 */
public class ServiceProfiler
{
	/** The license key's file in the tool folder. */
	private static final String LICENSE_KEY_FILE_NAME = "license.key";

	private static final Recorder m_recorder = new Recorder();

	/**
	 * Records the calls of the woven service invocation methods, whose first argument is the
	 * service invoked.
	 */
	private static final class Recorder
	extends
		AbstractInvocationProfiler
	{
		/**
		 * @return <code>&lt;package name&gt;/&lt;folder:service&gt;</code>, or null when the call
		 * names no service.
		 */
		protected String getInvocationName( IArroundMethodExecutionJoinpoint joinpoint )
		{
			Object[] xArguments = joinpoint.getArguments();
			if( xArguments.length == 0 || ! (xArguments[0] instanceof BaseService) ) return null;
			BaseService xService = (BaseService)xArguments[0];
			String xPackageName = (xService.getPackage() == null ? "" : xService.getPackage().getName());
			return xPackageName + "/" + xService.getNSName().getFullName();
		}

		public LicenseInfo getLicenseInfo()
		{
			File xKeyFile = getLicenseKeyFile();
			String xMessage;
			if( ! xKeyFile.isFile() )
			{
				xMessage = "No license key is installed (" + xKeyFile.getAbsolutePath() + ").";
			}
			else
			{
				xMessage = "The stored license key could not be verified: this build lacks the signing key that license keys are checked with.";
			}
			return new LicenseInfo( this, new Exception( xMessage ) );
		}
	}

	private static File getLicenseKeyFile()
	{
		return new File( Completer.TOOL_FOLDER_NAME, LICENSE_KEY_FILE_NAME );
	}

	public static boolean isActive()
	{
		return m_recorder.isActive();
	}

	/**
	 * @return true if a class-loading hook has configured its aspect locator in this JVM.
	 */
	public static boolean isLibraryLoaded()
	{
		return ConfigurationLocator.isConfigurationInitialized()
			&& ConfigurationLocator.getConfiguration().getAspectLocatorClassName() != null;
	}

	/**
	 * @return null when the library is loaded, else the error that says why it is not.
	 */
	public static Exception getLibraryLoadError()
	{
		if( isLibraryLoaded() ) return null;
		File xMarker = new File( IssprofAgent.VOID_MARKER_FILENAME );
		if( xMarker.exists() )
		{
			return new IllegalStateException( "The profiler library is not loaded: the "
				+ IssprofAgent.VOID_MARKER_FILENAME + " marker file in the working directory (" + xMarker.getAbsolutePath()
				+ ") kept its class-loading hook out at server start." );
		}
		return new IllegalStateException( "The profiler library is not loaded: its class-loading hook was not"
			+ " installed at server start (start the server's JVM with -javaagent: and the profiler library's jar)." );
	}

	/**
	 * @return true if the JVM gives the stack traces of threads.
	 */
	public static boolean isStackTraceCapable()
	{
		return m_recorder.isStackTraceCapable();
	}

	/**
	 * Starts a new sample and the recording of the service invocations.
	 *
	 * @param activationName kept in the sample keys; may be null.
	 * @throws IllegalStateException with the load error's message when the library isn't loaded.
	 */
	public static void activate( String serverName, String activationName )
	{
		Exception xLoadError = getLibraryLoadError();
		if( xLoadError != null ) throw new IllegalStateException( xLoadError.getMessage() );
		m_recorder.activate( serverName, activationName );
	}

	public static String getServerName()
	{
		return m_recorder.getServerName();
	}

	public static void deactivate()
	{
		m_recorder.deactivate();
	}

	/**
	 * @param encoding the XML's encoding; UTF-8 when null.
	 * @param reset true to start a new sample after this one is taken.
	 */
	public static InputStream takeXmlSnapshot( String encoding, boolean reset ) throws XMLStreamException
	{
		return m_recorder.takeXmlSnapshot( encoding, new SnapshotParameters(), reset );
	}

	/**
	 * @param encoding the XML's encoding; UTF-8 when null.
	 */
	public static InputStream takeXmlSnapshot( String encoding, SnapshotParameters parameters ) throws XMLStreamException
	{
		return m_recorder.takeXmlSnapshot( encoding, parameters, false );
	}

	public static AbstractInvocationProfiler.LicenseInfo getLicenseInfo()
	{
		return m_recorder.getLicenseInfo();
	}

	/**
	 * Stores the license key in the tool folder, which is created when missing. The key is
	 * checked when the license is read.
	 */
	public static void setLicenseKey( String key ) throws IOException
	{
		if( key == null || key.trim().length() == 0 ) throw new IllegalArgumentException( "No license key was given." );
		Completer.createToolFolder();
		Files.write( getLicenseKeyFile().toPath(), key.trim().getBytes( StandardCharsets.UTF_8 ) );
	}
}
