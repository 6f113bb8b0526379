/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

/** Invoking services and reading the state of the running one. */
public class Service {

	public static IData doInvoke(String folder, String service, IData input) throws Exception {
		return doInvoke(NSName.create(folder + ":" + service), input);
	}

	/** Runs the service through the invoke manager; the pipeline it returns is the input, filled in. */
	public static IData doInvoke(NSName name, IData input) throws Exception {
		BaseService xService = ServerAPI.getService(name);
		if (xService == null) {
			throw new ServiceException("Service not found: " + name);
		}
		IData xPipeline = input != null ? input : IDataFactory.create();
		InvokeManager.getDefault().invoke(xService, xPipeline, true, new AuditRuntimeInfo());
		return xPipeline;
	}

	public static Session getSession() {
		return Session.CURRENT.get();
	}

	public static BaseService getServiceEntry() {
		return InvokeState.getCurrentService();
	}
}
