package com.zalnoren.mbs.services.remote;

/**
 * RemoteServiceException is thrown by remote services; it carries an error code for the client.
 */
public class RemoteServiceException extends Exception {

	private final int errorCode;

	public RemoteServiceException(String message, int code, Throwable cause) {
		super(message, cause);
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
