// Stand-in for the platform's API: the status of an SSO logout; no value is used here.
package com.valdador.pwfl.security;

public enum SSOLogoutStatusCode {
}
