/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.app.b2b.server;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** A registered Java service: a public static void method taking the pipeline. */
public class BaseService {

	private final Package mPackage;
	private final NSName mName;
	private final Method mMethod;

	private boolean mCached;
	private final Map<String, BasicData> mCache = new HashMap<String, BasicData>();
	private long mCacheHits;

	BaseService(Package pkg, NSName name, Method method) {
		mPackage = pkg;
		mName = name;
		mMethod = method;
	}

	public Package getPackage() {
		return mPackage;
	}

	public NSName getNSName() {
		return mName;
	}

	/** Every service this stand-in registers is a Java service. */
	public String getServiceType() {
		return "java";
	}

	synchronized void setCached(boolean cached) {
		mCached = cached;
	}

	synchronized boolean isCached() {
		return mCached;
	}

	synchronized int getCacheEntryCount() {
		return mCache.size();
	}

	synchronized long getCacheHitCount() {
		return mCacheHits;
	}

	/**
	 * Runs the service on the pipeline in place, on the thread's stack of running services. A cached
	 * service given an input it has already run with writes its stored output instead, and counts
	 * the hit. The service's own exception is thrown unchanged, though not declared.
	 */
	public void run(IData pipeline) {
		String xCacheKey = null;
		if (isCached() && pipeline instanceof BasicData) {
			xCacheKey = pipeline.toString();
			BasicData xStored;
			synchronized (this) {
				xStored = mCache.get(xCacheKey);
				if (xStored != null) {
					mCacheHits++;
				}
			}
			if (xStored != null) {
				xStored.copyInto(pipeline);
				return;
			}
		}
		InvokeState.push(this);
		try {
			mMethod.invoke(null, new Object[] { pipeline });
		} catch (InvocationTargetException e) {
			BaseService.<RuntimeException>rethrow(e.getTargetException());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			InvokeState.pop();
		}
		if (xCacheKey != null) {
			BasicData xOutput = new BasicData();
			((BasicData) pipeline).copyInto(xOutput);
			synchronized (this) {
				mCache.put(xCacheKey, xOutput);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
