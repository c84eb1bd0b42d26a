package org.solmerio.engine.service.shared.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Builds the URIs of the services of a (remote) server. The nested class {@link Legacy} builds
 * the URIs of the older service layout that servers of former versions answer.
 */
public class ServiceClientUris {

	/** Path prefix of the current service API. */
	private static final String API_PREFIX = "api/";

	/** Path prefix of project services in the legacy layout. */
	private static final String LEGACY_PROJECT_PREFIX = "p/";

	/** Name of the query parameter giving the commit a service should answer for. */
	public static final String COMMIT_PARAMETER = "t";

	/** Returns the URI of a global (not project-specific) service with the given options. */
	@SafeVarargs
	public static String getGlobal(String serviceName, ServerDetails serverDetails,
			Pair<String, String>... options) {
		return buildUri(serverDetails.getUrl() + API_PREFIX + serviceName, options);
	}

	/** Returns the option that makes a service answer for the given commit. */
	public static Pair<String, String> createCommitDescriptorOption(CommitDescriptor commitDescriptor) {
		// The option uses the "t" parameter with the commit in the form services expect.
		return Pair.createPair(COMMIT_PARAMETER, commitDescriptor.toServiceCallFormat());
	}

	/** Appends the given options as URL-encoded query parameters to the base URI. */
	@SafeVarargs
	private static String buildUri(String baseUri, Pair<String, String>... options) {
		StringBuilder uri = new StringBuilder(baseUri);
		// The first option gets '?' and each later one gets '&'; with no options the base URI is
		// returned unchanged.
		String separator = "?";
		for (Pair<String, String> option : options) {
			// Both key and value are encoded, so '&', '=' and spaces inside them cannot split
			// parameters.
			uri.append(separator).append(encode(option.getFirst())).append("=").append(encode(option.getSecond()));
			separator = "&";
		}
		return uri.toString();
	}

	/** URL-encodes the given part of a URI. */
	private static String encode(String part) {
		return URLEncoder.encode(part, StandardCharsets.UTF_8);
	}

	/** Encodes a path (e.g. a uniform path), keeping its slashes. */
	private static String encodePath(String path) {
		// URLEncoder is meant for forms: "src/a b.java" becomes "src%2Fa+b.java" and is turned
		// back into "src/a%20b.java". A literal '+' is encoded as "%2B" and is left alone.
		return encode(path).replace("%2F", "/").replace("+", "%20");
	}

	/** URIs of the legacy service layout. */
	public static class Legacy {

		/** Returns the URI of a global legacy service with the given options. */
		@SafeVarargs
		public static String getGlobal(String serviceName, ServerDetails serverDetails,
				Pair<String, String>... options) {
			// The legacy layout has no "api/" prefix.
			return buildUri(serverDetails.getUrl() + serviceName, options);
		}

		/** Returns the URI of a legacy service of the given project. */
		@SafeVarargs
		public static String getProject(String serviceName, ServerDetails serverDetails, String project,
				Pair<String, String>... options) {
			// The project name is URL-encoded; the service name is not.
			return buildUri(projectServiceUri(serviceName, serverDetails, project), options);
		}

		/** Returns the URI of a legacy service of the given project for the given uniform path. */
		@SafeVarargs
		public static String getProject(String serviceName, ServerDetails serverDetails, String project,
				String uniformPath, Pair<String, String>... options) {
			String uri = projectServiceUri(serviceName, serverDetails, project);
			// Exactly one slash separates the service URI from the path.
			if (!uri.endsWith("/")) {
				uri += "/";
			}
			return buildUri(uri + encodePath(uniformPath), options);
		}

		/** Returns the URI of a project's service without options. */
		private static String projectServiceUri(String serviceName, ServerDetails serverDetails, String project) {
			// For project "my proj" and service "x", this yields base + "p/my+proj/x".
			return serverDetails.getUrl() + LEGACY_PROJECT_PREFIX + encode(project) + "/" + serviceName;
		}
	}
}
