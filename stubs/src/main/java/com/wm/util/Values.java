/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.util;

import com.wm.data.BasicData;
import com.wm.data.IDataUtil;

/** A document that is also read by key directly. */
public class Values extends BasicData {

	public Object get(String key) {
		return IDataUtil.get(getCursor(), key);
	}
}
