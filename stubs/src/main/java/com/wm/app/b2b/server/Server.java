/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets this stand-in server up, as the host does at start-up and on its administrator's requests:
 * packages with their Java services, cached services and user sessions. Not part of the host's API.
 */
public class Server {

	private static final Map<String, Package> PACKAGES = new LinkedHashMap<String, Package>();
	private static final Map<String, BaseService> SERVICES = new LinkedHashMap<String, BaseService>();

	static {
		try {
			installPackage("WmRoot", new File("packages/WmRoot"), true, new Class[] { wm.server.ui.class, wm.server.admin.class });
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Installs a package from its folder (its manifest.v3 gives its properties). Every public static
	 * void method of a class that takes only the pipeline becomes a service named by the host's rule
	 * for Java services: the class's full name is the folder, the method the service.
	 */
	public static synchronized Package installPackage(String name, File folder, boolean enabled, Class<?>[] serviceClasses) throws Exception {
		Package xPackage = new Package(name, folder, enabled);
		PACKAGES.put(name, xPackage);
		for (Class<?> xClass : serviceClasses) {
			for (Method xMethod : xClass.getMethods()) {
				if (Modifier.isStatic(xMethod.getModifiers()) && xMethod.getReturnType() == void.class
						&& xMethod.getParameterTypes().length == 1 && xMethod.getParameterTypes()[0] == IData.class) {
					BaseService xService = new BaseService(xPackage, NSName.create(xClass.getName() + ":" + xMethod.getName()), xMethod);
					xPackage.addService(xService);
					SERVICES.put(xService.getNSName().getFullName(), xService);
				}
			}
		}
		return xPackage;
	}

	/** Marks the service as cached: an input it has run with before is answered from its cache. */
	public static void setCached(String serviceName) {
		getRegisteredService(serviceName).setCached(true);
	}

	/** Opens a session for the user and binds it to the current thread's requests. */
	public static Session openSession(String userName, String[] groups) {
		Session xSession = new Session(new User(userName, groups));
		Session.CURRENT.set(xSession);
		return xSession;
	}

	static synchronized Package getInstalledPackage(String name) {
		return PACKAGES.get(name);
	}

	static synchronized String[] getPackageNames() {
		return PACKAGES.keySet().toArray(new String[0]);
	}

	/** The service of that name; a disabled package's services are not running. */
	static synchronized BaseService getRegisteredService(String name) {
		BaseService xService = SERVICES.get(name);
		return xService != null && xService.getPackage().isEnabled() ? xService : null;
	}

	/** The statistics of each registered service, for stats.Statistics. */
	public static synchronized Values[] getServiceStats() {
		Values[] xStats = new Values[SERVICES.size()];
		int i = 0;
		for (BaseService xService : SERVICES.values()) {
			xStats[i] = new Values();
			IDataCursor xCursor = xStats[i++].getCursor();
			boolean xCached = xService.isCached();
			IDataUtil.put(xCursor, "isCached", xCached ? "Y" : "N");
			IDataUtil.put(xCursor, "ifc", new Name(xService.getNSName().getInterfaceName()));
			IDataUtil.put(xCursor, "svc", new Name(xService.getNSName().getNodeName()));
			IDataUtil.put(xCursor, "cEntries", xCached ? String.valueOf(xService.getCacheEntryCount()) : "&nbsp;");
			IDataUtil.put(xCursor, "cHitTotal", xCached ? String.valueOf(xService.getCacheHitCount()) : "&nbsp;");
		}
		return xStats;
	}
}
