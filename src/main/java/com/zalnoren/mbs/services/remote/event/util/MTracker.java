/*
 * Adapts OSGi service-tracker callbacks for Marshaller services by forwarding each one unchanged
 * to the MarshallerTracker given at construction. The tracker's bookkeeping and its return values
 * therefore come from that delegate.
 */
package com.zalnoren.mbs.services.remote.event.util;

import com.zalnoren.mbs.services.remote.json.Marshaller;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

final class MTracker implements ServiceTrackerCustomizer<Marshaller, Marshaller>{
  
  /**
   * Receives every callback; the constructor does not check it for null.
   */
  final MarshallerTracker mt;
  
  MTracker(MarshallerTracker mt){
    this.mt = mt;
  }

  /**
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
   */
  @Override
  public Marshaller addingService(ServiceReference<Marshaller> reference) {
    // Whatever the delegate returns becomes the tracked object passed later to modifiedService and
    // removedService; null leaves the service untracked.
    return mt.addingService(reference);
  }

  /**
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(
   * org.osgi.framework.ServiceReference, java.lang.Object)
   */
  @Override
  public void modifiedService(ServiceReference<Marshaller> reference, 
      Marshaller service) {
    mt.modifiedService(reference, service);
  }

  /**
   * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(
   * org.osgi.framework.ServiceReference, java.lang.Object)
   */
  @Override
  public void removedService(ServiceReference<Marshaller> reference, Marshaller service) {
    mt.removedService(reference, service);
  }
  
}
