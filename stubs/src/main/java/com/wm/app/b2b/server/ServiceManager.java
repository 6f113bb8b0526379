/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;

/**
 * The invocation entry point of the host's older releases, running a service the way InvokeManager
 * does. Compiled for Java 8 without lambdas, so that the profiler's ASM 2 weaver can read it.
 */
public class ServiceManager {

	private static ServiceManager sDefault;

	public static synchronized ServiceManager getDefault() {
		if (sDefault == null) {
			sDefault = new ServiceManager();
		}
		return sDefault;
	}

	/** Runs the service on the pipeline in place; the service's exception reaches the caller as is. */
	public void invoke(BaseService service, IData pipeline, boolean validate) {
		service.run(pipeline);
	}
}
