package com.melnevo.core.authenticate.github;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Utility methods for GitHub. */
public class GitHubUtils {

	/**
	 * System property with the URL of a GitHub Enterprise server (e.g. a stand-in on this machine)
	 * that {@link #createClient(String, String)} talks to instead of the public GitHub.
	 */
	public static final String URL_PROPERTY = "com.melnevo.github.url";

	/** Suffix of clone URLs. */
	private static final String GIT_SUFFIX = ".git";

	/**
	 * Loads the GitHub app configured for this server.
	 *
	 * @param exceptionFactory creates the exception thrown if no valid app is
	 *                         configured.
	 */
	public static <X extends Exception> GitHubApplicationDescription loadConfiguredApplication(
			ServerOptionIndex serverOptionIndex, Function<String, X> exceptionFactory) throws X, StorageException {
		// Null if the option was never set.
		GitHubApplicationDescription description = ServerOptionRegistry.getInstance().getServerOption(
				GitHubApplicationDescription.OPTION_NAME, GitHubApplicationDescription.class, serverOptionIndex);
		// An empty app ID gets its own message because it means nothing is configured. All other
		// problems come from validate().
		if (description == null || description.appId == null || description.appId.trim().isEmpty()) {
			throw exceptionFactory.apply("No GitHub app is configured. Please ask your Melnevo administrator to "
					+ "configure the GitHub app in the server settings.");
		}
		String error = description.validate();
		if (error != null) {
			throw exceptionFactory.apply("The configured GitHub app is invalid: " + error);
		}
		return description;
	}

	/**
	 * Creates a client for the public GitHub (or the server of {@link #URL_PROPERTY}) that
	 * authenticates with the given user and password (or personal access token).
	 */
	public static GitHubClient createClient(String username, String password) {
		// Without the property, the client targets the public GitHub.
		String serverUrl = System.getProperty(URL_PROPERTY);
		URI server = serverUrl == null ? null : URI.create(serverUrl);
		GitHubClient client = server == null ? new GitHubClient()
				: new GitHubClient(server.getHost(), server.getPort(), server.getScheme());
		client.setCredentials(username, password);
		return client;
	}

	/**
	 * Returns the owner (user or organization) and the name of the repository of
	 * the given repository URL, e.g. "https://github.com/owner/repo.git" gives
	 * ("owner", "repo"). Returns an empty optional if the URL does not name both.
	 */
	public static Optional<Pair<String, String>> getUserAndRepositoryNameFromUrl(String url) {
		if (url == null) {
			return Optional.empty();
		}
		String path;
		try {
			// Only the path counts, so host, query and fragment are ignored.
			path = new URI(url.trim()).getPath();
		} catch (URISyntaxException e) {
			return Optional.empty();
		}
		if (path == null) {
			return Optional.empty();
		}
		List<String> segments = new ArrayList<>();
		for (String segment : path.split("/")) {
			// Skipping empty segments tolerates leading, trailing and doubled slashes.
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		if (segments.size() < 2) {
			return Optional.empty();
		}
		// Only the first two segments are used, so "/owner/repo/tree/main" also gives ("owner",
		// "repo").
		String repository = segments.get(1);
		if (repository.endsWith(GIT_SUFFIX)) {
			repository = repository.substring(0, repository.length() - GIT_SUFFIX.length());
		}
		// A second segment of just ".git" leaves an empty name.
		if (repository.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(new Pair<>(segments.get(0), repository));
	}
}
