// Stands in for the integration server's API so that these services run here.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/** Ordered key/value pairs; a key may occur more than once. */
public class Values implements IData {
	private final ArrayList<String> keys = new ArrayList<>();
	private final ArrayList<Object> vals = new ArrayList<>();

	public Values() {
	}

	public void put(String key, Object value) {
		int i = keys.indexOf(key);
		if (i < 0) {
			keys.add(key);
			vals.add(value);
		} else {
			vals.set(i, value);
		}
	}

	public Object get(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : vals.get(i);
	}

	public String getString(String key) {
		Object o = get(key);
		return o == null ? null : o.toString();
	}

	public Values getValues(String key) {
		return get(key) instanceof Values v ? v : null;
	}

	public Values[] getValuesArray(String key) {
		Object o = get(key);
		if (o instanceof Values[] a) return a;
		return o instanceof Values v ? new Values[] { v } : null;
	}

	public Enumeration<String> keys() {
		return Collections.enumeration(new ArrayList<>(keys));
	}

	public Object remove(String key) {
		int i = keys.indexOf(key);
		if (i < 0) return null;
		keys.remove(i);
		return vals.remove(i);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) {
			Object v = vals.get(i);
			sb.append(i > 0 ? ", " : "").append(keys.get(i)).append('=');
			sb.append(v instanceof Object[] a ? Arrays.toString(a) : String.valueOf(v));
		}
		return sb.append('}').toString();
	}

	public IDataCursor getCursor() {
		return new IDataCursor() {
			int pos = -1;

			public boolean first() {
				pos = keys.isEmpty() ? -1 : 0;
				return pos >= 0;
			}

			public boolean first(String key) {
				pos = keys.indexOf(key);
				return pos >= 0;
			}

			public Object getValue() {
				return pos >= 0 ? vals.get(pos) : null;
			}

			public void setValue(Object value) {
				if (pos >= 0) vals.set(pos, value);
			}

			public boolean delete() {
				if (pos < 0) return false;
				keys.remove(pos);
				vals.remove(pos);
				if (pos < keys.size()) return true;
				pos = -1;
				return false;
			}

			public void insertAfter(String key, Object value) {
				pos = pos < 0 ? keys.size() : pos + 1;
				keys.add(pos, key);
				vals.add(pos, value);
			}

			public void insertBefore(String key, Object value) {
				if (pos < 0) pos = keys.size();
				keys.add(pos, key);
				vals.add(pos, value);
			}

			// In this stub destroy has an empty body. The server's cursor is released by this
			// call.
			public void destroy() {
			}
		};
	}
}
