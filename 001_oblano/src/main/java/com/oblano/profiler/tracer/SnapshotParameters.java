package com.oblano.profiler.tracer;

/**
 * What a snapshot holds besides the sample's invocation trees. Each <code>with...</code> method
 * returns these parameters, so that calls can be chained.
 */
public class SnapshotParameters
{
	private boolean m_isThreadDumpIncluded = false;
	private boolean m_isJavaStackTraceIncluded = false;

	/**
	 * @param included true to add the threads that are inside a profiled call.
	 */
	public SnapshotParameters withThreadDumpIncluded( boolean included )
	{
		m_isThreadDumpIncluded = included;
		return this;
	}

	/**
	 * @param included true to add each dumped thread's Java stack trace and lock state; it counts
	 * only with the thread dump.
	 */
	public SnapshotParameters withJavaStackTraceIncluded( boolean included )
	{
		m_isJavaStackTraceIncluded = included;
		return this;
	}

	public boolean isThreadDumpIncluded()
	{
		return m_isThreadDumpIncluded;
	}

	public boolean isJavaStackTraceIncluded()
	{
		return m_isJavaStackTraceIncluded;
	}
}
