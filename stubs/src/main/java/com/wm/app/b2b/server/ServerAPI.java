/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

import java.net.InetAddress;

public class ServerAPI {

	public static String getServerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	/** The port of the listener the current request came through: this stand-in has no listeners. */
	public static int getCurrentPort() {
		return -1;
	}

	/** The names of the installed packages, disabled ones included. */
	public static String[] getPackages() {
		return Server.getPackageNames();
	}

	public static BaseService getService(NSName name) {
		return Server.getRegisteredService(name.getFullName());
	}
}
