// Stands in for the integration server's API so that these services run here.
package com.wm.net;

/** Status code and message of an HTTP response. */
public class HttpHeader {
	private int code = 200;
	private String message = "OK";

	public void setResponseCode(int code) {
		this.code = code;
	}

	public void setResponseMessage(String message) {
		this.message = message;
	}

	public int getResponseCode() {
		return code;
	}

	public String getResponseMessage() {
		return message;
	}
}
