/*
 * Two-step sign-on contract: exchange an authorization code for an access token, then map that
 * token to a platform login.
 */
package com.valdador.lm.authenticator.service;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONException;

public interface AuthenticateService {
	
	String getTokenUsingCode(String code) throws MalformedURLException, IOException, JSONException;
	
	String getUsernameUsingToken(String token) throws UnsupportedEncodingException;
	
}
