/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

/** A user and the groups it belongs to. */
public class User {

	private final String mName;
	private final String[] mGroups;

	User(String name, String[] groups) {
		mName = name;
		mGroups = groups == null ? new String[0] : groups.clone();
	}

	public String getName() {
		return mName;
	}

	public String[] getGroups() {
		return mGroups.clone();
	}
}
