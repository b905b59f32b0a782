package com.zalnoren.mbs.services.remote.secure;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service that authenticates requests made to remote services.
 */
public interface RemoteAuthenticator {

	/**
	 * Authenticates the current request.
	 * @param request
	 * @param response
	 * @param username
	 * @param password
	 * @return true if the authentication was successful.
	 * @throws IOException
	 */
	boolean handleSecurity(HttpServletRequest request, HttpServletResponse response, String username, String password)
		throws IOException;

}
