/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.data;

public class IDataFactory {

	public static IData create() {
		return new BasicData();
	}
}
