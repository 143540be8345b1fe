// Stand-in for the platform's API: the outcome of Authenticator.authenticate.
package com.valdador.pwfl.security;

import lombok.Value;

@Value
public class AuthenticationResult {

	boolean authenticated;
	String username;

}
