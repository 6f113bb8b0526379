package com.oblano.amabr.util;

import java.util.Date;

/**
 * A point in time, written as its milliseconds since 1970-01-01 00:00 UTC.
 */
public class TimeStamp
{
	private final long m_millis;

	/** Now. */
	public TimeStamp()
	{
		this( new Date() );
	}

	public TimeStamp( Date date )
	{
		m_millis = date.getTime();
	}

	/** @return the milliseconds in that radix. */
	public String getValue( int radix )
	{
		return Long.toString( m_millis, radix );
	}

	/** @return the milliseconds in radix 10. */
	public String getValue()
	{
		return getValue( 10 );
	}
}
