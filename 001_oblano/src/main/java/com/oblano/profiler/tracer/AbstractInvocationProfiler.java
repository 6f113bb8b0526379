package com.oblano.profiler.tracer;

import com.oblano.tracy.aspects.execution.IArroundMethodExecutionJoinpoint;
import com.oblano.tracy.common.TracyLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Records the profiled invocations as call trees, one set of trees per sample, and writes a sample
 * as XML. The woven methods reach the active recorder through {@link #aroundInvocation}; a
 * subclass names each invocation and reads the licence that sets how many service nodes a sample
 * may hold.
 */
public abstract class AbstractInvocationProfiler
{
	/** Name of the node that takes the calls past the licensed volume; it has no package part. */
	public static final String UNLICENSED_NODE_NAME = "[unlicensed]";

	/** The form of every time written in a snapshot. */
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	/** The recorder the woven calls go to; null while none is active. */
	private static volatile AbstractInvocationProfiler m_activeProfiler = null;

	/** Makes every sample key different, even for samples begun in the same millisecond. */
	private static long m_sampleSequence = 0;

	private final ThreadMXBean m_threadMX = ManagementFactory.getThreadMXBean();
	private final boolean m_isCpuTimeSupported;

	/** The calls of each thread; a thread's state is changed only under m_lock. */
	private final ThreadLocal m_threadState = new ThreadLocal();

	/** Guards the sample, the running threads and every thread state. */
	private final Object m_lock = new Object();

	/** The threads now inside a profiled call, in the order they entered it. */
	private final Map m_runningThreads = new LinkedHashMap();

	private Sample m_sample = new Sample( null, 0 );
	private String m_serverName = null;
	private String m_activationName = null;

	protected AbstractInvocationProfiler()
	{
		boolean xIsSupported = m_threadMX.isCurrentThreadCpuTimeSupported();
		if( xIsSupported && ! m_threadMX.isThreadCpuTimeEnabled() )
		{
			try {
				m_threadMX.setThreadCpuTimeEnabled( true );
			} catch( UnsupportedOperationException e ) {
				xIsSupported = false;
			}
		}
		m_isCpuTimeSupported = xIsSupported;
	}

	/**
	 * The around aspect of every profiled method (named by the profiler's method filter): records
	 * the call with the active recorder, or only proceeds when none is active.
	 */
	public static Object aroundInvocation( IArroundMethodExecutionJoinpoint joinpoint ) throws Throwable
	{
		AbstractInvocationProfiler xProfiler = m_activeProfiler;
		if( xProfiler == null ) return joinpoint.proceed();
		return xProfiler.profile( joinpoint );
	}

	/**
	 * @return the name of the invocation's node, or null to let the call run unrecorded.
	 */
	protected abstract String getInvocationName( IArroundMethodExecutionJoinpoint joinpoint );

	/**
	 * Reads and checks the licence. Each new sample takes its volume from it.
	 */
	public abstract LicenseInfo getLicenseInfo();

	/**
	 * Starts a new sample and sends the woven calls to this recorder.
	 *
	 * @param activationName kept in the sample keys; may be null.
	 */
	public void activate( String serverName, String activationName )
	{
		long xVolume = getLicensedVolume();
		synchronized( m_lock )
		{
			m_serverName = serverName;
			m_activationName = activationName;
			m_sample = new Sample( activationName, xVolume );
			m_sample.m_maxThreadCount = m_runningThreads.size();
		}
		m_activeProfiler = this;
	}

	/**
	 * Stops the recording of new calls. The calls under way are still recorded when they end, and
	 * the sample can still be taken.
	 */
	public void deactivate()
	{
		synchronized( AbstractInvocationProfiler.class )
		{
			if( m_activeProfiler == this ) m_activeProfiler = null;
		}
	}

	public boolean isActive()
	{
		return m_activeProfiler == this;
	}

	public String getServerName()
	{
		synchronized( m_lock )
		{
			return m_serverName;
		}
	}

	/**
	 * @return true if the JVM gives the stack traces of threads.
	 */
	public boolean isStackTraceCapable()
	{
		try {
			ThreadInfo xInfo = m_threadMX.getThreadInfo( Thread.currentThread().getId(), Integer.MAX_VALUE );
			return xInfo != null && xInfo.getStackTrace().length > 0;
		} catch( RuntimeException e ) {
			return false;
		}
	}

	/**
	 * Writes the sample as XML.
	 *
	 * @param encoding the XML's encoding; UTF-8 when null.
	 * @param reset true to start a new sample after this one is taken.
	 */
	public InputStream takeXmlSnapshot( String encoding, SnapshotParameters parameters, boolean reset )
		throws XMLStreamException
	{
		String xEncoding = (encoding == null ? "UTF-8" : encoding);
		long xVolume = (reset ? getLicensedVolume() : 0);
		// The Java stack traces are taken outside the lock, so that they don't show the profiled
		// threads waiting for it.
		Map xThreadInfos = null;
		if( parameters.isThreadDumpIncluded() && parameters.isJavaStackTraceIncluded() )
		{
			long[] xIds;
			synchronized( m_lock )
			{
				xIds = new long[m_runningThreads.size()];
				int xIdx = 0;
				for( Iterator i = m_runningThreads.keySet().iterator(); i.hasNext(); ) xIds[xIdx++] = ((Thread)i.next()).getId();
			}
			xThreadInfos = new HashMap();
			ThreadInfo[] xInfos = m_threadMX.getThreadInfo( xIds, Integer.MAX_VALUE );
			for( int i = 0; i < xInfos.length; i++ )
			{
				if( xInfos[i] != null ) xThreadInfos.put( Long.valueOf( xInfos[i].getThreadId() ), xInfos[i] );
			}
		}

		ByteArrayOutputStream xOut = new ByteArrayOutputStream();
		XMLStreamWriter xWriter = XMLOutputFactory.newInstance().createXMLStreamWriter( xOut, xEncoding );
		synchronized( m_lock )
		{
			writeSample( xWriter, xEncoding, parameters.isThreadDumpIncluded(), xThreadInfos );
			if( reset )
			{
				m_sample = new Sample( m_activationName, xVolume );
				m_sample.m_maxThreadCount = m_runningThreads.size();
			}
		}
		xWriter.close();
		return new ByteArrayInputStream( xOut.toByteArray() );
	}

	/**
	 * @return the highest number of service nodes asked for in this sample.
	 */
	public long getAccountableNodeTopCount()
	{
		synchronized( m_lock )
		{
			return m_sample.m_requestedNodes.size();
		}
	}

	/**
	 * Brings the top count down to the nodes the sample holds.
	 */
	public void resetAccountableNodeTopCount()
	{
		synchronized( m_lock )
		{
			m_sample.m_requestedNodes.retainAll( m_sample.m_grantedNodes );
		}
	}

	private long getLicensedVolume()
	{
		LicenseInfo xInfo = getLicenseInfo();
		if( ! xInfo.isValid() ) return 0;
		return xInfo.isUnlimitedServiceVolume() ? Long.MAX_VALUE : xInfo.getServicesVolume();
	}

	private Object profile( IArroundMethodExecutionJoinpoint joinpoint ) throws Throwable
	{
		ThreadState xState = null;
		try {
			String xName = getInvocationName( joinpoint );
			if( xName != null ) xState = beginInvocation( xName );
		} catch( RuntimeException e ) {
			TracyLog.error( "AbstractInvocationProfiler: a call could not be recorded", e );
		}
		if( xState == null ) return joinpoint.proceed();

		boolean xIsThrown = true;
		try {
			Object xResult = joinpoint.proceed();
			xIsThrown = false;
			return xResult;
		} finally {
			endInvocation( xState, xIsThrown );
		}
	}

	private long currentThreadCpuNs()
	{
		return m_isCpuTimeSupported ? Math.max( 0, m_threadMX.getCurrentThreadCpuTime() ) : 0;
	}

	private ThreadState beginInvocation( String service )
	{
		long xCpuNs = currentThreadCpuNs();
		long xTime = System.currentTimeMillis();
		long xNanos = System.nanoTime();

		ThreadState xState = (ThreadState)m_threadState.get();
		if( xState == null )
		{
			xState = new ThreadState( Thread.currentThread() );
			m_threadState.set( xState );
		}

		synchronized( m_lock )
		{
			Frame xCaller = xState.m_stack.isEmpty() ? null : (Frame)xState.m_stack.get( xState.m_stack.size() - 1 );
			Node xNode;
			boolean xIsRecorded = true;
			if( xCaller == null )
			{
				m_runningThreads.put( xState.m_thread, xState );
				m_sample.m_maxThreadCount = Math.max( m_sample.m_maxThreadCount, m_runningThreads.size() );
				xNode = childNode( null, service );
				xState.m_runningRoot = xNode;
			}
			else if( xCaller.m_node.m_isUnlicensed )
			{
				// Nothing is recorded below a folded call; it only counts in the aggregate.
				xNode = xCaller.m_node;
				xIsRecorded = false;
			}
			else
			{
				xNode = childNode( xCaller.m_node, service );
			}

			if( xIsRecorded ) xNode.m_callCount++;
			if( xNode.m_isUnlicensed ) xNode.m_aggregatedCount++;

			xState.m_stack.add( new Frame( service, xNode, xIsRecorded, xTime, xNanos, xCpuNs ) );
			xState.m_lastEventTime = xTime;
			xState.m_lastEventCpuNs = xCpuNs;
		}
		return xState;
	}

	/**
	 * @return the caller's node for the service (a new root node when there is no caller), or the
	 * caller's unlicensed node when the sample may hold no more nodes.
	 */
	private Node childNode( Node caller, String service )
	{
		Node xNode = (caller == null ? null : (Node)caller.m_children.get( service ));
		if( xNode != null ) return xNode;

		String xPath = (caller == null ? service : caller.m_path + '\n' + service);
		boolean xIsUnlicensed = ! m_sample.grantNode( xPath );
		if( xIsUnlicensed )
		{
			service = UNLICENSED_NODE_NAME;
			xPath = (caller == null ? service : caller.m_path + '\n' + service);
			xNode = (caller == null ? null : (Node)caller.m_children.get( service ));
			if( xNode != null ) return xNode;
		}
		xNode = new Node( service, xPath, xIsUnlicensed );
		if( caller != null ) caller.m_children.put( service, xNode );
		return xNode;
	}

	private void endInvocation( ThreadState state, boolean isThrown )
	{
		long xNanos = System.nanoTime();
		long xTime = System.currentTimeMillis();
		long xCpuNs = currentThreadCpuNs();

		synchronized( m_lock )
		{
			Frame xFrame = (Frame)state.m_stack.remove( state.m_stack.size() - 1 );
			if( xFrame.m_isRecorded )
			{
				xFrame.m_node.recordEnd( (xNanos - xFrame.m_beginNanos) / 1000000L, xCpuNs - xFrame.m_beginCpuNs, isThrown );
			}
			state.m_lastEventTime = xTime;
			state.m_lastEventCpuNs = xCpuNs;

			if( state.m_stack.isEmpty() )
			{
				m_runningThreads.remove( state.m_thread );
				Node xRoot = state.m_runningRoot;
				state.m_runningRoot = null;
				Node xSampleRoot = (Node)m_sample.m_roots.get( xRoot.m_service );
				if( xSampleRoot == null ) m_sample.m_roots.put( xRoot.m_service, xRoot );
				else xSampleRoot.merge( xRoot );
			}
		}
	}

	// --------------- Snapshot

	/**
	 * @param threadInfos the Java stack traces to add to the thread dump, by thread id; null for
	 * none.
	 */
	private void writeSample( XMLStreamWriter writer, String encoding, boolean isThreadDumpIncluded, Map threadInfos )
		throws XMLStreamException
	{
		SimpleDateFormat xFormat = new SimpleDateFormat( TIME_PATTERN );

		writer.writeStartDocument( encoding, "1.0" );
		writer.writeStartElement( "service-counters" );
		writer.writeAttribute( "sample-key", m_sample.m_key );
		if( m_serverName != null ) writer.writeAttribute( "server-name", m_serverName );
		writer.writeAttribute( "sample-begin-time", xFormat.format( new Date( m_sample.m_beginTime ) ) );
		writer.writeAttribute( "sample-end-time", xFormat.format( new Date() ) );
		writer.writeAttribute( "sample-max-thread-count", String.valueOf( m_sample.m_maxThreadCount ) );

		for( Iterator i = m_sample.m_roots.values().iterator(); i.hasNext(); )
		{
			writeInvocation( writer, (Node)i.next(), null );
		}

		if( isThreadDumpIncluded ) writeRunningThreads( writer, xFormat, threadInfos );

		writer.writeEndElement();
		writer.writeEndDocument();
	}

	private void writeInvocation( XMLStreamWriter writer, Node node, String callingService )
		throws XMLStreamException
	{
		writer.writeStartElement( "invocation" );
		writer.writeAttribute( "service", node.m_service );
		if( callingService != null ) writer.writeAttribute( "calling-service", callingService );
		writer.writeAttribute( "elapsed-ms", String.valueOf( node.m_elapsedMs ) );
		writer.writeAttribute( "cpu-ns", String.valueOf( node.m_cpuNs ) );
		writer.writeAttribute( "call-count", String.valueOf( node.m_callCount ) );
		writer.writeAttribute( "exception-count", String.valueOf( node.m_exceptionCount ) );
		// Until a call has ended there is no minimum: 0 is written.
		boolean xHasEnded = node.m_endCount > 0;
		writer.writeAttribute( "min-elapsed-ms", String.valueOf( xHasEnded ? node.m_minElapsedMs : 0 ) );
		writer.writeAttribute( "max-elapsed-ms", String.valueOf( node.m_maxElapsedMs ) );
		writer.writeAttribute( "min-cpu-ns", String.valueOf( xHasEnded ? node.m_minCpuNs : 0 ) );
		writer.writeAttribute( "max-cpu-ns", String.valueOf( node.m_maxCpuNs ) );
		if( node.m_isUnlicensed )
		{
			writer.writeAttribute( "unlicensed", "true" );
			writer.writeAttribute( "aggregated-count", String.valueOf( node.m_aggregatedCount ) );
		}
		if( ! node.m_children.isEmpty() )
		{
			writer.writeStartElement( "child-invocations" );
			for( Iterator i = node.m_children.values().iterator(); i.hasNext(); )
			{
				writeInvocation( writer, (Node)i.next(), node.m_service );
			}
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	private void writeRunningThreads( XMLStreamWriter writer, SimpleDateFormat format, Map threadInfos )
		throws XMLStreamException
	{
		Set xDeadlocked = new HashSet();
		if( threadInfos != null )
		{
			long[] xDeadlockedIds = m_threadMX.findDeadlockedThreads();
			for( int i = 0; xDeadlockedIds != null && i < xDeadlockedIds.length; i++ ) xDeadlocked.add( Long.valueOf( xDeadlockedIds[i] ) );
		}

		writer.writeStartElement( "running-threads" );
		for( Iterator t = m_runningThreads.values().iterator(); t.hasNext(); )
		{
			ThreadState xState = (ThreadState)t.next();
			writer.writeStartElement( "running-thread" );
			writer.writeAttribute( "thread-name", xState.m_thread.getName() );
			writer.writeAttribute( "lastevent-system-time", format.format( new Date( xState.m_lastEventTime ) ) );
			writer.writeAttribute( "lastevent-threadcpu-time-ns", String.valueOf( xState.m_lastEventCpuNs ) );

			writer.writeStartElement( "counters" );
			writeInvocation( writer, xState.m_runningRoot, null );
			writer.writeEndElement();

			writer.writeStartElement( "call-stack" );
			for( Iterator f = xState.m_stack.iterator(); f.hasNext(); )
			{
				Frame xFrame = (Frame)f.next();
				writer.writeEmptyElement( "frame" );
				writer.writeAttribute( "service", xFrame.m_service );
				writer.writeAttribute( "begin-system-time", format.format( new Date( xFrame.m_beginTime ) ) );
				writer.writeAttribute( "begin-threadcpu-time-ns", String.valueOf( xFrame.m_beginCpuNs ) );
			}
			writer.writeEndElement();

			// A thread that entered its call after the stack traces were taken has none.
			ThreadInfo xInfo = (threadInfos == null ? null : (ThreadInfo)threadInfos.get( Long.valueOf( xState.m_thread.getId() ) ));
			if( xInfo != null ) writeThreadInfo( writer, xInfo, xDeadlocked );
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}

	private void writeThreadInfo( XMLStreamWriter writer, ThreadInfo info, Set deadlocked )
		throws XMLStreamException
	{
		writer.writeStartElement( "thread-info" );
		writer.writeAttribute( "thread-id", String.valueOf( info.getThreadId() ) );
		writer.writeAttribute( "state-text", String.valueOf( info.getThreadState() ) );
		writer.writeAttribute( "is-suspended", String.valueOf( info.isSuspended() ) );
		if( info.getLockOwnerId() != -1 )
		{
			writer.writeAttribute( "lock-owner-id", String.valueOf( info.getLockOwnerId() ) );
			if( info.getLockName() != null ) writer.writeAttribute( "lock-name", info.getLockName() );
			if( info.getLockOwnerName() != null ) writer.writeAttribute( "lock-owner-name", info.getLockOwnerName() );
			writer.writeAttribute( "is-deadlocked", String.valueOf( deadlocked.contains( Long.valueOf( info.getThreadId() ) ) ) );
		}
		writer.writeStartElement( "java-stack-trace" );
		StackTraceElement[] xElements = info.getStackTrace();
		for( int i = 0; i < xElements.length; i++ )
		{
			writer.writeEmptyElement( "stack-element" );
			writer.writeAttribute( "class-name", xElements[i].getClassName() );
			writer.writeAttribute( "method-name", xElements[i].getMethodName() );
			writer.writeAttribute( "line-number", String.valueOf( xElements[i].getLineNumber() ) );
			if( xElements[i].getFileName() != null ) writer.writeAttribute( "file-name", xElements[i].getFileName() );
			writer.writeAttribute( "is-native-method", String.valueOf( xElements[i].isNativeMethod() ) );
		}
		writer.writeEndElement();
		writer.writeEndElement();
	}

	// --------------- Recording structures

	/**
	 * The invocation trees of a sample, one root node per service, and the service nodes it has
	 * accounted for against the licensed volume.
	 */
	private static final class Sample
	{
		final String m_key;
		final long m_beginTime = System.currentTimeMillis();
		final long m_volume;
		final Map m_roots = new LinkedHashMap();
		/** Every node path asked for; its size is the accountable node top count. */
		final Set m_requestedNodes = new HashSet();
		/** The node paths the volume let the sample hold. */
		final Set m_grantedNodes = new HashSet();
		int m_maxThreadCount = 0;

		Sample( String activationName, long volume )
		{
			long xSequence;
			synchronized( AbstractInvocationProfiler.class )
			{
				xSequence = ++m_sampleSequence;
			}
			String xStamp = new SimpleDateFormat( "yyyyMMddHHmmssSSS" ).format( new Date( m_beginTime ) ) + "-" + xSequence;
			m_key = (activationName == null ? xStamp : activationName + "-" + xStamp);
			m_volume = volume;
		}

		/**
		 * @return true if the sample may hold the node: it holds it already, or the volume lets
		 * one more in.
		 */
		boolean grantNode( String path )
		{
			if( m_grantedNodes.contains( path ) ) return true;
			m_requestedNodes.add( path );
			if( m_grantedNodes.size() >= m_volume ) return false;
			m_grantedNodes.add( path );
			return true;
		}
	}

	private static final class Node
	{
		final String m_service;
		/** The services from the root to this node, one a line. */
		final String m_path;
		final boolean m_isUnlicensed;
		final Map m_children = new LinkedHashMap();
		long m_callCount = 0;
		long m_endCount = 0;
		long m_exceptionCount = 0;
		long m_aggregatedCount = 0;
		long m_elapsedMs = 0;
		long m_cpuNs = 0;
		long m_minElapsedMs = Long.MAX_VALUE;
		long m_maxElapsedMs = 0;
		long m_minCpuNs = Long.MAX_VALUE;
		long m_maxCpuNs = 0;

		Node( String service, String path, boolean isUnlicensed )
		{
			m_service = service;
			m_path = path;
			m_isUnlicensed = isUnlicensed;
		}

		void recordEnd( long elapsedMs, long cpuNs, boolean isThrown )
		{
			m_endCount++;
			if( isThrown ) m_exceptionCount++;
			m_elapsedMs += elapsedMs;
			m_cpuNs += cpuNs;
			m_minElapsedMs = Math.min( m_minElapsedMs, elapsedMs );
			m_maxElapsedMs = Math.max( m_maxElapsedMs, elapsedMs );
			m_minCpuNs = Math.min( m_minCpuNs, cpuNs );
			m_maxCpuNs = Math.max( m_maxCpuNs, cpuNs );
		}

		/**
		 * Adds the counters of another tree of the same service to this one.
		 */
		void merge( Node other )
		{
			m_callCount += other.m_callCount;
			m_endCount += other.m_endCount;
			m_exceptionCount += other.m_exceptionCount;
			m_aggregatedCount += other.m_aggregatedCount;
			m_elapsedMs += other.m_elapsedMs;
			m_cpuNs += other.m_cpuNs;
			m_minElapsedMs = Math.min( m_minElapsedMs, other.m_minElapsedMs );
			m_maxElapsedMs = Math.max( m_maxElapsedMs, other.m_maxElapsedMs );
			m_minCpuNs = Math.min( m_minCpuNs, other.m_minCpuNs );
			m_maxCpuNs = Math.max( m_maxCpuNs, other.m_maxCpuNs );
			for( Iterator i = other.m_children.values().iterator(); i.hasNext(); )
			{
				Node xOtherChild = (Node)i.next();
				Node xChild = (Node)m_children.get( xOtherChild.m_service );
				if( xChild == null ) m_children.put( xOtherChild.m_service, xOtherChild );
				else xChild.merge( xOtherChild );
			}
		}
	}

	/** A call under way. */
	private static final class Frame
	{
		/** The call's own service, also where its node is a folded one. */
		final String m_service;
		final Node m_node;
		/** False for a call below a folded one, which only counts in its aggregate. */
		final boolean m_isRecorded;
		final long m_beginTime;
		final long m_beginNanos;
		final long m_beginCpuNs;

		Frame( String service, Node node, boolean isRecorded, long beginTime, long beginNanos, long beginCpuNs )
		{
			m_service = service;
			m_node = node;
			m_isRecorded = isRecorded;
			m_beginTime = beginTime;
			m_beginNanos = beginNanos;
			m_beginCpuNs = beginCpuNs;
		}
	}

	/** A thread's calls under way, root first, and the tree of its running root call. */
	private static final class ThreadState
	{
		final Thread m_thread;
		final List m_stack = new ArrayList();
		Node m_runningRoot = null;
		long m_lastEventTime = 0;
		long m_lastEventCpuNs = 0;

		ThreadState( Thread thread )
		{
			m_thread = thread;
		}
	}

	// --------------- Licence

	/**
	 * What a licence grants, with the accountable node top count of the recorder it applies to.
	 * Only a key verified with the maker's signing key could grant anything, and this build has no
	 * such key: every LicenseInfo is made from the error status that says why no key was verified,
	 * is not valid and grants nothing (no customer, level, expiration or service volume).
	 */
	public static class LicenseInfo
	{
		private final AbstractInvocationProfiler m_profiler;
		private final Exception m_errorStatus;

		/**
		 * @param errorStatus why the licence is not valid; required.
		 */
		public LicenseInfo( AbstractInvocationProfiler profiler, Exception errorStatus )
		{
			if( errorStatus == null ) throw new IllegalArgumentException( "errorStatus must not be null" );
			m_profiler = profiler;
			m_errorStatus = errorStatus;
		}

		public boolean isValid()
		{
			return m_errorStatus == null;
		}

		/**
		 * @return why the licence is not valid.
		 */
		public Exception getErrorStatus()
		{
			return m_errorStatus;
		}

		public String getCustomerName()
		{
			return "";
		}

		public boolean isStandardLevel()
		{
			return false;
		}

		public boolean isEnterpriseLevel()
		{
			return false;
		}

		public boolean isEvaluation()
		{
			return false;
		}

		public boolean isExpirable()
		{
			return false;
		}

		/**
		 * @return null: nothing granted expires.
		 */
		public Date getExpirationDate()
		{
			return null;
		}

		public boolean isUnlimitedServiceVolume()
		{
			return false;
		}

		/**
		 * @return the number of service nodes a sample may hold.
		 */
		public long getServicesVolume()
		{
			return 0;
		}

		public long getAccountableNodeTopCount()
		{
			return m_profiler.getAccountableNodeTopCount();
		}

		public void resetAccountableNodeTopCount()
		{
			m_profiler.resetAccountableNodeTopCount();
		}
	}
}
