// Stand-in for the platform's API: a sign-in provider, the members that LMAuthenticator overrides.
package com.valdador.pwfl.security;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Authenticator {

	String getName();

	AuthenticationResult authenticate(HttpServletRequest request);

	AuthenticationButton authenticationButtonDefinition();

	String getLogoutRequest(HttpServletRequest request);

	boolean validLogoutRequest(HttpServletRequest request, HttpServletResponse response, String logoutRequest,
			String sessionUsername) throws Exception;

	String getLogoutResponse(HttpServletRequest request);

	boolean validLogoutResponse(HttpServletRequest request, HttpServletResponse response, String logoutResponse)
			throws Exception;

	void sendLogoutResponse(HttpServletRequest request, HttpServletResponse response, String logoutRequest,
			SSOLogoutStatusCode statusCode) throws Exception;

	Map<RedirectEvent, String> getRedirections();

}
