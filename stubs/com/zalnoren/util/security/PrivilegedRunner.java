/*
 * Stand-in for the maker's security library, which no registry serves.
 */
package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class PrivilegedRunner {

	/**
	 * Runs the dispatcher in a privileged block and rethrows the exception it throws.
	 */
	public static Object doPrivileged(AccessControlContext acc, final PrivilegedDispatcher dispatcher, final int code,
			final Object l1, final Object l2, final Object l3, final Object l4) throws Exception {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					return dispatcher.dispatchPrivileged(code, l1, l2, l3, l4);
				}
			}, acc);
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}
}
