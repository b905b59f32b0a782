/*
 * Forwards a service tracker's marshaller events to RemoteServicesTracker: a service is tracked
 * only when addMarshaller accepts it, and a modified one is removed and added again so its new
 * properties apply.
 */
package com.zalnoren.mbs.services.remote.json.util;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class MarshallersCustomizer implements ServiceTrackerCustomizer {
	RemoteServicesTracker rst;

	MarshallersCustomizer(RemoteServicesTracker rst) {
		this.rst = rst;
	}

	public Object addingService(ServiceReference reference) {
		return rst.addMarshaller(reference) ? reference : null;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		rst.removeMarshaller(reference);
		rst.addMarshaller(reference);
	}

	public void removedService(ServiceReference reference, Object service) {
		rst.removeMarshaller(reference);
	}
}
