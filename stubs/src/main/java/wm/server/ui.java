/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package wm.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/** The host's own UI services (package WmRoot). */
public final class ui {

	private static final List<String> CALLBACKS = new ArrayList<String>();

	/** Adds a solution to the server's UI: keeps the service it calls back for the solution's details. */
	public static void addSolution(IData pipeline) {
		IDataCursor xCursor = pipeline.getCursor();
		String xCallback = IDataUtil.getString(xCursor, "callback");
		synchronized (CALLBACKS) {
			if (xCallback != null && !CALLBACKS.contains(xCallback)) {
				CALLBACKS.add(xCallback);
			}
		}
		xCursor.destroy();
	}

	/** The callback services of the solutions added so far. */
	public static String[] getSolutionCallbacks() {
		synchronized (CALLBACKS) {
			return CALLBACKS.toArray(new String[0]);
		}
	}
}
