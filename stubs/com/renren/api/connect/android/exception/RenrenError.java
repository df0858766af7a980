// Stand-in for the Renren SDK's RenrenError: an error answered by the Renren API.
package com.renren.api.connect.android.exception;

public class RenrenError extends Exception {
	public RenrenError(String message) {
		super(message);
	}
}
