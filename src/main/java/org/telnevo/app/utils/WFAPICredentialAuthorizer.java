/*
 * Turns a client id and secret into an APICredential with access and refresh tokens, and handles
 * only deviantart.com; other domains get null. It runs an OAuth2 authorization-code flow. It
 * builds an authorize URL with a random state and shows it through the registered captcha handler
 * until the page redirects to the google redirect URI. It then checks the returned state and
 * exchanges the code at the token endpoint for a JSON reply. Failures in the interactive step, the
 * state check or the fetch throw AuthorizationException, while a reply whose status is not
 * "success" returns null.
 */
package org.telnevo.app.utils;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.telnevo.app.ui.captcha.CaptchaDisplayer;
import org.telnevo.lib.credentials.APICredential;
import org.telnevo.lib.credentials.APICredentialAuthorizer;
import org.telnevo.lib.credentials.AuthorizationException;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.web.captcha.model.MatchMode;
import org.telnevo.lib.linkfetcher.web.captcha.model.CaptchaType;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;
import org.telnevo.lib.linkfetcher.customhandlers.captcha.CaptchaResult;
import org.telnevo.lib.utils.TextUtils;
import org.telnevo.lib.utils.UrlHostUtils;

/**
 * Provide TelneVo specific implementation, like GUI display, custom
 * handlers, etc
 */
public final class WFAPICredentialAuthorizer implements APICredentialAuthorizer {
	@Override
	public APICredential authorize(String domain, String clientId, String secret) {
		if (domain.equals("deviantart.com"))
			return authorizeDeviantartClientId(clientId, secret);
		return null;
	}
	
	private APICredential authorizeDeviantartClientId(String clientId, String secret) {
		// The same redirect URI is sent in both the authorize and the token request; the regex
		// below detects arrival at it.
		String redirectUri = "https://www.google.com/";
		// A new random value per attempt, compared with the state echoed back in the redirect so
		// the reply belongs to this request.
		String state = UUID.randomUUID().toString();
		StringBuilder urlBuilder = new StringBuilder();

		urlBuilder.append("https://www.deviantart.com/oauth2/authorize?response_type=code").append("&client_id=").append(clientId).append("&scope=browse").append("&redirect_uri=")
				.append(redirectUri).append("&state=").append(state);

		String url = urlBuilder.toString();
		CrawlState crawlState = new CrawlState();
		MatchMode captchaPolicy = MatchMode.INTERACTIVE;
		CaptchaDisplayer displayer = (CaptchaDisplayer) CustomHandlerRegistry.getInstance().getCaptchaHandler();
		String captchaDisplayDescription = "Authorize the client id you have registered so that it can be used in TelneVo App. Note that you may need to click the login button if deviantart is showing you the register page instread. After you login and select \"Authorize\", this window will close automatically. You can click \"Retry\" if an error occurs.";
		String expectedRedirectUrlRegex = "^https?:\\/\\/[^\\/]*google\\.";
		// The user logs in and authorizes in the shown page; the result URL is the redirect that
		// carries code and state.
		CaptchaResult response = displayer.solveCaptcha(crawlState, new WebLink(url), CaptchaType.REDIRECT_URL, expectedRedirectUrlRegex, captchaPolicy, captchaDisplayDescription, "Authorize your client id in TelneVo App");

		if (response == null || !response.isSolved())
			throw new AuthorizationException("Authorization failed because you haven't yet authorized the client id you created.");

		// now check parameters and fetch the access code
		Map<String, String> params = UrlHostUtils.parseQueryParameters(response.getResultUrl());
		// If the redirect has no code, authCode is null and is appended below as the text "null".
		String authCode = params.get("code");
		String receivedState = params.get("state");

		// Comparing from the local state means a missing state parameter fails too, instead of
		// throwing.
		if (!state.equals(receivedState))
			throw new AuthorizationException("The state check failed.");

		// Clearing the builder keeps the authorize URL out of the token request URL.
		urlBuilder.setLength(0);
		urlBuilder.append("https://www.deviantart.com/oauth2/token")
				.append("?client_id=").append(clientId)
				.append("&client_secret=").append(secret)
				.append("&grant_type=authorization_code")
				.append("&code=").append(authCode)
				.append("&redirect_uri=").append(redirectUri);

		String tokenRequestUrl = urlBuilder.toString();
		String accessResponseJson;
		try {
			accessResponseJson = UrlHostUtils.fetchContent(tokenRequestUrl, null);
		} catch (IOException | InterruptedException e) {
			// Network failures and interruption both surface to the caller as
			// AuthorizationException.
			throw new AuthorizationException(e);
		}

		AuthAccessResponse accessResponse = TextUtils.fromJson(accessResponseJson, AuthAccessResponse.class);
		// The constant goes first, so a reply without a status field takes the null branch instead
		// of throwing.
		if ("success".equals(accessResponse.getStatus())) {
			// finally now we get everything we need
			APICredential authedCredentials = new APICredential();
			authedCredentials.setClientId(clientId);
			authedCredentials.setSecret(secret);
			authedCredentials.setAccessToken(accessResponse.getAccess_token());
			authedCredentials.setRefreshToken(accessResponse.getRefresh_token());
			return authedCredentials;
		} else { // failed
			return null;
		}
	}

	/**
	 * Filled from the token reply JSON; the authorizer reads only status, access_token and
	 * refresh_token.
	 */
	@ConfigBean
	public static class AuthAccessResponse {
		private int expires_in;
		private String status;
		private String access_token;
		private String token_type;
		private String refresh_token;
		private String scope;

		public int getExpires_in() {
			return expires_in;
		}

		public void setExpires_in(int expires_in) {
			this.expires_in = expires_in;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getAccess_token() {
			return access_token;
		}

		public void setAccess_token(String access_token) {
			this.access_token = access_token;
		}

		public String getToken_type() {
			return token_type;
		}

		public void setToken_type(String token_type) {
			this.token_type = token_type;
		}

		public String getRefresh_token() {
			return refresh_token;
		}

		public void setRefresh_token(String refresh_token) {
			this.refresh_token = refresh_token;
		}

		public String getScope() {
			return scope;
		}

		public void setScope(String scope) {
			this.scope = scope;
		}
	}
}
