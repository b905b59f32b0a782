/*
 * Privileged callback that initializes the Introspector with the passed Log and BundleContext,
 * ignoring the code and the last two arguments and returning null.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;

import org.osgi.framework.BundleContext;

final class PrivDispatcher implements PrivilegedDispatcher {
  public Object dispatchPrivileged(int code, Object log, Object context, Object l1, Object l2) {
    Introspector.init0((Log)log, (BundleContext)context);
    return null;
  }
}
