package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;
import org.osgi.framework.ServiceReference;

/**
 * Utility methods for the Json-rpc remote implementation.
 */
public final class Util implements RemoteServiceConstants {

	/**
	 * When set, the stack trace of an error is added as "data" to json-rpc error objects.
	 */
	public static final boolean DUMP = Boolean.getBoolean("com.zalnoren.mbs.services.remote.json.traces");

	/**
	 * Intents accepted in the exported intents properties.
	 */
	public static final String[] INTENTS = {CONFIG_JSON_RPC, CONFIG_SECURE_CUSTOM, CONFIG_SECURE_HTTPS,
			CONFIG_SECURE_IP, CONFIG_SECURE_ROLE};

	/**
	 * Configuration types accepted in the exported configs property.
	 */
	public static final String[] CONFIGS = {CONFIG_JSON_RPC};

	/**
	 * Checks if the service is for exporting in a json-rpc gateway.
	 *
	 * @param ref
	 * @param log
	 * @return true if the service is supported, false otherwise.
	 */
	public static boolean isSupportedRemoteService(ServiceReference ref, Log log){
		// The registered object classes serve as the allowed values, so every exported interface
		// must be one of the classes the service was registered under.
		String[] objectClasses = (String[]) ref.getProperty("objectClass");

		// Only the exported interfaces property is required; the optional ones are checked only
		// when set, and evaluation stops at the first failure.
		return checkProp("service.exported.interfaces", ref, objectClasses, true, log) //mandatory prop
				//check optional props
				&& checkProp("service.exported.intents", ref, INTENTS, false, log)
				&& checkProp("service.exported.intents.extra", ref, INTENTS, false, log)
				&& checkProp("service.exported.configs", ref, CONFIGS, false, log);
	}

	private static boolean checkProp(String name, ServiceReference ref, String[] allowedValues, boolean mandatory, Log log)  {
		Object value = ref.getProperty(name);
		if (value == null) {
			if (mandatory && log.getDebug()) {
				log.debug(NLS.fmt(Messages.ERR_MISSING_REG_PROP, name, ref),null);
			}
			return !mandatory;
		}
		if (value instanceof String) {
			if ("*".equals(value)){
				return true;
			}else{
				return contains(allowedValues, value);
			}
		} else if (value instanceof String[]){
			String[] s = (String[])value;
			// Only a one-element array holding "*" accepts everything; a "*" alongside other
			// entries is checked like any other value.
			if (s.length == 1 && "*".equals(s[0])) {
				return true;
			}
			// Every entry must be allowed, so an empty array passes.
			for (int i = 0; i < s.length; i++) {
				if (!contains(allowedValues, s[i])) {
					if (log.getDebug()) {
						log.debug(NLS.fmt(Messages.ERR_UNKN_REG_PROP, name, s[i], ref), null);
					}
					return false;
				}
			}
		} else {
			if (log.getDebug()){
				log.debug(NLS.fmt(Messages.ERR_INVALID_REG_PROP, name, ref),null);
			}
			return false;
		}
		return true;
	}

	private static boolean contains(Object[] s, Object data) {
		for (int i = 0; s != null && i < s.length; i++) {
			if (s[i] == data || s[i].equals(data)) {
			    return true;
			}
		}
		return false;
	}

	/**
	 * Appends the throwable as a json-rpc error
	 * @param result json-rpc with the result of a service invocation:
	 * There are two possible options:
	 *  1. the result property - if the method has executed successfully, result contains the return value of the method. If the return value of the method call is void (doesn't return anything) return value is a JSON null.
	 *  2.the error property - if an error occurred, error contains an object with the numeric code and textual message. If no error occurred, error is a JSON null.
	 */
	public static void appendError(JSONObject result, int code, String message, Throwable error){
		// Any failure while building the error is swallowed, leaving the result without an "error"
		// member.
		try {
			// The request parameters are dropped from the reply before the error is added.
			result.remove("params");
			JSONObject errorObject = new JSONObject().put("code", code);
			if (error != null) {
				if (DUMP) {
					StringWriter out = new StringWriter();
					error.printStackTrace(new PrintWriter(out));
					errorObject.put("data", out.toString());
				}
				// When a throwable is given, its message replaces the message argument, even if it
				// is null.
				errorObject.put("message", error.getMessage());
			} else {
				errorObject.put("message", message);
			}
			result.put("error", errorObject);
		} catch (Throwable ignore){}
	}

	private Util(){}
}
