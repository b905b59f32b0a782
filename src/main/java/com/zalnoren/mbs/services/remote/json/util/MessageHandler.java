/*
 * Executes JSON-RPC 2.0 calls on the server side. processJSONRequest parses one object or an array
 * of calls and runs processSingleRequest on each, which edits each call object in place into its
 * response: it resolves "module/method" to a registered RemoteService through
 * RemoteServicesTracker, refuses calls while a given PlatformState is not 100 unless the service
 * exempts the method, checks handleSecurity, invokes through a tracked RemoteServiceInvoker if one
 * exists, and stores the result or an error. A batch stops at the first response that sets
 * "http.status", which getHttpResponse later finds.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.remote.json.Marshaller;
import com.zalnoren.mbs.services.remote.json.MarshallingContext;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class MessageHandler implements RemoteServiceConstants {
	/**
	 * Sentinel for no error; any other value makes processSingleRequest drop "result" and append
	 * an error.
	 */
	private static final int NO_ERROR = Integer.MIN_VALUE;
	/**
	 * The longest message that log() writes whole, and its default.
	 */
	static final String MAX_LOG_PROP = "mbs.remote.json.maxLog";
	static final int DEF_MAX_LOG = 1024;
	final RemoteServicesTracker rst;
	final PlatformState pss;
	final Log log;
	final ServiceTracker invokerTracker;

	/**
	 * The invoker tracker is opened at once so the first request can use an invoker; close() stops
	 * it and the service tracker.
	 */
	public MessageHandler(BundleContext context, boolean security, PlatformState pss, Log log) {
		this.rst = new RemoteServicesTracker(context, log, security);
		this.pss = pss;
		this.log = log;
		Introspector.init(log, context);
		this.invokerTracker = new ServiceTracker(context, RemoteServiceInvoker.class.getName(), null);
		invokerTracker.open();
	}

	public void close() {
		rst.stop();
		if (null != invokerTracker) {
			invokerTracker.close();
		}
	}

	/**
	 * Only the first character decides, so whitespace before '[' makes a batch be parsed as one
	 * object; an empty string counts as single.
	 */
	public boolean isMultiple(String data) {
		return ((data.length() > 0) && (data.charAt(0) == '['));
	}

	/**
	 * Returns the first call that has a "http.status" member, or null if
	 * there is none. If that call carries an "error" member, the error is
	 * copied into all following calls, whose "method" and "params" members
	 * are removed.
	 */
	public JSONObject getHttpResponse(JSONArray rpcCall) {
		JSONObject rpcCallSingle = null;
		JSONObject httpResponse = null;
		JSONObject error = null;
		for (int i = 0; i < rpcCall.length(); i++) {
			try {
				rpcCallSingle = rpcCall.getJSONObject(i);
				if (httpResponse == null) {
					if (rpcCallSingle.optInt("http.status", -1) != -1) {
						httpResponse = rpcCallSingle;
						error = rpcCallSingle.optJSONObject("error");
					}
				} else if (error != null) {
					rpcCallSingle.remove("method");
					rpcCallSingle.remove("params");
					rpcCallSingle.put("error", error);
				}
			} catch (JSONException e) {
			}
		}
		return httpResponse;
	}

	/**
	 * @param data
	 *            The jsonString to be processed
	 * @param multiple
	 *            true for multimple json messages
	 * @param req
	 *            The current request
	 * @param resp
	 *            The current response
	 * @param requestParams
	 *            The request context associated with this call
	 * @return An array of JSONObjects (with RPC results)
	 */
	public JSONArray processJSONRequest(String data, boolean multiple, HttpServletRequest req, HttpServletResponse resp,
			Dictionary requestParams) {
		JSONArray rpcCall = null;
		try {
			// A single call is wrapped in an array so both modes return the same shape.
			if (multiple) {
				rpcCall = new JSONArray(data);
				if (log.getDebug()) {
					log.debug(Messages.MULTICALL, null);
				}
			} else {
				rpcCall = new JSONArray().put(new JSONObject(data));
			}
			JSONObject rpcCallSingle = null;
			for (int i = 0; i < rpcCall.length(); i++) {
				try {
					rpcCallSingle = rpcCall.getJSONObject(i);
					processSingleRequest(rpcCallSingle, req, resp, requestParams);
					// Calls after the first one with "http.status" stay unprocessed;
					// getHttpResponse may later fill them with its error.
					if (rpcCallSingle.optInt("http.status", -1) != -1) {
						// stop processing requests on first request with
						// status.
						break;
					}
				} catch (JSONException e) {
					// this should not happen...
				}
			}
		} catch (JSONException e) {
			// in case of a "invalid json" error
			if (log.getLogLevel() >= 2) {
				log.warning(Messages.ERR_PARSE, e);
			}
			// Invalid input is answered with one PARSE_ERROR response without an "id", even for a
			// batch.
			JSONObject result = new JSONObject();
			rpcCall = new JSONArray().put(result);
			try {
				JSONObject errorObject = new JSONObject().put("code", RemoteServiceException.PARSE_ERROR);
				result.put("error", errorObject);
				result.put("jsonrpc", "2.0");
			} catch (JSONException ex) {
				// should not occur
			}
		}
		return rpcCall;
	}

	/**
	 * @param rpcCall
	 *            This is a JSONObject that is transformed to a jsonrpc call
	 * @return jsonrpc response
	 */
	public final JSONObject processSingleRequest(JSONObject rpcCall, HttpServletRequest req, HttpServletResponse resp,
			Dictionary requestParams) {
		// The call object itself becomes the response: "method" and "params" are removed, "result"
		// or "error" is added and "id" stays as sent; errors are only collected in these locals
		// and written at the end.
		int errorCode = NO_ERROR;
		String errorMessage = null;
		int httpStatus = -1;
		String httpBody = null;
		String httpContentType = null;
		Throwable error = null;
		String version = rpcCall.optString("jsonrpc");
		String m;
		// A missing or different "jsonrpc" value is INVALID_REQUEST.
		if ("2.0".equals(version)) {
			// 2.0-format
			m = rpcCall.optString("method");
			rpcCall.remove("method");
			if ((m == null) || (m.length() == 0)) {
				errorCode = RemoteServiceException.INVALID_REQUEST;
				errorMessage = Messages.ERR_NO_METHOD;
			} else {
				log.begin(m);
				try {
					boolean listMethods = ("system.listMethods".equals(m));
					String module = null, method = null;
					ServiceReference ref = null;
					RemoteService remoteService = null;
					if (!listMethods) {
						// The name is split at the first slash, e.g. "users/find" gives module
						// "users" and method "find"; without a slash it is INVALID_REQUEST.
						int slash = m.indexOf('/');
						if (slash != -1) {
							module = m.substring(0, slash);
							method = m.substring(slash + 1);
							// First check platform state
							ref = rst.getRemoteServiceRef(module);
							if (pss != null) {
								int state = pss.getPlatformState();
								// Any platform state other than 100 refuses the call unless the
								// service is registered and its ignore property exempts the full
								// name m; each listed state value has its own error code and
								// message, and other values get PS_OTHER_ERROR with the state
								// appended.
								if ((state != 100)
										&& (ref == null || !ignorePS(ref, m, log))) {
									switch (state) {
										case 0 :
										case 1 :
											errorCode = RemoteServiceException.PS_STARTING_ERROR;
											errorMessage = Messages.ERR_PS_STARTING;
											break;
										case 5 :
											errorCode = RemoteServiceException.PS_BACKUP_ERROR;
											errorMessage = Messages.ERR_PS_BACKUPING;
											break;
										case 10 :
										case 11 :
											errorCode = RemoteServiceException.PS_UPDATE_ERROR;
											errorMessage = Messages.ERR_PS_UPDATING;
											break;
										case 20 :
											errorCode = RemoteServiceException.PS_RESTORE_ERROR;
											errorMessage = Messages.ERR_PS_RESTORING;
											break;
										case 30 :
											errorCode = RemoteServiceException.PS_INIT_ERROR;
											errorMessage = Messages.ERR_PS_INITIALIZING;
											break;
										case 40 :
											errorCode = RemoteServiceException.PS_VALIDATE_ERROR;
											errorMessage = Messages.ERR_PS_VALIDATING;
											break;
										case 120 :
											errorCode = RemoteServiceException.PS_BUSY_ERROR;
											errorMessage = Messages.ERR_PS_BUSY;
											break;
										case Integer.MAX_VALUE :
											errorCode = RemoteServiceException.PS_STOPPING_ERROR;
											errorMessage = Messages.ERR_PS_STOPPING;
											break;
										default :
											errorCode = RemoteServiceException.PS_OTHER_ERROR;
											errorMessage = Messages.ERR_PS_UNKNOWN + state;
											break;
									}
								}
							}

							if (errorCode == NO_ERROR) {
								// we are now sure, that we can continue with the
								// invocation
								remoteService = (ref != null) ? rst.getRemoteService(ref, module) : null;
								if ((null == remoteService) || (null == ref)) {
									errorCode = RemoteServiceException.METHOD_NOT_FOUND;
									errorMessage = Messages.ERR_NO_SERV + module;
								} else {
									if (req != null) {
										req.setAttribute(ATTR_CONFIG_SERVICE, getRegistrationProperties(ref));
									}
									// we can now check if the method is allowed
									if (!handleSecurity(req, resp, module, method)) {
										errorCode = RemoteServiceException.SECURITY_ERROR;
										errorMessage = Messages.ERR_NOT_ALLOWED;
										httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
									}
								}
							}
						} else {
							errorCode = RemoteServiceException.INVALID_REQUEST;
							errorMessage = NLS.fmt(Messages.ERR_METHOD_SPEC, m);
						}
					}
					if (errorCode == NO_ERROR) {
						// A non-array "params" value is wrapped, e.g. {"a":1} becomes [{"a":1}]; a
						// missing one stays null.
						Object p = rpcCall.remove("params");
						JSONArray params;
						if (p == null) {
							params = null;
						} else if (p instanceof JSONArray) {
							params = (JSONArray) p;
						} else {
							params = new JSONArray().put(p);
						}
						try {
							// call this service
							RemoteServiceInvoker invoker = (RemoteServiceInvoker) invokerTracker.getService();
							// rst.listMethods fills the call object; with an invoker present that
							// object also replaces the first parameter and is passed with a null
							// service, m as module and a null method, and the invoker's return
							// value is discarded.
							if (listMethods) {
								rst.listMethods(rpcCall);
								if (invoker != null) {
									if (params == null) {
										params = new JSONArray();
									}
									params.put(0, rpcCall);
									invokeRemoteMethod(invoker, null, m, null, params, req, requestParams);
								}
							} else {
								Object ret = invokeRemoteMethod(invoker, remoteService, module, method, params, req,
										requestParams);
								// The service's MARSHALLING_PID property selects the Introspector
								// that writes "result"; without one, marshaller and context are
								// null.
								Object introspectorPid = ref.getProperty(MARSHALLING_PID);
								Introspector introspector = rst.getIntrospector(introspectorPid);
								Marshaller marshaller = (introspector == null) ? null : introspector.getMarshaller();
								MarshallingContext ctx = (introspector == null) ? null : introspector.ctx;
								Introspector.toJSON(rpcCall, "result", ret, log, marshaller, ctx);
							}
						} catch (InvocationTargetException t) {
							// The reflected target's own exception is unwrapped so its type
							// decides the mapping below.
							errorCode = RemoteServiceException.INVOCATION_ERROR;
							error = t.getTargetException();
						} catch (Throwable t) {
							errorCode = RemoteServiceException.INVOCATION_ERROR;
							error = t;
						}
						// A RemoteServiceException supplies its own code and optional HTTP status,
						// body and content type, and its cause, if any, is reported; a
						// SecurityException becomes SECURITY_ERROR with HTTP 401; other throwables
						// stay INVOCATION_ERROR.
						if (error instanceof RemoteServiceException) {
							RemoteServiceException rse = (RemoteServiceException) error;
							errorCode = rse.getErrorCode();
							error = (rse.getCause() != null) ? rse.getCause() : rse;
							httpStatus = rse.getHttpStatus();
							httpBody = rse.getHttpBody();
							httpContentType = rse.getHttpContentType();
						} else if (error instanceof SecurityException) {
							errorCode = RemoteServiceException.SECURITY_ERROR;
							errorMessage = error.getMessage();
							httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
						}
					}
				} finally {
					log.end(m);
				}
			}
		} else {
			errorCode = RemoteServiceException.INVALID_REQUEST;
			errorMessage = Messages.ERR_VERSION;
			m = null;
		}
		if (errorCode != NO_ERROR) {
			rpcCall.remove("result");
			Util.appendError(rpcCall, errorCode, errorMessage, error);
			try {
				// HTTP fields are written only when a status was set; the body needs a non-empty
				// value, and the content type is written only together with a body.
				if (httpStatus != -1) {
					rpcCall.put("http.status", httpStatus);
					if ((httpBody != null) && (httpBody.length() > 0)) {
						rpcCall.put("http.body", httpBody);
						if ((httpContentType != null) && (httpContentType.length() > 0)) {
							rpcCall.put("http.contentType", httpContentType);
						}
					}
				}
			} catch (JSONException e) {
				// can't happen
			}

			// Only errors carrying a throwable are logged, and only when debug is on.
			if (null != error && m != null && log != null && log.getDebug()) {
				log.debug(NLS.fmt(Messages.ERR_PROCESSING_METHOD, m, new Integer(errorCode)), error);
			}
		}
		return rpcCall;
	}

	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp, String module, String method) {
		return true;
	}

	public Object invokeRemoteMethod(RemoteServiceInvoker invoker, RemoteService remoteService, String module,
			String method, JSONArray params, HttpServletRequest req, Dictionary requestParams) throws Exception {
		// Without a tracked invoker the service handles the call itself; with one, the invoker
		// gets the requestParams dictionary when req is null and the servlet request otherwise.
		return (null == invoker) ? remoteService.handleRequest(method, params, req)
				: (req == null) ? invoker.handleRequest(remoteService, module, method, params, requestParams)
						: invoker.handleRequest(remoteService, module, method, params, req);
	}

	/**
	 * The property may be one string or a string array; "*" exempts every method, though in an
	 * array only as the first element, and any other type logs a warning and exempts nothing.
	 */
	private static boolean ignorePS(ServiceReference ref, String method, Log log) {
		Object ignore = ref.getProperty(CONFIG_EXPORTED_METHODS_IGNOREPS);
		if (ignore == null) {
			return false;
		}
		if (ignore instanceof String) {
			return ("*".equals(ignore) || method.equals(ignore));
		}
		if (ignore instanceof String[]) {
			String[] ignoreList = (String[]) ignore;
			if (ignoreList.length == 0) {
				return false;
			}
			if (ignoreList[0].equals("*")) {
				return true;
			}
			for (int i = 0; i < ignoreList.length; i++) {
				if (method.equals(ignoreList[i])) {
					return true;
				}
			}
		} else {
			log.warning(NLS.fmt(Messages.BAD_PROP, ref), null);
		}
		return false;
	}

	private static Dictionary getRegistrationProperties(ServiceReference ref) {
		String[] keys = ref.getPropertyKeys();
		// Copies every registration property into a new Hashtable sized for all keys, which
		// becomes the request attribute.
		Hashtable ret = new Hashtable(keys.length + 1);
		for (int i = 0; i < keys.length; i++) {
			ret.put(keys[i], ref.getProperty(keys[i]));
		}
		return ret;
	}

	/**
	 * Messages longer than Introspector.maxLog are cut; level 1 logs an error, 2 a warning, 3 info
	 * without the exception, anything else debug.
	 */
	public void log(int level, String data, Exception e) {
		// For maxLog 100 and a 150-character message, 100 characters are kept, followed by " : 50
		// more bytes".
		if (data.length() > Introspector.maxLog) {
			data = data.substring(0, Introspector.maxLog)
					+ " : " + (data.length() - Introspector.maxLog) + " more bytes";
		}
		switch (level) {
			case 1 :
				log.error(data, e);
				break;
			case 2 :
				log.warning(data, e);
				break;
			case 3 :
				log.info(data);
				break;
			default :
				log.debug(data, e);
		}
	}
}
