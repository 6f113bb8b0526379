/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.data;

/** A document: keys in insertion order, a key may appear twice. */
public interface IData {

	IDataCursor getCursor();
}
