/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

public class PackageManager {

	/** The loaded package of that name; null when it isn't installed or is disabled. */
	public static Package getPackage(String name) {
		Package xPackage = Server.getInstalledPackage(name);
		return xPackage != null && xPackage.isEnabled() ? xPackage : null;
	}
}
