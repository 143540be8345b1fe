/*
 * Runs the Authenticator bean named leroy inside the HostExample Spring context, with one user row
 * (cid c-1, login ann) inserted before every test and deleted after it. Codes come straight from
 * AdfsServer.issueCode with chosen claims, so each test decides which of cid, distinguished name
 * and org unit match that row. The tests cover sign-in, refusal of mismatched claims and of
 * missing or reused codes, the login button, a missing clientId parameter and the redirect map.
 */
package com.valdador.lm.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import adfs.AdfsServer;

import com.valdador.lm.authenticator.service.AuthenticateService;
import com.valdador.pwfl.HostExample;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.RedirectEvent;

import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;

@SpringJUnitWebConfig(HostExample.class)
class LMAuthenticatorTest {

	/**
	 * Codes are issued for this redirect_uri, and AdfsServer's token endpoint rejects a code
	 * unless the same value comes back with it.
	 */
	private static final String PWFL_URL =
			"http://localhost:8080/plugin/com.valdador.plugin-lm-authenticator/api/authentication/sso/login";
	/**
	 * Expected both as the button URL and as the AUTOMATIC_LOGOUT redirect; redirect_uri is
	 * appended as it stands, not percent-encoded.
	 */
	private static final String AUTHORIZE = "https://localhost:8443/adfs/oauth2/authorize?response_type=code"
			+ "&client_id=lm-authenticator&resource=sodApp&redirect_uri=" + PWFL_URL;
	private static final AuthenticationResult FAILED = new AuthenticationResult(false, null);

	/**
	 * The bean name matches the provider=leroy that AuthenticateControllerTest expects in the
	 * login redirect.
	 */
	@Autowired
	@Qualifier("leroy")
	private Authenticator authenticator;

	@Autowired
	private AuthenticateService authenticateService;

	/**
	 * The AdfsServer bean that HostExample starts on the Token.URL port; issueCode lets the tests
	 * skip its HTML sign-in form.
	 */
	@Autowired
	private AdfsServer adfs;

	/**
	 * The same DataSource the Hibernate session factory is built on, so rows written here are what
	 * the lookup by cid finds.
	 */
	@Autowired
	private DataSource dataSource;

	@BeforeEach
	void addUser() {
		// Values are stored in lower case so that signsInWithAdfsCode can check that mixed-case
		// claims still match.
		new JdbcTemplate(dataSource).update("insert into UserAuthenticationData (id, cid, distinguishedName, orgUnit, login)"
				+ " values (?, ?, ?, ?, ?)", -1L, "c-1", "cn=ann,dc=northwind", "sales", "ann");
	}

	@AfterEach
	void removeUser() {
		// Runs even when a test fails, so the fixed id -1 is free again and the next insert does
		// not hit a duplicate primary key.
		new JdbcTemplate(dataSource).update("delete from UserAuthenticationData where id = ?", -1L);
	}

	private MockHttpServletRequest adfsResponse(String cid, String distinguishedName, String orgUnit) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The claim names are the three AdfsServer keeps from its form; the code is bound to
		// client_id lm-authenticator and PWFL_URL, which the token exchange has to repeat.
		request.setParameter("code", adfs.issueCode("lm-authenticator", PWFL_URL,
				Map.of("primarysid", cid, "distinguishedName", distinguishedName, "jorg", orgUnit)));
		return request;
	}

	@Test
	void signsInWithAdfsCode() {
		// The claims differ from the row only in case (CN=Ann against cn=ann, Sales against
		// sales), so this expects distinguished name and org unit to match without regard to case.
		assertEquals(new AuthenticationResult(true, "ann"),
				authenticator.authenticate(adfsResponse("c-1", "CN=Ann,DC=Northwind", "Sales")));
	}

	@Test
	void refusesOtherClaimsAndEmptyCode() {
		// Each claim is changed on its own, so each of the three must be checked; the last request
		// has no code parameter at all.
		assertEquals(FAILED, authenticator.authenticate(adfsResponse("c-2", "cn=ann,dc=northwind", "sales")));
		assertEquals(FAILED, authenticator.authenticate(adfsResponse("c-1", "cn=bob,dc=northwind", "sales")));
		assertEquals(FAILED, authenticator.authenticate(adfsResponse("c-1", "cn=ann,dc=northwind", "hr")));
		assertEquals(FAILED, authenticator.authenticate(new MockHttpServletRequest()));
	}

	@Test
	void refusesReusedCode() throws Exception {
		MockHttpServletRequest request = adfsResponse("c-1", "cn=ann,dc=northwind", "sales");
		// The first call consumes the code, since AdfsServer removes it on redemption; the second
		// call and the direct token request then get invalid_grant, expected here as FAILED and
		// null.
		assertEquals(new AuthenticationResult(true, "ann"), authenticator.authenticate(request));
		assertEquals(FAILED, authenticator.authenticate(request));
		assertNull(authenticateService.getTokenUsingCode(request.getParameter("code")));
	}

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
		// clearProperty returns the old value so the finally block can restore it; system
		// properties are JVM-wide and shared with the other tests.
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
		// AUTOMATIC_LOGOUT goes back to the authorize URL, so HostExample sends a visitor without
		// a session to sign in again, while MANUAL_LOGOUT lands on the login page that lists the
		// buttons.
		assertEquals(Map.of(RedirectEvent.AUTHENTICATION_FAILED,
				"/plugin/com.valdador.plugin-lm-authenticator/api/authentication/sso/authenticationFailed",
				RedirectEvent.MANUAL_LOGOUT, "/LoginManual.do", RedirectEvent.AUTOMATIC_LOGOUT, AUTHORIZE),
				authenticator.getRedirections());
	}

}
