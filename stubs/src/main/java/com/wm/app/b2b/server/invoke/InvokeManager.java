/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;

/**
 * The server's entry point for every service invocation. Compiled for Java 8 without lambdas, so
 * that the profiler's ASM 2 weaver can read it.
 */
public class InvokeManager {

	private static final InvokeManager DEFAULT = new InvokeManager();

	public static InvokeManager getDefault() {
		return DEFAULT;
	}

	/** Runs the service on the pipeline in place; the service's exception reaches the caller as is. */
	public void invoke(BaseService service, IData pipeline, boolean validate, AuditRuntimeInfo auditInfo) {
		service.run(pipeline);
	}
}
