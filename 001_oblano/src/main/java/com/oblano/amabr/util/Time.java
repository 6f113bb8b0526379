package com.oblano.amabr.util;

/**
 * A duration in milliseconds, read in the parts of its "D HH:MM:SS.m" form.
 */
public class Time
{
	private static final long MILLIS_PER_SECOND = 1000L;
	private static final long MILLIS_PER_MINUTE = 60L * MILLIS_PER_SECOND;
	private static final long MILLIS_PER_HOUR = 60L * MILLIS_PER_MINUTE;
	private static final long MILLIS_PER_DAY = 24L * MILLIS_PER_HOUR;

	private long m_millis;

	/** A zero duration. */
	public Time()
	{
		this( 0L );
	}

	public Time( long millis )
	{
		m_millis = millis;
	}

	/** Adds millis to the duration. @return this time. */
	public Time add( long millis )
	{
		m_millis += millis;
		return this;
	}

	public void set( long millis )
	{
		m_millis = millis;
	}

	public long getAsMilliseconds()
	{
		return m_millis;
	}

	public int compareTo( Time other )
	{
		return m_millis < other.m_millis ? -1 : ( m_millis == other.m_millis ? 0 : 1 );
	}

	/**
	 * A part of the "D HH:MM:SS.m" form: 1 days, 2 hours, 3 minutes, 4 seconds, 5 milliseconds.
	 * A negative duration gives negative parts (days of -36 hours are -1, its hours -12).
	 */
	public int get( int field )
	{
		switch( field ) {
			case 1: return (int) ( m_millis / MILLIS_PER_DAY );
			case 2: return (int) ( m_millis % MILLIS_PER_DAY / MILLIS_PER_HOUR );
			case 3: return (int) ( m_millis % MILLIS_PER_HOUR / MILLIS_PER_MINUTE );
			case 4: return (int) ( m_millis % MILLIS_PER_MINUTE / MILLIS_PER_SECOND );
			case 5: return (int) ( m_millis % MILLIS_PER_SECOND );
			default: throw new IllegalArgumentException( "Unknown time field: " + field );
		}
	}
}
