/*
 * Stand-in for the maker's security library, which no registry serves.
 */
package com.zalnoren.util.security;

/**
 * Code that PrivilegedRunner runs in a privileged block; code selects what to run.
 */
public interface PrivilegedDispatcher {

	public Object dispatchPrivileged(int code, Object l1, Object l2, Object l3, Object l4) throws Exception;
}
