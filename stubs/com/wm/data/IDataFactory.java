// Stands in for the integration server's API so that these services run here.
package com.wm.data;

import com.wm.util.Values;

public class IDataFactory {
	public static IData create() {
		return new Values();
	}
}
