package com.oblano.wm.is.profiler.ui;

import com.oblano.amabr.util.Time;

/**
 * Formats values for the profiler pages.
 */
public class ValueHelper
{
	/**
	 * The "D HH:MM:SS.m" form of the time without its leading zero parts, the milliseconds always
	 * as three digits: 5 ms is "0.005", 61234 ms "1:01.234", 3723004 ms "1:02:03.004" and
	 * 90061001 ms "1 01:01:01.001".
	 * TimeFormat reads each such text back to the same time.
	 */
	public static String getTrimmedTime( Time time )
	{
		StringBuffer result = new StringBuffer();
		long days = time.getAsMilliseconds() / 86400000L;
		int hours = time.get( 2 );
		int minutes = time.get( 3 );
		int seconds = time.get( 4 );
		int millis = time.get( 5 );
		boolean hasLeadingPart = false;
		if( days > 0 ) {
			result.append( days ).append( ' ' );
			hasLeadingPart = true;
		}
		if( hasLeadingPart || hours > 0 ) {
			appendPart( result, hours, hasLeadingPart ).append( ':' );
			hasLeadingPart = true;
		}
		if( hasLeadingPart || minutes > 0 ) {
			appendPart( result, minutes, hasLeadingPart ).append( ':' );
			hasLeadingPart = true;
		}
		appendPart( result, seconds, hasLeadingPart ).append( '.' );
		if( millis < 100 ) {
			result.append( '0' );
		}
		if( millis < 10 ) {
			result.append( '0' );
		}
		return result.append( millis ).toString();
	}

	/** Appends the value, with two digits when a part is before it. */
	private static StringBuffer appendPart( StringBuffer buffer, int value, boolean isTwoDigits )
	{
		if( isTwoDigits && value < 10 ) {
			buffer.append( '0' );
		}
		return buffer.append( value );
	}
}
