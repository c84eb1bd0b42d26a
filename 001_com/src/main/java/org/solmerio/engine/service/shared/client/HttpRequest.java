package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * A request to a service of a (remote) server, together with the format its answer is read in.
 * Run it with {@link #with(ServerDetails, HttpRequest)}.
 */
public class HttpRequest<T> {

	/** Status code of an answer without content. */
	private static final int NO_CONTENT = 204;

	/** The HTTP method. */
	private final String method;

	/** The URI to call. */
	private final String uri;

	/** The format the answer is read in. */
	private final IDeserializationFormat<T> format;

	private HttpRequest(String method, String uri, IDeserializationFormat<T> format) {
		this.method = method;
		this.uri = uri;
		this.format = format;
	}

	/** Creates a GET request for the given URI whose answer is read in the given format. */
	public static <T> HttpRequest<T> get(IDeserializationFormat<T> format, String uri) {
		// The format comes first and the URI second.
		return new HttpRequest<>(HttpGet.METHOD_NAME, uri, format);
	}

	/**
	 * Runs the request with the credentials of the given server and returns the answer read in
	 * the request's format. An answer without content yields {@code null}.
	 *
	 * @throws ServiceCallException
	 *             if the call fails or the server answers with an error status.
	 */
	public static <T> T with(ServerDetails serverDetails, HttpRequest<T> request) throws ServiceCallException {
		// Built before the client opens, so the credentials are fixed for the whole call.
		HttpRequestBase httpRequest = request.createHttpRequest(serverDetails);
		// A new client is made for each call; the response is closed before the client.
		try (CloseableHttpClient client = HttpClients.createSystem();
				CloseableHttpResponse response = client.execute(httpRequest)) {
			int statusCode = response.getStatusLine().getStatusCode();
			// The body is read before the status check so that an error answer's body ends up in
			// the exception.
			String body = "";
			if (response.getEntity() != null) {
				body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
			// Any status outside 200 to 299 counts as a failure and keeps its status code.
			if (statusCode < 200 || statusCode >= 300) {
				throw new ServiceCallException("Calling " + request.method + " " + request.uri + " failed: "
						+ response.getStatusLine(), statusCode, body);
			}
			// The format never sees an empty body; such answers yield null.
			if (statusCode == NO_CONTENT || body.isEmpty()) {
				return null;
			}
			return request.format.deserialize(body);
		} catch (IOException e) {
			// Transport failures carry no HTTP status, so the exception gets NO_STATUS_CODE.
			throw new ServiceCallException("Calling " + request.method + " " + request.uri + " failed: " + e.getMessage(),
					e);
		}
	}

	/** Creates the HTTP request, authenticated with the server's credentials if given. */
	private HttpRequestBase createHttpRequest(ServerDetails serverDetails) {
		// Only get() creates instances, so the request is always a GET.
		HttpRequestBase httpRequest = new HttpGet(uri);
		httpRequest.setHeader(HttpHeaders.ACCEPT, format.getAcceptedMimeType());
		if (serverDetails.hasCredentials()) {
			// Basic scheme: "user:token" in UTF-8, then Base64; for user "a" and token "b", "a:b"
			// becomes "YTpi".
			String credentials = serverDetails.getUsername() + ":" + serverDetails.getApiToken();
			httpRequest.setHeader(HttpHeaders.AUTHORIZATION,
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return httpRequest;
	}
}
