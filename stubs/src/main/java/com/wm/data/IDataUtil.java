/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.data;

import java.util.Arrays;
import java.util.Comparator;

public class IDataUtil {

	/** Replaces the first value under the key, else appends the entry. */
	public static void put(IDataCursor cursor, String key, Object value) {
		BasicData.Cursor xCursor = (BasicData.Cursor) cursor;
		BasicData xData = xCursor.data;
		synchronized (xData) {
			int i = xData.keys.indexOf(key);
			if (i >= 0) {
				xData.values.set(i, value);
			} else {
				xData.keys.add(key);
				xData.values.add(value);
				i = xData.keys.size() - 1;
			}
			xCursor.position = i;
		}
	}

	public static Object get(IDataCursor cursor, String key) {
		BasicData xData = ((BasicData.Cursor) cursor).data;
		synchronized (xData) {
			int i = xData.keys.indexOf(key);
			return i < 0 ? null : xData.values.get(i);
		}
	}

	public static void remove(IDataCursor cursor, String key) {
		BasicData xData = ((BasicData.Cursor) cursor).data;
		synchronized (xData) {
			int i = xData.keys.indexOf(key);
			if (i >= 0) {
				xData.keys.remove(i);
				xData.values.remove(i);
			}
		}
	}

	public static String getString(IDataCursor cursor, String key) {
		Object xValue = get(cursor, key);
		return xValue instanceof String ? (String) xValue : null;
	}

	/** A Boolean, or the text "true"; anything else, a missing key included, is false. */
	public static boolean getBoolean(IDataCursor cursor, String key) {
		Object xValue = get(cursor, key);
		if (xValue instanceof Boolean) {
			return ((Boolean) xValue).booleanValue();
		}
		return xValue instanceof String && Boolean.valueOf((String) xValue).booleanValue();
	}

	/** An Integer, or numeric text; anything else gives the default. */
	public static int getInt(IDataCursor cursor, String key, int defaultValue) {
		Object xValue = get(cursor, key);
		if (xValue instanceof Integer) {
			return ((Integer) xValue).intValue();
		}
		if (xValue instanceof String) {
			try {
				return Integer.parseInt(((String) xValue).trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public static IData getIData(IDataCursor cursor, String key) {
		Object xValue = get(cursor, key);
		return xValue instanceof IData ? (IData) xValue : null;
	}

	public static IData[] getIDataArray(IDataCursor cursor, String key) {
		Object xValue = get(cursor, key);
		return xValue instanceof IData[] ? (IData[]) xValue : null;
	}

	public static String[] getStringArray(IDataCursor cursor, String key) {
		Object xValue = get(cursor, key);
		return xValue instanceof String[] ? (String[]) xValue : null;
	}

	/**
	 * A sorted copy, ordered by the value under the key: values of one comparable class by their
	 * own order, others by their text, missing values first. compareType and pattern are not used
	 * by this stand-in's callers.
	 */
	public static IData[] sortIDataArrayByKey(IData[] documents, final String key, int compareType, String pattern, final boolean descending) {
		IData[] xSorted = documents.clone();
		Arrays.sort(xSorted, new Comparator<IData>() {
			public int compare(IData left, IData right) {
				int xResult = compareValues(get(left.getCursor(), key), get(right.getCursor(), key));
				return descending ? -xResult : xResult;
			}
		});
		return xSorted;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareValues(Object left, Object right) {
		if (left == null || right == null) {
			return left == null ? (right == null ? 0 : -1) : 1;
		}
		if (left instanceof Comparable && left.getClass() == right.getClass()) {
			return ((Comparable) left).compareTo(right);
		}
		return left.toString().compareTo(right.toString());
	}
}
