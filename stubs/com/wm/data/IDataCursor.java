// Stands in for the integration server's API so that these services run here.
package com.wm.data;

public interface IDataCursor {
	boolean first();
	boolean first(String key);
	Object getValue();
	void setValue(Object value);
	boolean delete();
	void insertAfter(String key, Object value);
	void insertBefore(String key, Object value);
	void destroy();
}
