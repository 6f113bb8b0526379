/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

/** A user's session: values kept between that user's requests. */
public class Session {

	/** The session of the request the current thread serves. */
	static final ThreadLocal<Session> CURRENT = new ThreadLocal<Session>();

	private final User mUser;
	private final Map<String, Object> mValues = new HashMap<String, Object>();

	Session(User user) {
		mUser = user;
	}

	public synchronized Object get(String key) {
		return mValues.get(key);
	}

	public synchronized void put(String key, Object value) {
		mValues.put(key, value);
	}

	public User getUser() {
		return mUser;
	}
}
