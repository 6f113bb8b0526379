/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

/** An access control list: the user groups it allows and those it denies. */
public class ACLGroup {

	private final String[] mAllowed;
	private final String[] mDenied;

	ACLGroup(String[] allowed, String[] denied) {
		mAllowed = allowed == null ? new String[0] : allowed.clone();
		mDenied = denied == null ? new String[0] : denied.clone();
	}

	public String[] getAllowed() {
		return mAllowed.clone();
	}

	public String[] getDenied() {
		return mDenied.clone();
	}
}
