package com.valdador.lm.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.HostExample;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.RedirectEvent;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;

@SpringJUnitWebConfig(HostExample.class)
class LMAuthenticatorTest {

	private static final String AUTHORIZE = "https://localhost:8443/adfs/oauth2/authorize?response_type=code"
			+ "&client_id=lm-authenticator&resource=sodApp&redirect_uri="
			+ "http://localhost:8080/plugin/com.valdador.plugin-lm-authenticator/api/authentication/sso/login";

	@Autowired
	@Qualifier("leroy")
	private Authenticator authenticator;

	@Test
	void buttonLinksToAuthorizeUrl() {
		AuthenticationButton button = authenticator.authenticationButtonDefinition();
		assertEquals("Sign in with Northwind Home", button.getName());
		assertEquals(AUTHORIZE, button.getUrl());
		assertEquals(Map.of("color", "white", "background", "linear-gradient(#007dc1,#0073b2)", "border-color",
				"#004b75"), button.getStyles());
	}

	@Test
	void missingParameterIsNamed() {
		String clientId = System.clearProperty("clientId");
		try {
			Exception e = assertThrows(IllegalArgumentException.class, authenticator::authenticationButtonDefinition);
			assertEquals("Parameter clientId must be specified in system parameters.", e.getMessage());
		} finally {
			System.setProperty("clientId", clientId);
		}
	}

	@Test
	void redirections() {
		assertEquals(Map.of(RedirectEvent.AUTHENTICATION_FAILED,
				"/plugin/com.valdador.plugin-lm-authenticator/api/authentication/sso/authenticationFailed",
				RedirectEvent.MANUAL_LOGOUT, "/LoginManual.do", RedirectEvent.AUTOMATIC_LOGOUT, AUTHORIZE),
				authenticator.getRedirections());
	}

}
