package com.zalnoren.mbs.services.remote.json;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * The RemoteService allows accessing Java objects through JSON-RPC protocol.
 */
public interface RemoteService {

	/**
	 * Handles JSON-RPC request.
	 * 
	 * @param methodName The called method name
	 * @param params The method parameters
	 * @param request Extra HTTP request data if available or null
	 * @return The JSON-RPC result object
	 * @throws Exception 
	 */
	public Object handleRequest(String methodName, final JSONArray params, final HttpServletRequest request) throws Exception;
}
