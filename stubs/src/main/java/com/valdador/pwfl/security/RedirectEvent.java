// Stand-in for the platform's API: the events after which the platform redirects.
package com.valdador.pwfl.security;

public enum RedirectEvent {
	AUTHENTICATION_FAILED, MANUAL_LOGOUT, AUTOMATIC_LOGOUT
}
