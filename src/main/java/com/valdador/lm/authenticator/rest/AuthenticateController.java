/*
 * Web endpoints for the sign-on flow: one receives the provider's callback and forwards its code
 * to the platform's SSO login with provider=leroy, the other renders the failure page.
 */
package com.valdador.lm.authenticator.rest;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/authentication/sso")
public class AuthenticateController {

  @RequestMapping("/login")
  @ResponseBody
  public void login(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws IOException {
        String code = request.getParameter("code");
        // String.valueOf turns a missing code into the text "null", which is then encoded and
        // forwarded like any other value.
        response.sendRedirect(request.getContextPath() + "/api/authentication/sso/login?provider=leroy&code="+ URLEncoder.encode(String.valueOf(code), "UTF-8"));
  }
  
  /**
   * Target of LMAuthenticator's AUTHENTICATION_FAILED redirect; it returns the
   * authenticationFailed view name rather than a response body.
   */
  @RequestMapping(value = "/authenticationFailed", method = RequestMethod.GET)
  public String showAuthenticationFailedView(Model model, HttpServletRequest request) {
      request.setAttribute( "decorator", "notlogged" );
      return "authenticationFailed";
  }
  
}
