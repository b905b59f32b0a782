package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;

import org.osgi.framework.BundleContext;

class PD implements PrivilegedDispatcher {

  /**
   * Reads MAX_LOG_PROP as an integer from the BundleContext passed as arg0, with DEF_MAX_LOG as
   * the default. The other arguments are ignored.
   */
  public Object dispatchPrivileged(int type, Object arg0, Object params, Object res,
      Object systemCall) throws Exception {
    return new Integer(PropertyUtils.getInteger((BundleContext) arg0,
        MessageHandler.MAX_LOG_PROP, MessageHandler.DEF_MAX_LOG));
  }

}
