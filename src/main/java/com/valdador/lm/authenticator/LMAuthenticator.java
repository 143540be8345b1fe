/*
 * Plugs an authorization-code single sign-on into the platform's Authenticator contract. The login
 * button sends the browser to the configured authorize URL. The provider's callback code comes
 * back into authenticate, which asks AuthenticateService for a token and then a username. All
 * settings are SystemProperties keys held as constants here, and the public ones are reused by the
 * service. The logout handshake methods return empty strings or false, or do nothing. Redirections
 * send failed logins to the plugin's failure page and automatic logout back to the authorize URL.
 */
package com.valdador.lm.authenticator;

import com.valdador.lm.authenticator.service.AuthenticateService;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.security.SSOLogoutStatusCode;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * The bean name is the same value AuthenticateController passes as provider in its redirect.
 */
@Component("leroy")
public class LMAuthenticator implements Authenticator {

	private static final Logger log = LoggerFactory.getLogger(LMAuthenticator.class);

	private static final String LM_NAME = "Northwind Home";

	/**
	 * Keys looked up in SystemProperties; the public ones are also read by AuthenticateServiceImpl
	 * when exchanging the code.
	 */
	public static final String CLIENT_ID = "clientId";
	public static final String PWFL_URL = "PWFL.URL";
	private static final String AUTHORIZE_URI = "Authorize.URL";
	public static final String TOKEN_URI = "Token.URL";

	private static final String LOGOUT_REDIRECT_URL = "/LoginManual.do";
	/**
	 * Resolves to AuthenticateController's GET /authenticationFailed handler under the plugin's
	 * path prefix.
	 */
	private static final String AUTHENTICATION_FAILED_REDIRECT_URL = "/plugin/com.valdador.plugin-lm-authenticator/api/authentication/sso/authenticationFailed";

	private static final Translator translator = Translators.get(LMAuthenticator.class);

	@Autowired
	private AuthenticateService authenticateService;

	@Override
	public String getName() {
		return LM_NAME;
	}

	/**
	 * Succeeds only when code, token and username are all non-blank; every other outcome,
	 * including any exception, yields AuthenticationResult(false, null).
	 */
	@Override
	public AuthenticationResult authenticate(HttpServletRequest request) {
		String username = null;
		try{
			String code = request.getParameter("code");
			// Null, empty or whitespace-only code all take this branch.
			if(!StringUtils.isNotBlank(code)) {
				log.debug("Empty [code] parameter in AD FS response");
			} else {
				String token = authenticateService.getTokenUsingCode(code);
				if(!StringUtils.isNotBlank(token)) {
					log.debug("Empty [access_token] parameter in AD FS response");
				}
				else {
					username = authenticateService.getUsernameUsingToken(token);
					if(StringUtils.isNotBlank(username))
						return new AuthenticationResult(true, username);
				}
			}
			
		}catch(Exception e){
			log.error("Could not authenticate with AD FS.");
			log.error(e.getMessage(), e);
		}
		return new AuthenticationResult(false, null);
	}

	@Override
	public AuthenticationButton authenticationButtonDefinition() {
		// Throws IllegalArgumentException from the asserts when any of the three properties is
		// missing, so the button cannot be built without them.
		String redirectPage = getButtonRedirectUrl();
		// The provider name is passed as the message argument for the translated label.
		String buttonName = translator.getMessage("lm.authenticator.buttonName", LM_NAME);
		return AuthenticationButton.builder()
				.name(buttonName)
				.url(redirectPage)
				.styles(buttonStyles())
				.build();
	}

	@Override
	public String getLogoutRequest(HttpServletRequest request) {
		return "";
	}

	@Override
	public boolean validLogoutRequest(HttpServletRequest request, HttpServletResponse response, String logoutRequest,
			String sessionUsername) throws Exception {
		return false;
	}

	@Override
	public String getLogoutResponse(HttpServletRequest request) {
		return "";
	}

	@Override
	public boolean validLogoutResponse(HttpServletRequest request, HttpServletResponse response, String logoutResponse)
			throws Exception {
		return false;
	}

	@Override
	public void sendLogoutResponse(HttpServletRequest request, HttpServletResponse response, String logoutRequest,
			SSOLogoutStatusCode statusCode) throws Exception {
	}

	private String getButtonRedirectUrl() {
		String authorizeUri = SystemProperties.getString(AUTHORIZE_URI);
		Assert.hasText(authorizeUri, "Parameter " + AUTHORIZE_URI + " must be specified in system parameters.");
		String clientId = SystemProperties.getString(CLIENT_ID);
		Assert.hasText(clientId, "Parameter " + CLIENT_ID + " must be specified in system parameters.");
		String redirectUri = SystemProperties.getString(PWFL_URL);
		Assert.hasText(redirectUri, "Parameter " + PWFL_URL + " must be specified in system parameters.");
		return authorizeUri + "?response_type=code&client_id=" + clientId + "&resource=sodApp&redirect_uri="
				+ redirectUri;
	}

	/**
	 * A new map is built on each call, so callers may change it without affecting later buttons.
	 */
	private Map<String, String> buttonStyles() {
		Map<String, String> styles = new HashMap<>();
		styles.put("color", "white");
		styles.put("background", "linear-gradient(#007dc1,#0073b2)");
		styles.put("border-color", "#004b75");
		return styles;
	}
	
	@Override
	public Map<RedirectEvent, String> getRedirections() {
		Map<RedirectEvent, String> redirections = new HashMap<RedirectEvent, String>();
		redirections.put(RedirectEvent.AUTHENTICATION_FAILED, AUTHENTICATION_FAILED_REDIRECT_URL);
		redirections.put(RedirectEvent.MANUAL_LOGOUT, LOGOUT_REDIRECT_URL);
		// Reuses the login URL, so after automatic logout the browser goes straight back to the
		// provider; this also throws when the properties are missing.
		redirections.put(RedirectEvent.AUTOMATIC_LOGOUT, getButtonRedirectUrl());
		return redirections;
	}
	
}
