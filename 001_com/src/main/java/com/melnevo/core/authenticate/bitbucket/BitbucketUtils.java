package com.melnevo.core.authenticate.bitbucket;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories.InstallationRepository;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Utility methods for Bitbucket (Cloud and Server). */
public class BitbucketUtils {

	/** System property with the key of the Bitbucket Cloud app (as in its app descriptor). */
	public static final String APP_KEY_PROPERTY = "com.melnevo.bitbucket.app-key";

	/** Key of the Bitbucket Cloud app if the system property is not set. */
	private static final String DEFAULT_APP_KEY = "melnevo";

	/**
	 * System property with the URL of another Bitbucket Cloud site (e.g. a stand-in on this machine),
	 * whose REST API is at "&lt;URL&gt;/2.0/".
	 */
	public static final String URL_PROPERTY = "com.melnevo.bitbucket.url";

	/** Host of Bitbucket Cloud. */
	private static final String BITBUCKET_URL = "https://bitbucket.org";

	/** Base URL of the REST API of Bitbucket Cloud. */
	private static final String API_URL = "https://api.bitbucket.org/2.0/";

	/** Path of the endpoint issuing access tokens. */
	private static final String ACCESS_TOKEN_PATH = "/site/oauth2/access_token";

	/** Grant type exchanging an app's JSON web token for an access token. */
	private static final String JWT_GRANT_TYPE = "urn:bitbucket:oauth2:jwt";

	/** Lifetime of the JSON web token sent to obtain an access token. */
	private static final long JWT_LIFETIME_MILLIS = 3 * 60 * 1000;

	/** Key of the commit statuses, so that a new status replaces the old one. */
	private static final String COMMIT_STATUS_KEY = "MELNEVO";

	/** Name of the commit statuses. */
	private static final String COMMIT_STATUS_NAME = "Melnevo";

	/**
	 * Returns an access token for the Bitbucket Cloud app installation with the
	 * given client key, a cached one if it is still valid.
	 *
	 * @param installationUsername the team or user the app is installed on.
	 * @param sharedSecret         the secret shared with the installation, used to
	 *                             sign the token request.
	 */
	public static String getInstallationToken(AccessTokenIndex accessTokenIndex, String installationUsername,
			String clientKey, String sharedSecret) throws StorageException, ServiceCallException {
		// The key combines user name and client key, so installations that differ in either never
		// share a token. An example is "bitbucket:team:abc".
		String cacheKey = "bitbucket:" + installationUsername + ":" + clientKey;
		// A cached token is returned without any network call. Its validity is judged against the
		// expiry stored below.
		Optional<String> cachedToken = accessTokenIndex.getValidToken(cacheKey);
		if (cachedToken.isPresent()) {
			return cachedToken.get();
		}

		// Tokens come from the site host, not the API host. URL_PROPERTY replaces the base of
		// both.
		HttpPost request = new HttpPost(System.getProperty(URL_PROPERTY, BITBUCKET_URL) + ACCESS_TOKEN_PATH);
		// The JWT's query string hash covers POST on exactly this path with an empty query, so the
		// URL must keep no query parameters.
		request.setHeader("Authorization", "JWT " + createJwt(clientKey, sharedSecret, "POST", ACCESS_TOKEN_PATH));
		// grant_type goes into the form body, which leaves the URL's query string empty as the
		// hash requires.
		request.setEntity(new UrlEncodedFormEntity(
				Collections.singletonList(new BasicNameValuePair("grant_type", JWT_GRANT_TYPE)), StandardCharsets.UTF_8));
		// The time is taken before the request, so the stored expiry falls slightly before the
		// real one. For expires_in 3600, the expiry is t + 3,600,000 ms, computed in long
		// arithmetic.
		long requestTime = System.currentTimeMillis();
		AccessTokenResponse response = GithubMachineManClient.executeAndParseRequest(request, 200,
				AccessTokenResponse.class, null, ContentType.APPLICATION_JSON.getMimeType());
		accessTokenIndex.putToken(cacheKey, response.accessToken, requestTime + response.expiresInSeconds * 1000);
		return response.accessToken;
	}

	/** Returns the base URL of the REST API of Bitbucket Cloud (with trailing slash). */
	public static String getApiUrl() {
		// A property value ending in "/" would give "//2.0/", so it is expected without a trailing
		// slash.
		String url = System.getProperty(URL_PROPERTY);
		return url == null ? API_URL : url + "/2.0/";
	}

	/**
	 * Creates the JSON web token authenticating the app for the installation with
	 * the given client key for a request without query parameters.
	 */
	private static String createJwt(String clientKey, String sharedSecret, String method, String path) {
		// Issue and expiry times share one "now", so the token lives exactly 180,000 ms.
		long now = System.currentTimeMillis();
		// SHA-256 hex of "METHOD&path&", with an empty query after the last "&", e.g.
		// "POST&/site/oauth2/access_token&".
		String queryStringHash = DigestUtils.sha256Hex(method.toUpperCase() + "&" + path + "&");
		// The issuer is the app key, the subject is the client key, and the signature is
		// HMAC-SHA256 with the installation's shared secret.
		return JWT.create().withIssuer(System.getProperty(APP_KEY_PROPERTY, DEFAULT_APP_KEY)).withSubject(clientKey)
				.withIssuedAt(new Date(now)).withExpiresAt(new Date(now + JWT_LIFETIME_MILLIS))
				.withClaim("qsh", queryStringHash).sign(Algorithm.HMAC256(sharedSecret));
	}

	/**
	 * Returns the HTTP(S) clone URL of the given repository.
	 *
	 * @throws ServiceCallException if the server reported no such URL.
	 */
	public static String getCloneUrlFromResponse(InstallationRepository repository) throws ServiceCallException {
		// A repository without an HTTP(S) clone link becomes an exception naming the repository.
		return repository.getCloneUrl().orElseThrow(() -> new ServiceCallException(
				"Bitbucket reported no HTTP clone URL for repository " + repository.getName()));
	}

	/**
	 * Creates the build status reporting the given number of new findings, linking
	 * to the given URL.
	 */
	public static CommitStatus buildCommitStatus(int numberOfAddedFindings, String targetUrl) {
		// Only zero gives SUCCESSFUL; any other count gives FAILED. The fixed key means each new
		// status replaces the previous one.
		if (numberOfAddedFindings == 0) {
			return new CommitStatus(CommitStatus.STATE_SUCCESSFUL, COMMIT_STATUS_KEY, COMMIT_STATUS_NAME, targetUrl,
					"No new findings");
		}
		String description = numberOfAddedFindings + " new finding";
		// Singular only for exactly one: "1 new finding", but "2 new findings".
		if (numberOfAddedFindings != 1) {
			description += "s";
		}
		return new CommitStatus(CommitStatus.STATE_FAILED, COMMIT_STATUS_KEY, COMMIT_STATUS_NAME, targetUrl,
				description);
	}

	/**
	 * Sends the given object as JSON body with the given POST or PUT request,
	 * whose headers (authorization, content type) must already be set.
	 *
	 * @throws ServiceCallException if the request fails or is not answered with
	 *                              success (2xx).
	 */
	public static void executePutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize)
			throws UnsupportedEncodingException, ServiceCallException {
		// The entity sets the Content-Type to JSON with UTF-8. Authorization must already be on
		// the request.
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(objectToSerialize), ContentType.APPLICATION_JSON));
		execute(request);
	}

	/**
	 * Executes the given DELETE request, whose headers must already be set.
	 *
	 * @throws ServiceCallException if the request fails or is not answered with
	 *                              success (2xx).
	 */
	public static void executeDeleteRequest(HttpDelete request) throws ServiceCallException {
		execute(request);
	}

	/** Executes the request and checks for a successful status. */
	private static void execute(HttpRequestBase request) throws ServiceCallException {
		// A new client is created per request and closed by try-with-resources once the body is
		// read.
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder().build()) {
			HttpResponse response = client.execute(request);
			// The body is read before the status check so that a failure message and exception can
			// include it.
			String body = "";
			if (response.getEntity() != null) {
				body = EntityUtils.toString(response.getEntity());
			}
			int statusCode = response.getStatusLine().getStatusCode();
			// Any 2xx status counts as success, e.g. 201 or 204.
			if (statusCode < 200 || statusCode >= 300) {
				throw new ServiceCallException("Request " + request.getRequestLine() + " failed: "
						+ response.getStatusLine() + "\n" + body, statusCode, body);
			}
		} catch (IOException e) {
			// Transport errors are wrapped with the request line so the failing call can be
			// identified.
			throw new ServiceCallException("Request " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		}
	}

	/** Answer of the access token endpoint. */
	private static class AccessTokenResponse {

		/** The token. */
		@JsonProperty("access_token")
		private String accessToken;

		/** Lifetime of the token in seconds. */
		@JsonProperty("expires_in")
		private long expiresInSeconds;
	}
}
