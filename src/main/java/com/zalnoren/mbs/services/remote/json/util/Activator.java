/*
 * Registers a JSON-RPC servlet at /rpc through the OSGi HTTP Whiteboard and backs it with a
 * MessageHandler whose security check defers to any tracked RemoteAuthenticator. start reads the
 * PlatformState service once, opens trackers for authenticators and RemoteServiceListeners, builds
 * the handler, and only then registers the servlet. The two trackers are shared by the handler's
 * callback and the servlet, so they stay open for as long as the servlet is registered. stop
 * closes them after the servlet is gone.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.remote.json.RemoteServiceListener;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;
import com.zalnoren.util.ref.Log;

import java.util.Base64;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts the gateway: a MessageHandler served at /rpc through the HTTP Whiteboard.
 */
public class Activator implements BundleActivator {
	/**
	 * Set by start and closed by stop, so stop relies on start having run on the same instance.
	 */
	private MessageHandler handler;
	private ServiceRegistration servlet;
	private ServiceTracker authenticators;
	private ServiceTracker listeners;

	public void start(BundleContext context) {
		Log log = new Log();
		ServiceReference pssRef = context.getServiceReference(PlatformState.class.getName());
		// The service is looked up once rather than tracked, so it is null if no PlatformState was
		// registered when the bundle started.
		PlatformState pss = (pssRef == null) ? null : (PlatformState) context.getService(pssRef);
		authenticators = new ServiceTracker(context, RemoteAuthenticator.class.getName(), null);
		authenticators.open();
		listeners = new ServiceTracker(context, RemoteServiceListener.class.getName(), null);
		listeners.open();
		// The second argument is true only when a SecurityManager is installed in this JVM.
		handler = new MessageHandler(context, System.getSecurityManager() != null, pss, log) {
			/**
			 * The registered RemoteAuthenticator decides, given the request's HTTP Basic credentials.
			 */
			public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp, String module, String method) {
				RemoteAuthenticator authenticator = (RemoteAuthenticator) authenticators.getService();
				// With no authenticator registered, every request is let through.
				if (authenticator == null) {
					return true;
				}
				String user = null, password = null;
				String authorization = req.getHeader("Authorization");
				try {
					// The "Basic " prefix is matched without regard to case, so "basic " is
					// accepted too. Any other scheme, or no header, reaches the authenticator with
					// null user and password.
					if ((authorization != null) && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
						// The split is at the first colon, so the password may itself contain
						// colons. For example, "ann:secret" gives user "ann" and password
						// "secret", while "ann" with no colon gives user "ann" and a null
						// password.
						String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8");
						int colon = credentials.indexOf(':');
						user = (colon == -1) ? credentials : credentials.substring(0, colon);
						password = (colon == -1) ? null : credentials.substring(colon + 1);
					}
					return authenticator.handleSecurity(req, resp, user, password);
				} catch (Exception e) {
					if (log.getLogLevel() >= 2) {
						log.warning("Cannot authenticate request", e);
					}
					return false;
				}
			}
		};
		Hashtable props = new Hashtable();
		// The whiteboard reads this property to bind the servlet to the /rpc path.
		props.put("osgi.http.whiteboard.servlet.pattern", "/rpc");
		servlet = context.registerService(Servlet.class.getName(), new JsonRPCServlet(handler, listeners), props);
	}

	public void stop(BundleContext context) {
		// The servlet is unregistered first so that no new request reaches a closed handler or
		// closed trackers.
		servlet.unregister();
		handler.close();
		authenticators.close();
		listeners.close();
	}
}
