// Stand-in for the platform's API: the sign-in button shown on the login page.
package com.valdador.pwfl.security;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AuthenticationButton {

	String name;
	String url;
	Map<String, String> styles;

}
