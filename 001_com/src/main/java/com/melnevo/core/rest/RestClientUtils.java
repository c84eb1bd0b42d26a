package com.melnevo.core.rest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.service.shared.client.ServiceCallException;

import retrofit2.Call;
import retrofit2.Response;

/** Utility methods for REST clients built with Retrofit and OkHttp. */
public class RestClientUtils {

	/** Name of the header carrying the credentials. */
	private static final String AUTHORIZATION_HEADER = "Authorization";

	/**
	 * Executes the given call and returns the body of the response.
	 *
	 * @throws ServiceCallException if the call fails or the server answers with
	 *                              an unsuccessful status; the status code and the
	 *                              error body are kept in the exception.
	 */
	public static <T> T execute(Call<T> call) throws ServiceCallException {
		Response<T> response;
		try {
			response = call.execute();
		} catch (IOException | RuntimeException e) {
			throw new ServiceCallException(
					"Request " + describe(call) + " failed: " + e.getMessage(), e);
		}
		if (!response.isSuccessful()) {
			// The status code and the error body are both put into the message and kept in the
			// exception.
			String errorBody = readErrorBody(response);
			throw new ServiceCallException("Request " + describe(call) + " failed with status " + response.code()
					+ " " + response.message() + ": " + errorBody, response.code(), errorBody);
		}
		// Retrofit returns a null body for 204 and 205 responses.
		return response.body();
	}

	/** Returns the method and URL of the call for messages. */
	private static String describe(Call<?> call) {
		return call.request().method() + " " + call.request().url();
	}

	/** Reads the error body of the response, empty if there is none. */
	private static String readErrorBody(Response<?> response) {
		// try-with-resources closes the error body, which releases the connection even when
		// reading fails.
		try (ResponseBody errorBody = response.errorBody()) {
			if (errorBody == null) {
				return "";
			}
			return errorBody.string();
		} catch (IOException e) {
			return "(error body could not be read: " + e.getMessage() + ")";
		}
	}

	/**
	 * Creates an HTTP client that authenticates with the given user (if not null)
	 * in the given mode, sends the given cookies (strings as in a Set-Cookie
	 * header, may be null) to the given URL and applies the interceptors in the
	 * given order.
	 */
	public static OkHttpClient createHttpClientWithCookies(String url, String username, String password,
			List<String> cookies, int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode,
			Interceptor... interceptors) {
		// HttpUrl.get throws IllegalArgumentException for a URL it cannot parse.
		OkHttpClient.Builder builder = new OkHttpClient.Builder().readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
				.cookieJar(new ConfiguredCookieJar(HttpUrl.get(url), cookies));
		if (username != null) {
			// A null password is sent as an empty one.
			String credentials = Credentials.basic(username, password == null ? "" : password);
			if (authenticationMode == ERestClientAuthenticationMode.BASIC_FALLBACK) {
				// In BASIC_FALLBACK mode the credentials go out only after the server answers 401,
				// because OkHttp calls the authenticator only on such a challenge.
				builder.authenticator((route, response) -> {
					// Give up if the credentials were already rejected once.
					if (response.request().header(AUTHORIZATION_HEADER) != null) {
						return null;
					}
					return response.request().newBuilder().header(AUTHORIZATION_HEADER, credentials).build();
				});
			} else {
				// In every other mode the header is set on every request in advance, replacing any
				// Authorization header the caller set.
				builder.addInterceptor(chain -> chain
						.proceed(chain.request().newBuilder().header(AUTHORIZATION_HEADER, credentials).build()));
			}
		}
		// These interceptors are added after the authentication interceptor, so they already see
		// the Authorization header.
		for (Interceptor interceptor : interceptors) {
			builder.addInterceptor(interceptor);
		}
		return builder.build();
	}

	/**
	 * Cookie jar that starts with the configured cookies and keeps the cookies
	 * set by the server.
	 */
	private static class ConfiguredCookieJar implements CookieJar {

		/** The cookies known so far. */
		private final List<Cookie> cookies = new ArrayList<>();

		/** Constructor. */
		private ConfiguredCookieJar(HttpUrl url, List<String> cookieStrings) {
			if (cookieStrings == null) {
				return;
			}
			for (String cookieString : cookieStrings) {
				// Strings that Cookie.parse cannot read are skipped without error. A cookie
				// without a domain is bound to the host of the URL.
				Cookie cookie = Cookie.parse(url, cookieString);
				if (cookie != null) {
					cookies.add(cookie);
				}
			}
		}

		@Override
		public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
			for (Cookie newCookie : newCookies) {
				// A cookie replaces a stored one with the same name, domain and path. A deletion
				// sent by the server arrives with a past expiry and is dropped on the next load.
				cookies.removeIf(cookie -> cookie.name().equals(newCookie.name())
						&& cookie.domain().equals(newCookie.domain()) && cookie.path().equals(newCookie.path()));
				cookies.add(newCookie);
			}
		}

		@Override
		public synchronized List<Cookie> loadForRequest(HttpUrl url) {
			long now = System.currentTimeMillis();
			// Expired cookies are removed before matching, so they are never sent.
			cookies.removeIf(cookie -> cookie.expiresAt() < now);
			List<Cookie> result = new ArrayList<>();
			for (Cookie cookie : cookies) {
				if (cookie.matches(url)) {
					result.add(cookie);
				}
			}
			return result;
		}
	}
}
