/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.data;

/** A position in a document. */
public interface IDataCursor {

	/** Moves to the first entry under the key; false when there is none. */
	boolean first(String key);

	String getKey();

	Object getValue();

	/** Inserts after the current entry (at the start on a fresh cursor) and moves onto it. */
	void insertAfter(String key, Object value);

	/** Releases the cursor; any later use of it fails. */
	void destroy();
}
