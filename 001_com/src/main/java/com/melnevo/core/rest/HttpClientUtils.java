package com.melnevo.core.rest;

import com.melnevo.core.rest.cookie.CookiesHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.function.Function;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/** Utility methods for calls with the Apache HTTP client. */
public class HttpClientUtils {

	/** Timeout used by {@link #createHttpClientBuilder()}: one minute. */
	public static final int DEFAULT_TIMEOUT_MILLIS = 60_000;

	/**
	 * Returns a client builder that uses the system properties (e.g. proxy
	 * settings) and the {@link #DEFAULT_TIMEOUT_MILLIS}.
	 */
	public static HttpClientBuilder createHttpClientBuilder() {
		return createHttpClientBuilder(DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * Returns a client builder that uses the system properties (e.g. proxy
	 * settings) and the given timeout for connecting, waiting for a pooled
	 * connection and reading.
	 */
	public static HttpClientBuilder createHttpClientBuilder(long timeoutMillis) {
		// Clamps to the int range that RequestConfig takes, e.g. 3_000_000_000L becomes
		// Integer.MAX_VALUE. Negative values become 0, which HttpClient treats as no timeout.
		int timeout = (int) Math.min(Integer.MAX_VALUE, Math.max(0, timeoutMillis));
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout).setSocketTimeout(timeout).build();
		// useSystemProperties makes the client read the standard JVM properties such as proxy and
		// SSL settings.
		return HttpClients.custom().useSystemProperties().setDefaultRequestConfig(requestConfig);
	}

	/** Executes a GET request for the given URI. */
	public static CloseableHttpResponse executeGet(CloseableHttpClient client, URI uri, HttpClientContext context)
			throws IOException {
		return client.execute(new HttpGet(uri), context);
	}

	/** Executes a POST request with the given plain text body. */
	public static CloseableHttpResponse executePost(CloseableHttpClient client, URI uri, HttpClientContext context,
			String body) throws IOException {
		return executePost(client, uri, context, body, ContentType.TEXT_PLAIN);
	}

	/** Executes a POST request with the given body of the given content type. */
	public static CloseableHttpResponse executePost(CloseableHttpClient client, URI uri, HttpClientContext context,
			String body, ContentType contentType) throws IOException {
		return executeWithBody(client, new HttpPost(uri), context, body, contentType);
	}

	/** Executes a PUT request with the given body of the given content type. */
	public static CloseableHttpResponse executePut(CloseableHttpClient client, URI uri, HttpClientContext context,
			String body, ContentType contentType) throws IOException {
		return executeWithBody(client, new HttpPut(uri), context, body, contentType);
	}

	private static CloseableHttpResponse executeWithBody(CloseableHttpClient client,
			HttpEntityEnclosingRequestBase request, HttpClientContext context, String body, ContentType contentType)
			throws IOException {
		// The body is encoded with the charset of the given content type.
		request.setEntity(new StringEntity(body, contentType));
		return client.execute(request, context);
	}

	/**
	 * Throws the exception made by the given factory if the status line does not
	 * report success (2xx).
	 *
	 * @param serviceName name of the remote service used in the message, e.g.
	 *                    "Jira".
	 */
	public static <X extends Exception> void checkStatusCode(StatusLine statusLine, String serviceName, URI uri,
			Function<String, X> exceptionFactory) throws X {
		int statusCode = statusLine.getStatusCode();
		// Only 200 to 299 count as success. A 3xx that reaches this point is reported like any
		// other error.
		if (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES) {
			return;
		}
		String message = serviceName + " answered request " + uri + " with status " + statusCode;
		if (statusLine.getReasonPhrase() != null) {
			message += " (" + statusLine.getReasonPhrase() + ")";
		}
		// 401 and 403 usually mean wrong credentials or missing rights, so these statuses get a
		// hint about the account.
		if (statusCode == HttpStatus.SC_UNAUTHORIZED || statusCode == HttpStatus.SC_FORBIDDEN) {
			message += ". Please check the credentials and permissions of the configured account.";
		}
		// The factory chooses the exception type, so callers can throw their own checked
		// exception.
		throw exceptionFactory.apply(message);
	}

	/**
	 * Creates a context for calls to the server at the given URL. If a username
	 * is given, basic authentication is sent with the first request (preemptive).
	 * The given cookie strings (may be null) are put into the cookie store of the
	 * context.
	 */
	public static HttpClientContext getContext(String url, String username, String password, List<String> cookies)
			throws URISyntaxException {
		// A malformed URL fails here with URISyntaxException, before any context is built.
		URI uri = new URI(url);
		HttpClientContext context = HttpClientContext.create();
		context.setCookieStore(CookiesHandler.getCookieStore(uri, cookies));
		// Without a username no credentials are set, but the cookies are still used.
		if (username == null) {
			return context;
		}

		// getPort() is -1 if the URL has no explicit port. HttpHost then uses the default port of
		// the scheme, and AuthScope matches any port.
		HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(host.getHostName(), host.getPort()),
				new UsernamePasswordCredentials(username, password));
		context.setCredentialsProvider(credentialsProvider);

		AuthCache authCache = new BasicAuthCache();
		// Caching a basic scheme for the host makes the client send the credentials with the first
		// request, without waiting for a 401 challenge. The cached host must match the request
		// target in scheme, host and port.
		authCache.put(host, new BasicScheme());
		context.setAuthCache(authCache);
		return context;
	}
}
