/*
 * Calls methods of a remote JSON-RPC 2.0 service over HTTP, either directly through invoke or
 * through an interface proxy from createStub that forwards each call to invoke. invoke serializes
 * the arguments with the Introspector, numbers the request from the shared seq counter and passes
 * it to sendRecv, which opens a new connection per call and parses the reply. The onBeforeConnect
 * and onAfterConnect hooks share the cookie field, so a session cookie set by one reply is sent
 * with the next request.
 */
package com.zalnoren.mbs.services.remote.json.client;

import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.mbs.services.remote.json.util.Introspector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Java class for accessing remote json-rpc services
 * 
 */
public class JSONRPCClient {
	static final String ACCEPT_JSON = "application/json, application/x-javascript, application/javascript"
			+ ", text/javascript, text/x-javascript, text/x-json";

	private final URL uri;
	final Introspector introspector;
	/**
	 * Request id counter; the first call sends id 0, the next 1, and so on.
	 */
	private int seq = 0;
	private String cookie;

	public JSONRPCClient(URL uri) {
		this(uri, null);
	}

	public JSONRPCClient(URL uri, Introspector introspector) {
		this.uri = uri;
		// Without an introspector a default one is built, so serialize and deserialize always have
		// a target.
		this.introspector = (null != introspector) ? introspector : new Introspector(null, null);
	}

	/**
	 * Returns the reply's "result" member, or null when it is absent; a non-null "error" object
	 * becomes a RemoteServiceException with its "msg" or "message" text and its "code", and any
	 * other error value becomes PARSE_ERROR. A parameter that fails to serialize is reported as
	 * INVALID_PARAMS before anything is sent.
	 */
	public Object invoke(String method, Object[] params) throws IOException, RemoteServiceException {
		JSONArray _params = new JSONArray();
		try {
			for (int i = 0; (params != null) && (i < params.length); i++) {
				_params.put(introspector.serialize(params[i]));
			}
		} catch (Exception e) {
			throw new RemoteServiceException(e.getMessage(), RemoteServiceException.INVALID_PARAMS);
		}
		JSONObject message = new JSONObject();
		message.put("jsonrpc", "2.0");
		message.put("id", seq++);
		message.put("method", method);
		message.put("params", _params);
		JSONObject response = sendRecv(message);
		if (!response.isNull("error")) {
			JSONObject error = response.optJSONObject("error");
			if (error != null) {
				String msg = error.has("msg") ? error.getString("msg") : error.optString("message");
				throw new RemoteServiceException(msg, error.getInt("code"));
			} else {
				throw new RemoteServiceException("Bad response: " + response, RemoteServiceException.PARSE_ERROR);
			}
		}
		return response.opt("result");
	}

	@SuppressWarnings("unchecked")
	public <T> T createStub(final String prefix, final Class<T> remote) {
		return (T) Proxy.newProxyInstance(remote.getClassLoader(), new Class[] { remote }, new InvocationHandler() {

			public Object invoke(Object proxyObj, Method method, Object[] args) throws Throwable {
				String methodName = method.getName();
				if ("hashCode".equals(methodName)) {
					return new Integer(System.identityHashCode(proxyObj));
				} else if ("equals".equals(methodName)) {
					return proxyObj == args[0] ? Boolean.TRUE : Boolean.FALSE;
				} else if ("toString".equals(methodName)) {
					return proxyObj.getClass().getName() + '@' + Integer.toHexString(proxyObj.hashCode());
				}
				// Null and JSONObject.NULL arguments become JSONObject.NULL; invoke then runs each
				// value through the introspector again.
				for (int i = 0; (args != null) && (i < args.length); i++) {
					Object o = args[i];
					args[i] = (o == null) || JSONObject.NULL.equals(o) ? JSONObject.NULL : introspector
							.serialize(o);
				}
				Object ret = JSONRPCClient.this.invoke(prefix + methodName, args);
				if (null == ret) {
					return null;
				}
				// For void, Void and Object return types the raw JSON value is returned
				// unconverted; other types are mapped by the introspector.
				Class<?> targetClass = method.getReturnType();
				if (Void.class.equals(targetClass)
						|| void.class.equals(targetClass)
						|| Object.class.equals(targetClass)) {
					return ret;
				}
				return introspector.deserialize(ret, method.getReturnType());
			}

		});
	}

	/**
	 * Override to add headers. The cookie last set by a response is sent back so the server-side
	 * session is kept.
	 */
	protected void onBeforeConnect(HttpURLConnection connection) throws IOException {
		// Every request is an uncached POST with a UTF-8 JSON body that asks for gzip; an override
		// that skips this call loses these settings and the cookie.
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setDefaultUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "close");
		connection.setRequestProperty("Accept-Encoding", "gzip");
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		connection.setRequestProperty("Accept", ACCEPT_JSON);
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
	}

	protected void onAfterConnect(HttpURLConnection connection) throws IOException {
		// Replaces the stored cookie with the latest Set-Cookie value; a response without one keeps
		// it.
		String setCookie = connection.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			cookie = setCookie;
		}
	}

	private JSONObject sendRecv(JSONObject message) throws IOException, RemoteServiceException {
		byte[] bytes = message.toString().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
		InputStream is = null;
		try {
			// The hook runs before connect() because request headers cannot be changed once the
			// connection is open.
			onBeforeConnect(connection);
			connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
			connection.connect();
			OutputStream os = connection.getOutputStream();
			os.write(bytes);
			os.flush();
			os.close();
			is = connection.getInputStream();
			// Any Content-Encoding header makes the body be read through a GZIP decoder.
			if (connection.getContentEncoding() != null) {
				is = new GZIPInputStream(is);
			}
			onAfterConnect(connection);
			String encoding = connection.getContentType();
			if (null != encoding) {
				// Spaces are dropped first. For "application/json; charset=ISO-8859-1" idx + 9 skips
				// the nine characters of ";charset=" and leaves "ISO-8859-1"; without a match UTF-8
				// is used.
				encoding = encoding.replace(" ", "");
				int idx = encoding.toLowerCase().indexOf(";charset=");
				if (idx > 0) {
					encoding = encoding.substring(idx + 9);
				} else {
					// no charset given, fall back to the default below
					encoding = null;
				}
			}
			if (null == encoding) {
				encoding = "UTF-8";
			}
			String content = IOUtils.toString(is, encoding);
			try {
				// Only the first JSON value is read; a syntax error or a value that is not an
				// object, such as an array, becomes PARSE_ERROR.
				Object raw = new JSONTokener(content).nextValue();
				if (!(raw instanceof JSONObject)) {
					throw new RemoteServiceException("Invalid response type: "
							+ (null == raw ? "null" : raw.getClass()), RemoteServiceException.PARSE_ERROR);
				}
				return (JSONObject) raw;
			} catch (JSONException e) {
				throw new RemoteServiceException(e.getMessage(), RemoteServiceException.PARSE_ERROR);
			}
		} finally {
			// Stream and connection are released on success and on failure alike.
			IOUtils.closeQuietly(is);
			connection.disconnect();
		}
	}
}
