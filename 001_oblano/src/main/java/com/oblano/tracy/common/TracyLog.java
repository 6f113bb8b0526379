package com.oblano.tracy.common;

/**
 * Tracy's log, written to stderr. Warnings and errors are always written; trace and debug lines
 * only when the system property <code>tracy.log</code> is <code>trace</code> (both) or
 * <code>debug</code> (debug only).
 */
public class TracyLog {

	/** Name of the system property that turns trace or debug lines on. */
	public static final String LEVEL_PROPERTY = "tracy.log";

	private static final boolean m_isTraceEnabled;
	private static final boolean m_isDebugEnabled;

	static {
		String level = System.getProperty( LEVEL_PROPERTY );
		m_isTraceEnabled = "trace".equalsIgnoreCase( level );
		m_isDebugEnabled = m_isTraceEnabled || "debug".equalsIgnoreCase( level );
	}

	public static void trace( String message )
	{
		if( m_isTraceEnabled ) write( "TRACE", message );
	}

	public static void debug( String message )
	{
		if( m_isDebugEnabled ) write( "DEBUG", message );
	}

	public static void warn( String message )
	{
		write( "WARN", message );
	}

	public static void error( String message, Throwable t )
	{
		synchronized( System.err ) {
			write( "ERROR", message + ": " + t );
			if( t != null ) t.printStackTrace( System.err );
		}
	}

	private static void write( String level, String message )
	{
		System.err.println( "[tracy] " + level + " " + message );
	}
}
