/*
 * Turns an authorization code into a platform login in two steps. getTokenUsingCode POSTs the code
 * as a form to the token endpoint over HTTPS and reads access_token from the JSON reply.
 * getUsernameUsingToken decodes the token's payload into TokenInfo and loads the stored row whose
 * cid equals primarysid. It returns that row's login only when distinguished name and org unit
 * both match the token, ignoring case. Both methods return null instead of throwing when the
 * endpoint refuses, the user is missing or the data differ.
 */
package com.valdador.lm.authenticator.service;

import com.google.gson.Gson;
import com.valdador.lm.authenticator.LMAuthenticator;
import com.valdador.lm.authenticator.persistence.UserAuthenticationData;
import com.valdador.lm.authenticator.persistence.UserAuthenticationDataDao;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import lombok.Data;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthenticateServiceImpl implements AuthenticateService {

	private static final Logger log = LoggerFactory.getLogger(AuthenticateServiceImpl.class);

	@Autowired
	private UserAuthenticationDataDao userAuthenticationDataDao;

	@Override
	public String getTokenUsingCode(String code) throws MalformedURLException, IOException, JSONException {
		String clientId = SystemProperties.getString(LMAuthenticator.CLIENT_ID);
		String redirectUri = SystemProperties.getString(LMAuthenticator.PWFL_URL);
		// Only the code is URL-encoded; redirect_uri comes from the same PWFL.URL sent in the
		// authorize request, as the OAuth code grant requires both to match.
		String urlParams = "grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8") + "&client_id=" + clientId + "&redirect_uri=" +
				redirectUri;
		byte[] postData = urlParams.getBytes(Charsets.UTF_8);
		
		String adfsTokenUri = SystemProperties.getString(LMAuthenticator.TOKEN_URI);
		// The cast requires Token.URL to be an https URL; a plain http URL gives a
		// ClassCastException.
		HttpsURLConnection conn = (HttpsURLConnection) new URL(adfsTokenUri).openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("charset", "UTF-8");
		// Length is taken from the encoded bytes, not the character count.
		conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
		DataOutputStream os = new DataOutputStream(conn.getOutputStream());
		os.write(postData);
		os.flush();
		os.close();
		conn.connect();
		int responseCode = conn.getResponseCode();
		log.debug("ResponseCode: " + responseCode);
		// Any status below 400, including redirects, is read as a JSON body; 4xx and 5xx are
		// logged and give null.
		if (responseCode < 400) {
			try (InputStream is = conn.getInputStream()) {
				// getString throws JSONException when access_token is absent, which the caller
				// catches.
				return getTokenFromInputStream(is, "access_token");
			}
		}
		log.error("Could not authenticate with LM. Post response code: " + responseCode);
		return null;
	}

	
	@Override
	public String getUsernameUsingToken(String token) throws UnsupportedEncodingException {
		TokenInfo tokenInfo = this.getTokenInfo(token);
		log.debug(tokenInfo.toString());
		// primarysid from the token serves as the cid lookup key.
		String cId = tokenInfo.getPrimarysid();
		UserAuthenticationData userAuth = userAuthenticationDataDao.getUserAuthenticationData(cId);
		if(userAuth != null) {
			log.debug("User with cid " + cId + " exists. Checking data for authorization");
			// compareToIgnoreCase throws NullPointerException if the token lacks distinguishedName
			// or jorg; LMAuthenticator turns that into a failed login.
			if(userAuth.getDistinguishedName().compareToIgnoreCase(tokenInfo.getDistinguishedName()) == 0
				&& userAuth.getOrgUnit().compareToIgnoreCase(tokenInfo.getJorg()) == 0)
				return userAuth.getLogin();
			log.debug("Invalid credentials. The user will not be logged into the PlusWorkflow system");
		}
		else
			log.debug("User with cid " + cId + " not exists. Cannot be authorized");
		return null;
	}

	// Decodes the payload (second segment) of the JWT access token
	private TokenInfo getTokenInfo(String token) throws UnsupportedEncodingException {
		// A token without a dot makes segments[1] throw ArrayIndexOutOfBoundsException.
		String[] segments = token.split("\\.");
		byte[] data = Base64.decodeBase64(segments[1]);
		String text = new String(data, "UTF-8");
		return new Gson().fromJson(text, TokenInfo.class);
	}
	
	private String getTokenFromInputStream(InputStream is, String tokenFieldName) throws IOException, JSONException {
		String stringWithToken = IOUtils.toString(is, "UTF-8");
		JSONObject jsonObject = new JSONObject(stringWithToken);
		return jsonObject.getString(tokenFieldName);
	}
	
	/**
	 * Lombok generates accessors, and Gson fills fields by matching JSON keys to field names; the
	 * custom toString logs only the three fields used for matching.
	 */
	@Data
    public class TokenInfo {
		
        private String primarysid;
        private String distinguishedName;
        private String department;
        private String title;
        private String jorg;

        @Override
        public String toString() {
            return "TokenInfo [primarysid=" + primarysid + ", distinguishedName=" + distinguishedName + ", jorg=" + jorg
                    + "]";
        }
 
    }

}
