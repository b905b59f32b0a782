/*
 * Routes ServiceTracker callbacks to RemoteServicesTracker; a service stays tracked only when
 * addRemoteService accepts it, since addingService then returns the reference instead of null.
 */
package com.zalnoren.mbs.services.remote.json.util;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class RSCustomizer implements ServiceTrackerCustomizer {
  RemoteServicesTracker rst;
  
  RSCustomizer(RemoteServicesTracker rst) {
    this.rst = rst;
  }
  
  public Object addingService(ServiceReference reference) {
    return rst.addRemoteService(reference) ? reference : null;
  }

  /**
   * A property change is handled as a removal and a re-add, so the cached wrapper is dropped and
   * the PID mappings are rebuilt.
   */
  public void modifiedService(ServiceReference reference, Object service) {
    rst.removeRemoteService(reference);
    rst.addRemoteService(reference);
  }

  public void removedService(ServiceReference reference, Object service) {
    rst.removeRemoteService(reference);
  }
}
