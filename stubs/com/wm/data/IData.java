// Stands in for the integration server's API so that these services run here.
package com.wm.data;

public interface IData {
	IDataCursor getCursor();
}
