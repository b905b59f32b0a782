/*
 * Adds JSON-RPC error codes to the base remote service exception, plus an optional HTTP status,
 * body and content type for the reply.
 */
package com.zalnoren.mbs.services.remote.json;

/**
 * RemoteServiceException is a subclass of RemoteServiceException which
 * implements the JSON Remote specific mechanism for handling exceptions defined
 * by JSON-RPC 1.0 and 2.0 specifications.
 */
public class RemoteServiceException extends
		com.zalnoren.mbs.services.remote.RemoteServiceException {

	// error codes
	public static final int PARSE_ERROR = -32700;
	/**
	 * These are the standard JSON-RPC 2.0 error codes, -32700 and -32600 through -32603.
	 */
	public static final int INVALID_REQUEST = -32600;
	public static final int METHOD_NOT_FOUND = -32601;
	public static final int INVALID_PARAMS = -32602;
	public static final int INTERNAL_ERROR = -32603;

	/**
	 * Codes from -32000 downward fall in the JSON-RPC range reserved for server-defined errors.
	 */
	public static final int SECURITY_ERROR = -32000;
	public static final int INVOCATION_ERROR = -32001;

	public static final int PS_STARTING_ERROR = -32002;
	public static final int PS_BACKUP_ERROR = -32003;
	public static final int PS_UPDATE_ERROR = -32004;
	public static final int PS_RESTORE_ERROR = -32005;
	public static final int PS_INIT_ERROR = -32006;
	public static final int PS_VALIDATE_ERROR = -32007;
	public static final int PS_BUSY_ERROR = -32008;
	public static final int PS_STOPPING_ERROR = -32009;
	public static final int PS_OTHER_ERROR = -32010;

	/**
	 * The value -1 means no HTTP status is set; only the status constructor or setHttpStatus
	 * change it.
	 */
	private int httpStatus = -1;

	private final String httpBody;

	private final String httpContentType;

	public RemoteServiceException(String message, int code, Throwable cause) {
		super(message, code, cause);

		// Exceptions built from a message and a code carry no HTTP body or content type.
		httpBody = null;
		httpContentType = null;
		httpStatus = -1;
	}

	public RemoteServiceException(String message, int code) {
		this(message, code, null);
	}

	/**
	 * The body doubles as the message, and the code is always INVOCATION_ERROR.
	 */
	public RemoteServiceException(int status, String body, String contentType) {
		super(body, INVOCATION_ERROR, null);
		this.httpStatus = status;
		this.httpBody = body;
		this.httpContentType = contentType;
	}

	public final int getHttpStatus() {
		return this.httpStatus;
	}

	public final void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public final String getHttpBody() {
		return this.httpBody;
	}

	public String getHttpContentType() {
		return this.httpContentType;
	}
}
