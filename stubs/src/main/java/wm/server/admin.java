/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package wm.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** The host's own administration services (package WmRoot). */
public final class admin {

	/** The server's primary port setting (system property watt.server.port, 5555 by default). */
	public static void getServerHost(IData pipeline) {
		IDataCursor xCursor = pipeline.getCursor();
		IDataUtil.put(xCursor, "serverPort", System.getProperty("watt.server.port", "5555"));
		xCursor.destroy();
	}
}
