/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.util;

/** A namespace name part. */
public class Name {

	private final String mName;

	public Name(String name) {
		mName = name;
	}

	public String toString() {
		return mName;
	}
}
