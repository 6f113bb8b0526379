/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.Server;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

/** The server's statistics pages. */
public class Statistics {

	/**
	 * One entry a registered service under "SvcStats": isCached (Y/N), ifc and svc (the name's
	 * parts), cEntries and cHitTotal ("&amp;nbsp;" for a service that isn't cached).
	 * The flag is not used by this stand-in.
	 */
	public static Values getSvcStatValues(boolean flag) {
		Values xResult = new Values();
		IDataUtil.put(xResult.getCursor(), "SvcStats", Server.getServiceStats());
		return xResult;
	}
}
