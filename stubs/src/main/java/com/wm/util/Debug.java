/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.util;

/** The server log: this stand-in writes it to standard error. */
public class Debug {

	public static void log(int level, String facility, String message) {
		System.err.println("[" + facility + "] (" + level + ") " + message);
	}
}
