/*
 * Tests the static service recorder by installing this class's public static methods as services,
 * calling them through Service.doInvoke, and parsing the XML snapshots into DOM elements to check
 * their attributes. The recorder is static and shared by all tests, so each test activates it
 * (which starts a new sample) and stopProfiler deactivates it afterwards. Most tests assume the
 * JVM runs with the agent and that no valid license exists. The license and Completer tests create
 * files under the working directory and clean them up.
 */
package com.oblano.wm.is.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.profiler.tracer.SnapshotParameters;
import com.oblano.wm.is.profiler.install.Completer;
import com.oblano.wm.is.profiler.intercept.IssprofAgent;
import com.oblano.wm.is.profiler.intercept.WeaveTestSupport;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The recorder behind ServiceProfiler, with service calls through the stand-in server, woven by
 * the agent this JVM runs with. With no valid license the volume is 0: every call is folded into
 * an [unlicensed] node.
 */
public class ServiceProfilerTest {

	/**
	 * installPackage registers the methods under this folder, so the hold service's full name is
	 * "ProfilerTest/" plus this name plus ":hold".
	 */
	private static final String FOLDER = ServiceProfilerTest.class.getName();
	private static final String UNLICENSED = AbstractInvocationProfiler.UNLICENSED_NODE_NAME;

	/**
	 * Both latches count from 1 and are never reset, so hold blocks only once per JVM. After
	 * s_release is released, any later hold call returns at once.
	 */
	private static final CountDownLatch s_entered = new CountDownLatch( 1 );
	private static final CountDownLatch s_release = new CountDownLatch( 1 );

	// ---- the test services

	/** Calls inner twice. */
	public static void outer( IData pipeline ) throws Exception
	{
		// One outer call makes three service calls: outer and two inner.
		Service.doInvoke( FOLDER, "inner", null );
		Service.doInvoke( FOLDER, "inner", null );
	}

	public static void inner( IData pipeline )
	{
	}

	/** Sleeps for the pipeline's ms. */
	public static void sleepy( IData pipeline ) throws Exception
	{
		// A pipeline without "ms" sleeps 0 ms.
		Thread.sleep( IDataUtil.getInt( pipeline.getCursor(), "ms", 0 ) );
	}

	public static void failing( IData pipeline ) throws ServiceException
	{
		// The exception reaches the caller unchanged and counts once in exception-count.
		throw new ServiceException( "failed on purpose" );
	}

	/** Runs until the test releases it. */
	public static void hold( IData pipeline ) throws Exception
	{
		// Signals entry before blocking, so the test knows the call is on the stack before it
		// waits for the WAITING state.
		s_entered.countDown();
		s_release.await();
	}

	@BeforeClass
	public static void installServices() throws Exception
	{
		Server.installPackage( "ProfilerTest", new File( "target" ), true, new Class[] { ServiceProfilerTest.class } );
	}

	@After
	public void stopProfiler()
	{
		// Without this, the static recorder would keep recording into whichever test runs next.
		ServiceProfiler.deactivate();
	}

	private static void invoke( String service, int ms ) throws Exception
	{
		IData xIn = IDataFactory.create();
		IDataUtil.put( xIn.getCursor(), "ms", Integer.valueOf( ms ) );
		Service.doInvoke( FOLDER, service, xIn );
	}

	private static Element parse( InputStream xml ) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( xml ).getDocumentElement();
	}

	private static Element snapshot( String encoding, boolean reset ) throws Exception
	{
		return parse( ServiceProfiler.takeXmlSnapshot( encoding, reset ) );
	}

	private static List<Element> children( Element parent, String name )
	{
		List<Element> xList = new ArrayList<Element>();
		// Only direct child elements with that name count, not deeper descendants.
		for( Node n = parent.getFirstChild(); n != null; n = n.getNextSibling() )
			if( n instanceof Element && n.getNodeName().equals( name ) ) xList.add( (Element)n );
		return xList;
	}

	/** @return the sample's only root invocation. */
	private static Element rootInvocation( Element sample )
	{
		List<Element> xRoots = children( sample, "invocation" );
		assertEquals( 1, xRoots.size() );
		return xRoots.get( 0 );
	}

	private static long attr( Element e, String name )
	{
		// A missing attribute gives an empty string, and Long.parseLong then throws
		// NumberFormatException, which fails the test.
		return Long.parseLong( e.getAttribute( name ) );
	}

	// ---- what the profiler offers its package

	@Test
	public void recordsServiceCallsWhileActive() throws Exception
	{
		ServiceProfiler.activate( "server-1", "run-a" );
		invoke( "sleepy", 0 );

		Element xSample = snapshot( null, false );
		assertEquals( "server-1", xSample.getAttribute( "server-name" ) );
		assertTrue( xSample.getAttribute( "sample-key" ).contains( "run-a" ) );
		Element xNode = rootInvocation( xSample );
		assertEquals( UNLICENSED, xNode.getAttribute( "service" ) );
		assertEquals( "true", xNode.getAttribute( "unlicensed" ) );
		assertEquals( 1, attr( xNode, "call-count" ) );

		// After deactivate the call at 939 is not recorded, but the sample stays readable and
		// keeps its count of 1.
		ServiceProfiler.deactivate();
		invoke( "sleepy", 0 );
		assertEquals( 1, attr( rootInvocation( snapshot( null, false ) ), "call-count" ) );
	}

	@Test
	public void threadDumpShowsTheThreadsInsideACall() throws Exception
	{
		ServiceProfiler.activate( "server-1", null );
		Thread xHolder = new Thread( () -> {
			try {
				Service.doInvoke( FOLDER, "hold", null );
			} catch( Exception e ) {
				throw new RuntimeException( e );
			}
		}, "holder" );
		xHolder.start();
		// The latch only proves the service was entered. The loop then waits until the thread is
		// parked in await, so state-text is WAITING.
		s_entered.await();
		while( xHolder.getState() != Thread.State.WAITING ) Thread.sleep( 1 );
		try {
			Element xSample = parse( ServiceProfiler.takeXmlSnapshot( null,
				new SnapshotParameters().withThreadDumpIncluded( true ).withJavaStackTraceIncluded( true ) ) );
			// Only the holder thread is inside a service call.
			assertEquals( 1, attr( xSample, "sample-max-thread-count" ) );
			Element xThread = children( children( xSample, "running-threads" ).get( 0 ), "running-thread" ).get( 0 );
			assertEquals( "holder", xThread.getAttribute( "thread-name" ) );
			Element xRunning = children( children( xThread, "counters" ).get( 0 ), "invocation" ).get( 0 );
			assertEquals( 1, attr( xRunning, "call-count" ) );
			List<Element> xFrames = children( children( xThread, "call-stack" ).get( 0 ), "frame" );
			// One frame, because hold is invoked directly and not from another service.
			assertEquals( 1, xFrames.size() );
			assertEquals( "ProfilerTest/" + FOLDER + ":hold", xFrames.get( 0 ).getAttribute( "service" ) );
			Element xInfo = children( xThread, "thread-info" ).get( 0 );
			assertEquals( "WAITING", xInfo.getAttribute( "state-text" ) );
			boolean xHasHold = false;
			for( Element e : children( children( xInfo, "java-stack-trace" ).get( 0 ), "stack-element" ) )
				xHasHold |= e.getAttribute( "class-name" ).equals( FOLDER ) && e.getAttribute( "method-name" ).equals( "hold" );
			assertTrue( xHasHold );

			// Turning the Java stack trace off also removes the whole thread-info element, not
			// just the trace.
			xSample = parse( ServiceProfiler.takeXmlSnapshot( null,
				new SnapshotParameters().withThreadDumpIncluded( true ).withJavaStackTraceIncluded( false ) ) );
			xThread = children( children( xSample, "running-threads" ).get( 0 ), "running-thread" ).get( 0 );
			assertTrue( children( xThread, "thread-info" ).isEmpty() );
		} finally {
			// Releasing the latch in finally lets the holder thread finish even when an assertion
			// fails, so join does not hang.
			s_release.countDown();
			xHolder.join();
		}
	}

	@Test
	public void reportsStatus()
	{
		// Holds only when the JVM was started with the agent.
		assertTrue( ServiceProfiler.isLibraryLoaded() );
		assertNull( ServiceProfiler.getLibraryLoadError() );
		assertTrue( ServiceProfiler.isStackTraceCapable() );
		ServiceProfiler.activate( "server-2", null );
		assertTrue( ServiceProfiler.isActive() );
		assertEquals( "server-2", ServiceProfiler.getServerName() );
		ServiceProfiler.deactivate();
		assertFalse( ServiceProfiler.isActive() );
	}

	@Test
	public void storedLicenseKeyIsNotVerified() throws Exception
	{
		File xFolder = new File( Completer.TOOL_FOLDER_NAME );
		File xKey = new File( xFolder, "license.key" );
		// Skips the test when a real key is present, so the finally block never deletes it.
		Assume.assumeFalse( xKey.exists() );
		boolean xHadFolder = xFolder.exists();
		try {
			AbstractInvocationProfiler.LicenseInfo xInfo = ServiceProfiler.getLicenseInfo();
			assertFalse( xInfo.isValid() );
			assertTrue( xInfo.getErrorStatus().getMessage().startsWith( "No license key is installed" ) );

			// The key is trimmed before it is stored: " ABCD-1234-EFGH \n" is written as
			// "ABCD-1234-EFGH".
			ServiceProfiler.setLicenseKey( " ABCD-1234-EFGH \n" );
			assertEquals( "ABCD-1234-EFGH", new String( Files.readAllBytes( xKey.toPath() ), StandardCharsets.UTF_8 ) );
			xInfo = ServiceProfiler.getLicenseInfo();
			assertFalse( xInfo.isValid() );
			// Even a stored key is not verified, and the services volume stays 0.
			assertTrue( xInfo.getErrorStatus().getMessage().startsWith( "The stored license key could not be verified" ) );
			assertEquals( 0, xInfo.getServicesVolume() );
		} finally {
			xKey.delete();
			// Removes the folder only if this test created it.
			if( ! xHadFolder ) xFolder.delete();
		}
	}

	@Test
	public void completerCreatesTheToolFolder() throws Exception
	{
		File xFolder = new File( Completer.TOOL_FOLDER_NAME );
		// Skipped when the folder already exists, so the cleanup never removes a real one.
		Assume.assumeFalse( xFolder.exists() );
		try {
			Completer.createToolFolder();
			assertTrue( xFolder.isDirectory() );
			// A second call on an existing directory does nothing and does not throw.
			Completer.createToolFolder();
			xFolder.delete();

			// With a plain file at that path, isDirectory is false and mkdirs fails, so
			// createToolFolder throws an IOException that names the absolute path.
			xFolder.createNewFile();
			try {
				Completer.createToolFolder();
				fail( "a file in the folder's place" );
			} catch( IOException e ) {
				assertTrue( e.getMessage().contains( xFolder.getAbsolutePath() ) );
			}
		} finally {
			xFolder.delete();
		}
	}

	// ---- folding, counters, samples and the void marker

	@Test
	public void callsPastTheVolumeFoldIntoOneUnlicensedNode() throws Exception
	{
		ServiceProfiler.activate( "server-1", null );
		invoke( "outer", 0 );
		invoke( "outer", 0 );

		Element xNode = rootInvocation( snapshot( null, false ) );
		assertEquals( UNLICENSED, xNode.getAttribute( "service" ) );
		// call-count counts only the two root outer calls. aggregated-count is 2 × (1 outer + 2
		// inner) = 6, and no child nodes are kept.
		assertEquals( 2, attr( xNode, "call-count" ) );
		assertEquals( 6, attr( xNode, "aggregated-count" ) );
		assertTrue( children( xNode, "child-invocations" ).isEmpty() );
		// outer was asked for, twice: one node
		assertEquals( 1, ServiceProfiler.getLicenseInfo().getAccountableNodeTopCount() );
		// A different service adds an accountable node, raising the count from 1 to 2.
		invoke( "sleepy", 0 );
		assertEquals( 2, ServiceProfiler.getLicenseInfo().getAccountableNodeTopCount() );
	}

	@Test
	public void countsExceptionsAndMinMaxPerCall() throws Exception
	{
		ServiceProfiler.activate( "server-1", null );
		invoke( "sleepy", 0 );
		// The 0 ms call keeps the minimum below 40, and this call pushes the maximum to at least
		// 40.
		invoke( "sleepy", 40 );
		try {
			// The failed call still counts, giving 3 calls with 1 exception.
			invoke( "failing", 0 );
			fail( "the service's exception" );
		} catch( ServiceException e ) {
			assertEquals( "failed on purpose", e.getMessage() );
		}

		Element xNode = rootInvocation( snapshot( null, false ) );
		assertEquals( 3, attr( xNode, "call-count" ) );
		assertEquals( 1, attr( xNode, "exception-count" ) );
		assertTrue( attr( xNode, "min-elapsed-ms" ) < 40 );
		assertTrue( attr( xNode, "max-elapsed-ms" ) >= 40 );
		assertTrue( attr( xNode, "elapsed-ms" ) >= attr( xNode, "max-elapsed-ms" ) );
		assertTrue( attr( xNode, "min-cpu-ns" ) <= attr( xNode, "max-cpu-ns" ) );
		assertTrue( attr( xNode, "cpu-ns" ) >= attr( xNode, "max-cpu-ns" ) );
	}

	@Test
	public void resetStartsANewSample() throws Exception
	{
		ServiceProfiler.activate( "server-1", "run-b" );
		invoke( "sleepy", 0 );
		// Passing true makes the next snapshot read a fresh, empty sample.
		Element xFirst = snapshot( null, true );
		assertEquals( 1, attr( rootInvocation( xFirst ), "call-count" ) );

		// The parser reads the encoding from the XML declaration, so a UTF-16 snapshot parses the
		// same way.
		Element xSecond = snapshot( "UTF-16", false );
		assertTrue( children( xSecond, "invocation" ).isEmpty() );
		assertNotEquals( xFirst.getAttribute( "sample-key" ), xSecond.getAttribute( "sample-key" ) );
		assertTrue( xSecond.getAttribute( "sample-key" ).contains( "run-b" ) );
		SimpleDateFormat xFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
		// The new sample's begin time must not be earlier than the first sample's.
		assertFalse( xFormat.parse( xSecond.getAttribute( "sample-begin-time" ) )
			.before( xFormat.parse( xFirst.getAttribute( "sample-begin-time" ) ) ) );
	}

	@Test
	public void voidMarkerIsNamedInTheLoadError() throws Exception
	{
		// Runs main in a child JVM that has the agent and sits in a folder holding the void
		// marker. Its stderr is passed through and its stdout is captured as three lines.
		Process xChild = WeaveTestSupport.agentJvmBesideVoidMarker( new File( "target/issprof-void-recorder" ), ServiceProfilerTest.class )
			.redirectError( ProcessBuilder.Redirect.INHERIT ).start();
		String[] xLines = new String( xChild.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).split( "\n" );
		assertEquals( 0, xChild.waitFor() );
		assertTrue( xLines[0], xLines[0].contains( "ISSPROF_VOID marker file" ) );
		assertTrue( xLines[1], xLines[1].contains( "hook was not installed at server start" ) );
		// activate's failure repeats the load error's message word for word.
		assertEquals( xLines[1], xLines[2] );
	}

	/**
	 * Run in a JVM started with the agent, in a folder that holds the void marker: prints the load
	 * error, then the load error with the marker gone, then activate's failure.
	 */
	public static void main( String[] args ) throws Exception
	{
		System.out.println( ServiceProfiler.getLibraryLoadError().getMessage() );
		// Deleting the marker does not load the library, because the hook was never installed at
		// start. The next message is therefore the missing-hook one.
		new File( IssprofAgent.VOID_MARKER_FILENAME ).delete();
		System.out.println( ServiceProfiler.getLibraryLoadError().getMessage() );
		try {
			ServiceProfiler.activate( "server-3", null );
		} catch( IllegalStateException e ) {
			System.out.println( e.getMessage() );
		}
	}
}
