package com.melnevo.core.authenticate.github;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepositories;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.core.authenticate.github.dto.InstallationToken;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.core.rest.HttpPaginationUtils;

import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Client that acts as a GitHub app ("machine man"): it authenticates as the app
 * with a JSON web token signed by the app's private key and obtains access
 * tokens for the app's installations, which are cached in the
 * {@link AccessTokenIndex}.
 */
public class GithubMachineManClient {

	/** Media type of the GitHub REST API. */
	private static final String GITHUB_MEDIA_TYPE = "application/vnd.github+json";

	/** Number of items requested per page. */
	private static final int PAGE_SIZE = 100;

	/** Lifetime of the app token; GitHub accepts at most ten minutes. */
	private static final long APP_TOKEN_LIFETIME_MILLIS = 9 * 60 * 1000;

	/** Backdating of the app token against clock drift. */
	private static final long CLOCK_DRIFT_MILLIS = 60 * 1000;

	/** The app. */
	private final GitHubApplicationDescription applicationDescription;

	/** Cache of the installation tokens. */
	private final AccessTokenIndex accessTokenIndex;

	/** Constructor. */
	public GithubMachineManClient(GitHubApplicationDescription applicationDescription,
			AccessTokenIndex accessTokenIndex) {
		this.applicationDescription = applicationDescription;
		this.accessTokenIndex = accessTokenIndex;
	}

	/**
	 * Returns an access token for the installation with the given ID, a cached
	 * one if it is still valid.
	 */
	public String getInstallationToken(long installationId) throws ServiceCallException, StorageException {
		// The key includes API URL and app ID as well as the installation, so a token is never
		// reused for another server or app.
		String cacheKey = "github:" + applicationDescription.getApiUrl() + ":" + applicationDescription.appId + ":"
				+ installationId;
		// A token the index still reports as valid skips the request entirely.
		Optional<String> cachedToken = accessTokenIndex.getValidToken(cacheKey);
		if (cachedToken.isPresent()) {
			return cachedToken.get();
		}

		HttpPost request = new HttpPost(
				applicationDescription.getApiUrl() + "/app/installations/" + installationId + "/access_tokens");
		// Creating an installation token requires the app token, and a success is answered with
		// 201.
		InstallationToken token = executeAndParseRequest(request, 201, InstallationToken.class, createAppToken(),
				GITHUB_MEDIA_TYPE);
		// Stored with the expiry GitHub returned, so later calls reuse it until then.
		accessTokenIndex.putToken(cacheKey, token.getToken(), token.getExpiresAtMillis());
		return token.getToken();
	}

	/** Returns all installations of the app. */
	public List<Installation> getAllInstallations() throws ServiceCallException {
		// One app token serves all pages and lasts nine minutes from here.
		String appToken = createAppToken();
		List<Installation> installations = new ArrayList<>();
		String url = applicationDescription.getApiUrl() + "/app/installations?per_page=" + PAGE_SIZE;
		while (url != null) {
			// A one-element array, because the lambda may only capture effectively final
			// variables. The loop ends once the processor stores null as the next link.
			String[] nextUrl = new String[1];
			installations.addAll(Arrays.asList(executeAndParseRequest(new HttpGet(url), 200, Installation[].class,
					appToken, GITHUB_MEDIA_TYPE, response -> nextUrl[0] = HttpPaginationUtils.extractNextLink(response))));
			url = nextUrl[0];
		}
		return installations;
	}

	/** Returns the repositories the installation with the given ID can access. */
	public InstallationRepositories getInstallationRepositories(long installationId)
			throws ServiceCallException, StorageException {
		// Fetched once (or taken from the cache) and used for every page.
		String installationToken = getInstallationToken(installationId);
		List<InstallationRepository> repositories = new ArrayList<>();
		String url = applicationDescription.getApiUrl() + "/installation/repositories?per_page=" + PAGE_SIZE;
		while (url != null) {
			String[] nextUrl = new String[1];
			repositories.addAll(executeAndParseRequest(new HttpGet(url), 200, InstallationRepositories.class,
					installationToken, GITHUB_MEDIA_TYPE,
					response -> nextUrl[0] = HttpPaginationUtils.extractNextLink(response)).getRepositories());
			url = nextUrl[0];
		}
		// All pages are merged into a single result.
		return new InstallationRepositories(repositories);
	}

	/** Creates the token that authenticates as the app itself. */
	private String createAppToken() throws ServiceCallException {
		RSAPrivateKey privateKey;
		try {
			// A bad key is reported as ServiceCallException, like a failed request.
			privateKey = PemUtils.parseRsaPrivateKey(applicationDescription.privateKey);
		} catch (IllegalArgumentException e) {
			throw new ServiceCallException("Invalid private key of the GitHub app: " + e.getMessage(), e);
		}
		// The issue time is backdated by a minute, so a local clock running ahead does not yield a
		// token issued in the future. For example, now = 600000 gives iat = 540000 and exp =
		// 1140000, ten minutes apart.
		long now = System.currentTimeMillis();
		// No public key is given because the token is only signed here, never verified.
		return JWT.create().withIssuer(applicationDescription.appId).withIssuedAt(new Date(now - CLOCK_DRIFT_MILLIS))
				.withExpiresAt(new Date(now + APP_TOKEN_LIFETIME_MILLIS)).sign(Algorithm.RSA256(null, privateKey));
	}

	/**
	 * Executes the given request and parses the JSON answer as the given type.
	 *
	 * @param expectedStatusCode the status code of a successful answer.
	 * @param bearerToken        token sent as "Bearer" authorization; null keeps
	 *                           the authorization of the request.
	 * @param accept             the accepted media type or null.
	 * @throws ServiceCallException if the request fails or is answered with
	 *                              another status code.
	 */
	public static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatusCode, Class<T> expectedType,
			String bearerToken, String accept) throws ServiceCallException {
		return executeAndParseRequest(request, expectedStatusCode, expectedType, bearerToken, accept, null);
	}

	/** Same as {@link #executeAndParseRequest(HttpRequestBase, int, Class, String, String)}, passing the response to the given processor (may be null) before parsing. */
	private static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatusCode, Class<T> expectedType,
			String bearerToken, String accept, IResponseProcessor responseProcessor) throws ServiceCallException {
		// A null token keeps any Authorization header already set on the request.
		if (bearerToken != null) {
			request.setHeader("Authorization", "Bearer " + bearerToken);
		}
		if (accept != null) {
			request.setHeader("Accept", accept);
		}
		// A new client is made per call and closed on return, so the body must be read inside this
		// block.
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder().build()) {
			HttpResponse response = client.execute(request);
			// The body is read before the status check so that the error carries the server's
			// answer.
			String body = "";
			if (response.getEntity() != null) {
				body = EntityUtils.toString(response.getEntity());
			}
			int statusCode = response.getStatusLine().getStatusCode();
			// Any other code counts as failure, including other 2xx codes.
			if (statusCode != expectedStatusCode) {
				throw new ServiceCallException("Request " + request.getRequestLine() + " failed: "
						+ response.getStatusLine() + "\n" + body, statusCode, body);
			}
			// The processor sees only successful responses, so an error answer never yields a next
			// page.
			if (responseProcessor != null) {
				responseProcessor.process(response);
			}
			return JsonUtils.deserializeFromJson(body, expectedType);
		} catch (IOException e) {
			// Transport failures and parse failures both end up as ServiceCallException, with the
			// request line in the message.
			throw new ServiceCallException("Request " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (SolmeRioException e) {
			throw new ServiceCallException(
					"Parsing the answer to " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		}
	}

	/** Processes a response before its body is parsed. */
	@FunctionalInterface
	private interface IResponseProcessor {

		/** Processes the response. */
		void process(HttpResponse response);
	}
}
