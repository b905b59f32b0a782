/*
 * Configuration keys for the JSON remote services: the JSON-RPC, marshalling PID, session
 * argument, exported method and service security filter keys, added to the inherited constants of
 * the base interface with the same name.
 */
package com.zalnoren.mbs.services.remote.json;

/**
 * RemoteServiceConstants defines the configuration keys used by the JSON
 * remote services.
 */
public interface RemoteServiceConstants extends com.zalnoren.mbs.services.remote.RemoteServiceConstants {

	public static final String CONFIG_JSON_RPC = "json-rpc";

	public static final String MARSHALLING_PID = "remote.json.marshalling.pid";

	public static final String REMOTE_SESSION_ARGUMENTS_ENABLED = "remote.session.arguments.enabled";

	public static final String CONFIG_EXPORTED_METHODS = "remote.exported.methods";
	/**
	 * Shares the remote.exported.methods prefix with the key above.
	 */
	public static final String CONFIG_EXPORTED_METHODS_IGNOREPS = "remote.exported.methods.ignorePlatformState";

	public static final String CONFIG_SECURE_ROLE = "service.secure.rolefilter";

	public static final String CONFIG_SECURE_IP = "service.secure.ipfilter";

	public static final String CONFIG_SECURE_HTTPS = "service.secure.https";

	public static final String CONFIG_SECURE_CUSTOM = "service.secure.custom";

	public static final String ATTR_CONFIG_SERVICE = "remote.config.service";

	public static final String ATTR_CONFIG_GLOBAL = "remote.config.global";
}
