// Stands in for the integration server's API so that these services run here.
package com.wm.app.b2b.server;

public class ServiceException extends Exception {
	public ServiceException(String message) {
		super(message);
	}
}
