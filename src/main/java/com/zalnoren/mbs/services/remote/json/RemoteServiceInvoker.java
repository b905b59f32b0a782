package com.zalnoren.mbs.services.remote.json;

import java.util.Dictionary;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * An implementation of this interface can be registered from external services
 * to customize invocations on behalf of the remote session.
 */
public interface RemoteServiceInvoker {

	/**
	 * Variant used when a servlet request is at hand.
	 */
	public Object handleRequest(final RemoteService delegate, 
			final String serviceName,
			final String methodName,
			final JSONArray params, 
			final HttpServletRequest request) throws Exception;
	
	/**
	 * Variant taking session properties instead of a servlet request.
	 */
	public Object handleRequest(final RemoteService delegate,
			final String serviceName,
			final String methodName,
			final JSONArray params,
			final Dictionary sessionProps) throws Exception;
}
