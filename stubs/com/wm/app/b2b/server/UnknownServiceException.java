// Stands in for the integration server's API so that these services run here.
package com.wm.app.b2b.server;

/** No class or method provides the invoked service. */
public class UnknownServiceException extends ServiceException {
	public UnknownServiceException(String message) {
		super(message);
	}
}
