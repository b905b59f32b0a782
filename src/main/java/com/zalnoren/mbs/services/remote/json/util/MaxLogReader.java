package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;

import org.osgi.framework.BundleContext;

class MaxLogReader implements PrivilegedDispatcher {

  /**
   * Reads MAX_LOG_PROP as an integer from the BundleContext passed as context, with DEF_MAX_LOG as
   * the default. The other arguments are ignored.
   */
  public Object dispatchPrivileged(int code, Object context, Object l1, Object l2,
      Object l3) throws Exception {
    return new Integer(PropertyUtils.getInteger((BundleContext) context,
        MessageHandler.MAX_LOG_PROP, MessageHandler.DEF_MAX_LOG));
  }

}
