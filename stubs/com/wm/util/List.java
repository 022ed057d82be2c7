// Stands in for the integration server's API so that these services run here.
package com.wm.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class List {
	private final ArrayList<Object> items = new ArrayList<>();

	public void add(Object o) {
		items.add(o);
	}

	public Enumeration<Object> elements() {
		return Collections.enumeration(items);
	}
}
