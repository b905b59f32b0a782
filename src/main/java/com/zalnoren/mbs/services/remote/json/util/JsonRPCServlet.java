/*
 * Answers POSTed JSON-RPC bodies. doPost reads the whole body, lets the MessageHandler build one
 * reply per call, writes either those replies or an HTTP override, and then tells the listeners.
 * The body is parsed a second time only when listeners are registered, so that they see each
 * call's method and params as they were received. Calls and replies are then paired by index. A
 * listener is chosen by comparing its service properties, and an optional LDAP filter, against the
 * call's pid, module and method.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.JsonRPCData;
import com.zalnoren.mbs.services.remote.json.RemoteServiceListener;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Answers each POSTed JSON-RPC request, a single call or a batch, through the MessageHandler, and
 * tells the registered RemoteServiceListeners of each call once the reply is written.
 */
class JsonRPCServlet extends HttpServlet {
	final MessageHandler handler;
	final ServiceTracker listeners;

	JsonRPCServlet(MessageHandler handler, ServiceTracker listeners) {
		this.handler = handler;
		this.listeners = listeners;
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String charset = req.getCharacterEncoding();
		// Without a declared request charset, the body is read as UTF-8.
		String data = IOUtils.toString(req.getInputStream(), (charset != null) ? charset : "UTF-8");
		// The same flag decides later whether the whole replies array is written or only its first
		// element.
		boolean multiple = handler.isMultiple(data);
		// The calls as received: processing removes their "method" and "params".
		JSONArray calls = null;
		// A null result means no listener is registered, and the second parse is skipped.
		if (listeners.getServiceReferences() != null) {
			try {
				// A single call is wrapped in a one-element array, so that notifyListeners can
				// index calls and replies the same way in both cases.
				calls = multiple ? new JSONArray(data) : new JSONArray().put(new JSONObject(data));
			} catch (JSONException e) {
				// no call to tell of
			}
		}
		JSONArray replies = handler.processJSONRequest(data, multiple, req, resp, null);
		try {
			// If the write fails, listeners are told through responseSendingFailed and the
			// IOException still reaches the container.
			write(replies, multiple, resp);
		} catch (IOException e) {
			notifyListeners(calls, replies, e);
			throw e;
		}
		notifyListeners(calls, replies, null);
	}

	private void write(JSONArray replies, boolean multiple, HttpServletResponse resp) throws IOException {
		// A call that set http.status decides the status, and the body when it gave one.
		JSONObject httpResponse = handler.getHttpResponse(replies);
		if (httpResponse != null) {
			// When http.status is set without http.body, the status still applies and the normal
			// JSON body is written below.
			resp.setStatus(httpResponse.getInt("http.status"));
			if (httpResponse.has("http.body")) {
				if (httpResponse.has("http.contentType")) {
					resp.setContentType(httpResponse.getString("http.contentType"));
				}
				// The body is written exactly as the call gave it; the content type is set only if
				// the call supplied one.
				resp.getWriter().write(httpResponse.getString("http.body"));
				resp.flushBuffer();
				return;
			}
		}
		resp.setContentType("application/json; charset=UTF-8");
		resp.getWriter().write(multiple ? replies.toString() : replies.get(0).toString());
		resp.flushBuffer();
	}

	/**
	 * Gives each call's JsonRPCData to the listeners whose pid, module, method and filter
	 * properties, where set, match it; cause is null when the reply was sent.
	 */
	private void notifyListeners(JSONArray calls, JSONArray replies, Exception cause) {
		ServiceReference[] refs = listeners.getServiceReferences();
		// When calls is null, because there were no listeners or the body did not parse, nothing
		// is reported.
		for (int i = 0; (refs != null) && (calls != null) && (i < calls.length()); i++) {
			JSONObject call = calls.optJSONObject(i);
			JSONObject reply = replies.optJSONObject(i);
			// A missing or non-object entry on either side leaves that index unreported.
			if ((call == null) || (reply == null)) {
				continue;
			}
			// For example, "calc/add" gives module "calc" and method "add". "add", with no slash,
			// gives a null module and method "add", and a missing method gives an empty one.
			String m = call.optString("method");
			int slash = m.indexOf('/');
			String module = (slash == -1) ? null : m.substring(0, slash);
			String method = m.substring(slash + 1);
			// The pid is set only when the module names a remote service that rst knows.
			String pid = ((module != null) && (handler.rst.getRemoteServiceRef(module) != null)) ? module : null;
			Object p = call.opt("params");
			// Params are normalized to an array. For example, {"a":1} becomes [{"a":1}], and
			// missing params become [].
			JSONArray params = (p instanceof JSONArray) ? (JSONArray) p : (p == null) ? new JSONArray() : new JSONArray().put(p);
			JsonRPCData rpcData = new JsonRPCData(pid, module, method, params.toList().toArray(),
					reply.has("error") ? reply.opt("error") : reply.opt("result"));
			Hashtable props = new Hashtable();
			String[] keys = {RemoteServiceListener.PID, RemoteServiceListener.MODULE, RemoteServiceListener.METHOD};
			String[] values = {pid, module, method};
			for (int j = 0; j < keys.length; j++) {
				// Only non-null values go into props, so a filter such as (module=*) does not
				// match a call that has no module.
				if (values[j] != null) {
					props.put(keys[j], values[j]);
				}
			}
			for (int j = 0; j < refs.length; j++) {
				if (matches(refs[j], keys, values, props)) {
					RemoteServiceListener listener = (RemoteServiceListener) listeners.getService(refs[j]);
					if ((listener != null) && (cause == null)) {
						listener.responseSent(rpcData);
					} else if (listener != null) {
						listener.responseSendingFailed(rpcData, cause);
					}
				}
			}
		}
	}

	private boolean matches(ServiceReference ref, String[] keys, String[] values, Hashtable props) {
		for (int i = 0; i < keys.length; i++) {
			Object wanted = ref.getProperty(keys[i]);
			// A property the listener does not set matches any call. A listener with module=calc,
			// for example, hears only calls to calc.
			if ((wanted != null) && !wanted.equals(values[i])) {
				return false;
			}
		}
		Object filter = ref.getProperty(RemoteServiceListener.FILTER);
		try {
			// An unparsable filter is logged and keeps that listener from hearing this call.
			return (filter == null) || FrameworkUtil.createFilter((String) filter).match(props);
		} catch (InvalidSyntaxException e) {
			if (handler.log.getLogLevel() >= 2) {
				handler.log.warning("Invalid listener filter " + filter, e);
			}
			return false;
		}
	}
}
