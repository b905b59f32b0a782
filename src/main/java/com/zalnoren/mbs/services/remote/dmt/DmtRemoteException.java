package com.zalnoren.mbs.services.remote.dmt;

import com.zalnoren.mbs.services.remote.json.RemoteServiceException;

/**
 * DmtRemoteException is a generic exception class representing exceptions that occur 
 * during usage of remote DMT service.
 */
public class DmtRemoteException extends RemoteServiceException {

	private static final long serialVersionUID = -6384606929415318644L;

	/**
	 * @param message
	 * @param responseCode
	 */
	public DmtRemoteException(String message, int responseCode) {
		// Both constructors pass the response code straight to RemoteServiceException, which
		// leaves the HTTP status at -1 and the HTTP body and content type null.
		super(message, responseCode);
	}

	/**
	 * @param message
	 * @param responseCode
	 * @param th
	 */
	public DmtRemoteException(String message, int responseCode, Throwable th) {
		super(message, responseCode, th);
	}
}
