/*
 * Stand-in for the maker's platform, which no registry serves: its bundle exports the stand-in
 * packages and registers the PlatformState service.
 */
package com.zalnoren.mbs.services.platform;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class PlatformActivator implements BundleActivator {

	public void start(BundleContext context) {
		// The state comes from the mbs.platform.state system property, read at each call.
		context.registerService(PlatformState.class.getName(), new PlatformState() {
			public int getPlatformState() {
				return Integer.getInteger("mbs.platform.state", 100).intValue();
			}
		}, null);
	}

	public void stop(BundleContext context) {
	}
}
