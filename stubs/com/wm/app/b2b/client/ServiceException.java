// Stands in for the integration server's API so that these services run here.
package com.wm.app.b2b.client;

public class ServiceException extends Exception {
	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
