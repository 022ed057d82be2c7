// Stands in for the integration server's API so that these services run here.
package com.wm.util;

public class Debug {
	public static void log(int level, String msg) {
		if (level <= Integer.getInteger("debug.level", 4)) System.out.println(msg);
	}

	public static void log(int level, String msg, String more) {
		log(level, msg + more);
	}
}
