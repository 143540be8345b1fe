/*
 * Calls the plug-in's controller through MockMvc in the HostExample context; paths carry no
 * /plugin prefix because MockMvc reaches the DispatcherServlet directly. It checks that the SSO
 * login hands the code back to the platform and that the failure page renders.
 */
package com.valdador.lm.authenticator.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.setup.MockMvcBuilders.webAppContextSetup;

import com.valdador.pwfl.HostExample;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.context.WebApplicationContext;

@SpringJUnitWebConfig(HostExample.class)
class AuthenticateControllerTest {

	@Test
	void loginHandsCodeToPlatform(WebApplicationContext context) throws Exception {
		// "a+b=" must come out as a%2Bb%3D: the platform decodes the query, and a bare '+' would
		// read back as a space, breaking codes such as those AdfsServer issues.
		webAppContextSetup(context).build().perform(get("/api/authentication/sso/login").param("code", "a+b="))
				.andExpect(redirectedUrl("/api/authentication/sso/login?provider=leroy&code=a%2Bb%3D"));
	}

	@Test
	void failurePageIsRenderedNotLogged(WebApplicationContext context) throws Exception {
		MvcResult result = webAppContextSetup(context).build()
				.perform(get("/api/authentication/sso/authenticationFailed")).andExpect(status().isOk()).andReturn();
		// The request must carry the notlogged decorator attribute, and the page must contain the
		// failure text.
		assertEquals("notlogged", result.getRequest().getAttribute("decorator"));
		assertTrue(result.getResponse().getContentAsString().contains("Sign-in failed."));
	}

}
