package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import javax.servlet.Servlet;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Starts the gateway: a MessageHandler served at /rpc through the HTTP Whiteboard.
 */
public class Activator implements BundleActivator {
	private MessageHandler handler;
	private ServiceRegistration servlet;

	public void start(BundleContext context) {
		Log log = new Log();
		ServiceReference pssRef = context.getServiceReference(PlatformState.class.getName());
		PlatformState pss = (pssRef == null) ? null : (PlatformState) context.getService(pssRef);
		handler = new MessageHandler(context, System.getSecurityManager() != null, pss, log);
		Hashtable props = new Hashtable();
		props.put("osgi.http.whiteboard.servlet.pattern", "/rpc");
		servlet = context.registerService(Servlet.class.getName(), new JsonRPCServlet(handler), props);
	}

	public void stop(BundleContext context) {
		servlet.unregister();
		handler.close();
	}
}
