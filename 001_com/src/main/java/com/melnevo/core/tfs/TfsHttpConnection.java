package com.melnevo.core.tfs;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.solmerio.engine.commons.util.JsonUtils;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * HTTP connection to a TFS/Azure DevOps server (collection or project URL)
 * that creates the REST clients. Requests authenticate with basic
 * authentication (for Azure DevOps the password may be a personal access
 * token) and follow the given {@link TimeoutRetryPolicy}.
 */
public class TfsHttpConnection {

	/** API version sent with requests that do not name one. */
	public static final String API_VERSION = "5.0";

	/** API version for resources that are still in preview in {@link #API_VERSION}. */
	public static final String PREVIEW_API_VERSION = API_VERSION + "-preview.1";

	/** Name of the query parameter with the API version. */
	private static final String API_VERSION_PARAMETER = "api-version";

	/** The Retrofit instance the clients are created from. */
	private final Retrofit retrofit;

	/** Constructor. */
	public TfsHttpConnection(String url, String username, String password, TimeoutRetryPolicy retryPolicy) {
		String baseUrl = url;
		// Retrofit requires a base URL ending in "/". Relative paths like "_apis/..." are then
		// resolved below it, so ".../Project/" keeps the project segment.
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		// The header value is computed once and reused for every request. A null part is sent as
		// empty, so a token alone gives the pair ":token".
		String credentials = Credentials.basic(nullToEmpty(username), nullToEmpty(password));
		// Interceptors run in the order they are added. The retry interceptor therefore repeats a
		// request that already carries the credentials and the API version.
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(retryPolicy.getTimeout())
				.readTimeout(retryPolicy.getTimeout()).writeTimeout(retryPolicy.getTimeout())
				.addInterceptor(chain -> chain.proceed(prepareRequest(chain.request(), credentials)))
				.addInterceptor(new RetryInterceptor(retryPolicy)).build();
		retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(client)
				.addConverterFactory(JacksonConverterFactory.create(JsonUtils.getObjectMapper())).build();
	}

	private static String nullToEmpty(String value) {
		if (value == null) {
			return "";
		}
		return value;
	}

	/** Adds the credentials and, if missing, the API version to the request. */
	private static Request prepareRequest(Request request, String credentials) {
		HttpUrl url = request.url();
		// A request that names its own version, such as PREVIEW_API_VERSION, keeps it. All others
		// get API_VERSION.
		if (url.queryParameter(API_VERSION_PARAMETER) == null) {
			url = url.newBuilder().addQueryParameter(API_VERSION_PARAMETER, API_VERSION).build();
		}
		// header replaces any existing Authorization and Accept values instead of adding second
		// ones.
		return request.newBuilder().url(url).header("Authorization", credentials)
				.header("Accept", "application/json").build();
	}

	/** Creates a client for work items. */
	public IWorkItemRestClient createWorkItemRestClient() {
		return retrofit.create(IWorkItemRestClient.class);
	}

	/** Creates a client for Git repositories (the URL must include the project). */
	public IRepositoryRestClient createRepositoryRestClient() {
		return retrofit.create(IRepositoryRestClient.class);
	}

	/** Creates a client for pull requests (the URL must include the project). */
	public IPullRequestRestClient createPullRequestRestClient() {
		return retrofit.create(IPullRequestRestClient.class);
	}

	/** Creates a client for service hook subscriptions (the URL must not include a project). */
	public ISubscriptionRestClient createSubscriptionRestClient() {
		return retrofit.create(ISubscriptionRestClient.class);
	}

	/** Repeats requests that timed out as the policy allows. */
	private static class RetryInterceptor implements Interceptor {

		/** The policy. */
		private final TimeoutRetryPolicy retryPolicy;

		/** Constructor. */
		private RetryInterceptor(TimeoutRetryPolicy retryPolicy) {
			this.retryPolicy = retryPolicy;
		}

		@Override
		public Response intercept(Chain chain) throws IOException {
			int retry = 0;
			while (true) {
				try {
					// Only socket timeouts are retried. Other IO errors and HTTP error responses
					// pass through unchanged.
					return chain.proceed(chain.request());
				} catch (SocketTimeoutException e) {
					retry++;
					// retry counts from 1, so with 3 retries a request is sent at most 4 times.
					if (!retryPolicy.isRetryAllowed(retry)) {
						throw e;
					}
					sleep(retryPolicy.getRetryDelay(retry).toMillis());
				}
			}
		}

		/** Waits before the next attempt. */
		private static void sleep(long millis) throws InterruptedIOException {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see it. The retry loop then
				// ends with an IOException, the type intercept may throw.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting to retry the request");
			}
		}
	}
}
