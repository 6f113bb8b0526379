package com.oblano.amabr.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a duration written as "D HH:MM:SS.m" or a form of it with leading parts left out
 * ("[D ][[HH:]MM:]SS[.m]"), ".m" being a decimal fraction of a second, e.g. "90", "1:30",
 * "0.005" or "1 01:01:01.001".
 */
public class TimeFormat
{
	/** Groups: days, hours, minutes, seconds, fraction. */
	private static final Pattern PATTERN = Pattern.compile(
		"(?:(\\d+) +)?(?:(?:(\\d+):)?(\\d+):)?(\\d+)(?:\\.(\\d+))?" );

	/**
	 * The part leading the text may have any size; a part after it must stay within its range
	 * (hours below 24, minutes and seconds below 60).
	 * @throws ParseException on any other text.
	 */
	public Time parse( String text ) throws ParseException
	{
		if( text == null ) {
			throw new ParseException( "No duration given", 0 );
		}
		Matcher matcher = PATTERN.matcher( text.trim() );
		if( !matcher.matches() ) {
			throw new ParseException( "Invalid duration: " + text, 0 );
		}
		try {
			boolean hasLeadingPart = false;
			long millis = 0;
			long[] limits = { 0, 0, 24, 60, 60 };
			long[] units = { 0, 86400000L, 3600000L, 60000L, 1000L };
			for( int group = 1; group <= 4; group++ ) {
				String part = matcher.group( group );
				if( part != null ) {
					long value = Long.parseLong( part );
					if( hasLeadingPart && value >= limits[group] ) {
						throw new ParseException( "Invalid duration: " + text, 0 );
					}
					millis = Math.addExact( millis, Math.multiplyExact( value, units[group] ) );
					hasLeadingPart = true;
				}
			}
			String fraction = matcher.group( 5 );
			if( fraction != null ) {
				millis = Math.addExact( millis, new BigDecimal( "0." + fraction ).movePointRight( 3 )
					.setScale( 0, RoundingMode.HALF_UP ).longValue() );
			}
			return new Time( millis );
		} catch( ArithmeticException e ) {
			throw new ParseException( "Duration out of range: " + text, 0 );
		} catch( NumberFormatException e ) {
			throw new ParseException( "Duration out of range: " + text, 0 );
		}
	}
}
