package com.oblano.amabr.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class ExceptionHandler
{
	/** @return the stack trace as printStackTrace() prints it. */
	public static String stackTraceToString( Throwable throwable )
	{
		StringWriter result = new StringWriter();
		PrintWriter writer = new PrintWriter( result );
		throwable.printStackTrace( writer );
		writer.flush();
		return result.toString();
	}
}
