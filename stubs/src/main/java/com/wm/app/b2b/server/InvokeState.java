/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;

/** The state of the invocations running on the current thread. */
public class InvokeState {

	private static final ThreadLocal<List<BaseService>> RUNNING = new ThreadLocal<List<BaseService>>() {
		protected List<BaseService> initialValue() {
			return new ArrayList<BaseService>();
		}
	};

	/** The innermost service running on this thread, or null. */
	public static BaseService getCurrentService() {
		List<BaseService> xRunning = RUNNING.get();
		return xRunning.isEmpty() ? null : xRunning.get(xRunning.size() - 1);
	}

	static void push(BaseService service) {
		RUNNING.get().add(service);
	}

	static void pop() {
		List<BaseService> xRunning = RUNNING.get();
		xRunning.remove(xRunning.size() - 1);
	}
}
