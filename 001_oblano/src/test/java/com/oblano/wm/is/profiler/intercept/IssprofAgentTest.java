package com.oblano.wm.is.profiler.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.invoke.InvokeManager;

import java.io.File;

import org.junit.Test;

/**
 * The agent this JVM runs with (failsafe's argLine) wove InvokeManager when it was loaded.
 */
public class IssprofAgentTest {

	/** Exit code of {@link #main} when the service call did not run through the profiler. */
	private static final int NOT_PROFILED = 3;

	private static boolean callRecordService() throws Exception
	{
		WeaveTestSupport.recordService();
		Service.doInvoke( WeaveTestSupport.class.getName(), "record", null );
		return WeaveTestSupport.ranThroughJoinPoint( InvokeManager.class.getName(), "invoke" );
	}

	@Test
	public void serviceCallsRunThroughTheProfiler() throws Exception
	{
		assertTrue( callRecordService() );
	}

	@Test
	public void voidMarkerKeepsTheProfilerOut() throws Exception
	{
		Process p = WeaveTestSupport.agentJvmBesideVoidMarker( new File( "target/issprof-void" ), IssprofAgentTest.class )
			.inheritIO().start();
		assertEquals( NOT_PROFILED, p.waitFor() );
	}

	/** Calls the service; exits with 0 when the call ran through the profiler. */
	public static void main( String[] args ) throws Exception
	{
		System.exit( callRecordService() ? 0 : NOT_PROFILED );
	}
}
