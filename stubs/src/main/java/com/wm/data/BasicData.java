/*
 * Stand-in for the host integration server's API (the host itself can't be had here):
 * written from the calls the profiler and its package make, not from the host's code.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The document behind IDataFactory.create(): parallel lists of keys and values. */
public class BasicData implements IData {

	final List<String> keys = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public IDataCursor getCursor() {
		return new Cursor(this);
	}

	synchronized int indexOf(String key) {
		return keys.indexOf(key);
	}

	/** Puts every entry of this document into the target, as IDataUtil.put does. */
	public synchronized void copyInto(IData target) {
		IDataCursor xCursor = target.getCursor();
		for (int i = 0; i < keys.size(); i++) {
			IDataUtil.put(xCursor, keys.get(i), values.get(i));
		}
	}

	/** The entries as text, array values by their elements; used to compare inputs. */
	public synchronized String toString() {
		StringBuffer xOut = new StringBuffer("{");
		for (int i = 0; i < keys.size(); i++) {
			Object xValue = values.get(i);
			xOut.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=')
				.append(xValue instanceof Object[] ? Arrays.deepToString((Object[]) xValue) : String.valueOf(xValue));
		}
		return xOut.append('}').toString();
	}

	static class Cursor implements IDataCursor {

		BasicData data;
		int position = -1;

		Cursor(BasicData data) {
			this.data = data;
		}

		public boolean first(String key) {
			int i = data.indexOf(key);
			if (i < 0) {
				return false;
			}
			position = i;
			return true;
		}

		public String getKey() {
			synchronized (data) {
				return position >= 0 && position < data.keys.size() ? data.keys.get(position) : null;
			}
		}

		public Object getValue() {
			synchronized (data) {
				return position >= 0 && position < data.values.size() ? data.values.get(position) : null;
			}
		}

		public void insertAfter(String key, Object value) {
			synchronized (data) {
				position = Math.min(position + 1, data.keys.size());
				data.keys.add(position, key);
				data.values.add(position, value);
			}
		}

		public void destroy() {
			data = null;
		}
	}
}
