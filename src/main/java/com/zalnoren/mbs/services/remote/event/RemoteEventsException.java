/*
 * A checked exception that carries only a message and is declared by the remote event subscription
 * and polling calls.
 */
package com.zalnoren.mbs.services.remote.event;

public class RemoteEventsException extends Exception {

	private static final long serialVersionUID = -5882469804416188243L;

	public RemoteEventsException(String msg) {
		super(msg);
	}

}
