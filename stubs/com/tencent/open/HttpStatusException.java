// Stand-in for the Tencent open SDK's HttpStatusException: a request answered with an error
// status.
package com.tencent.open;

public class HttpStatusException extends Exception {
	public HttpStatusException(String message) {
		super(message);
	}
}
