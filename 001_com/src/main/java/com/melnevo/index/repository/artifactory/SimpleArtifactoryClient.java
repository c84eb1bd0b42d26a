package com.melnevo.index.repository.artifactory;

import com.melnevo.core.rest.HttpClientUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.http.ConnectionClosedException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A very simple client for Artifactory.
 *
 * This client does not cover the whole Artifactory REST API but only a few aspects of it.
 */
public class SimpleArtifactoryClient {

	/**
	 * Used as the HTTP timeout for every client this class creates.
	 */
	private static final long TIMEOUT_MILLI_SECONDS = DateUtils.minutesToMilliseconds(10);

	/** The {@link DateTimeFormatter} used by Artifactory. Contains a numeric timezone offset (e.g "Z"). */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

	/** Suffix for the aql interface. */
	private static final String API_URL_SUFFIX = "api/search/aql";

	/** The folder containing the root of each repository that Artifactory creates */
	private static final String ROOT_FOLDER = ".";

	/**
	 * Retry decisions compare exact classes, so subclasses of these types are not retried.
	 */
	private static final HashSet<Class<? extends IOException>> RETRY_EXCEPTION_TYPES = CollectionUtils.asHashSet(
			InterruptedIOException.class, UnknownHostException.class, ConnectException.class,
			SSLException.class, ConnectionClosedException.class);

	/** The number of times a query will be retried on transient IO exceptions before giving up. */
	private static final int RETRY_TIMES = 2;

	/** The username */
	private final String username;
	/** The password */
	private final String password;
	/** The base url to the Artifactory installation, e.g. https://artifactory.example/artifactory */
	private final String baseUrl;

	/**
	 * Create the client to fetch artifacts from an Artifactory installation.
	 */
	public SimpleArtifactoryClient(String baseUrl, String username, String password, String publicContextPath) {
		this.baseUrl = correctBaseUrl(baseUrl, publicContextPath);
		this.username = username;
		this.password = password;
	}

	private static String correctBaseUrl(String baseUrl, String publicContextPath) {
		// baseUrl is required to end with a slash for the url builder to work
		baseUrl = StringUtils.ensureEndsWith(baseUrl, UniformPathUtils.SEPARATOR);
		// Appends the context path with a trailing slash unless the URL already ends with it; an
		// empty context path leaves the URL ending in "/".
		baseUrl = StringUtils.ensureEndsWith(baseUrl, StringUtils.ensureEndsWith(publicContextPath,
				UniformPathUtils.SEPARATOR));

		return baseUrl;
	}

	/** Returns true, if a repository with the given name exists */
	public boolean repositoryExists(String expectedRepositoryName) throws RepositoryException {
		try (CloseableHttpClient httpClient = createHttpClient()) {
			URI uri = createUriBuilder("api/repositories").build();
			// Each public call builds a fresh HTTP client and closes it via try-with-resources;
			// the response is not closed explicitly.
			CloseableHttpResponse response = HttpClientUtils.executeGet(httpClient, uri, createContext());
			checkStatusCode(response, uri);

			RepositoryData[] repositoryData = JsonUtils.deserializeFromJsonWithNullCheck(
					EntityUtils.toString(response.getEntity()), RepositoryData[].class);
			// Repository names are compared case-sensitively against the returned keys.
			return Arrays.stream(repositoryData).anyMatch(data -> expectedRepositoryName.equals(data.key));
		} catch (URISyntaxException | IOException | SolmeRioException exception) {
			throw new RepositoryException(exception);
		}
	}

	private static void checkStatusCode(CloseableHttpResponse response, URI uri) throws RepositoryException {
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Artifactory", uri,
				RepositoryException::new);
	}

	private URIBuilder createUriBuilder(String suffix) throws RepositoryException {
		try {
			URIBuilder uriBuilder = new URIBuilder(baseUrl);
			// Suffixes are appended to the base path, which is why the base URL must end with a
			// slash.
			uriBuilder.setPath(uriBuilder.getPath() + suffix);
			return uriBuilder;
		} catch (URISyntaxException exception) {
			throw new RepositoryException(exception);
		}
	}

	private HttpClientContext createContext() throws RepositoryException {
		try {
			return HttpClientUtils.getContext(baseUrl, username, password, null);
		} catch (URISyntaxException exception) {
			throw new RepositoryException(exception);
		}
	}

	/**
	 * Downloads the zip archive with given path from given repository and invokes the given
	 * consumer on each zip entry.
	 */
	public void forEachZipEntryInArchive(String repositoryName, String path,
			CollectionUtils.BiConsumerWithTwoExceptions<ZipArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {

		try (CloseableHttpClient httpClient = createHttpClient()) {
			// The repository name and path are inserted unescaped; a path may contain slashes to
			// reach nested files.
			URI uri = createUriBuilder(repositoryName + "/" + path).build();
			CloseableHttpResponse response = HttpClientUtils.executeGet(httpClient, uri, createContext());
			checkStatusCode(response, uri);

			// The stream is read directly from the response; the consumer must read each entry
			// before the loop advances to the next.
			try (ZipArchiveInputStream zis = new ZipArchiveInputStream(
					response.getEntity().getContent())) {
				ZipArchiveEntry zipEntry;
				while ((zipEntry = zis.getNextZipEntry()) != null) {
					consumer.accept(zis, zipEntry);
				}
			}

		} catch (URISyntaxException | IOException exception) {
			throw new RepositoryException(exception);
		}
	}

	/**
	 * Fetches all artifact files in the given repository whose names match the given search pattern(s)
	 * and that were created after the given timestamp.
	 */
	public List<ItemData> findItems(String repositoryName, List<String> nameSearchPatterns,
			List<String> pathSearchPatterns, long creationTimeFromTimestampExclusive) throws RepositoryException {

		try (CloseableHttpClient httpClient = createHttpClient()) {
			List<String> subQueryStrings = new ArrayList<>();
			subQueryStrings.add(formulateRepositoryQuery(repositoryName));
			if (!nameSearchPatterns.isEmpty()) {
				// Several patterns of one kind are OR-ed, while the repository, name, path and
				// date groups are AND-ed.
				subQueryStrings.add(makeOrQuery(
						CollectionUtils.map(nameSearchPatterns, pattern -> "{\"name\":{\"$match\": \""
								+ escapeQueryValue(pattern) + "\"}}")));
			}
			if (!pathSearchPatterns.isEmpty()) {
				subQueryStrings.add(makeOrQuery(
						CollectionUtils.map(pathSearchPatterns, pattern -> "{\"path\":{\"$match\": \""
								+ escapeQueryValue(pattern) + "\"}}")));
			}
			// Artifactory's "$gt" makes the bound exclusive; the epoch millis are rendered with
			// the JVM zone offset, e.g. "2020-01-01T10:00:00+01:00".
			String creationDateQuery = "{\"created\": {\"$gt\": \""
					+ DATE_FORMATTER.format(
					Instant.ofEpochMilli(creationTimeFromTimestampExclusive).atZone(ZoneId.systemDefault()))
					+ "\"}}";
			subQueryStrings.add(creationDateQuery);
			String query = "items.find({\"$and\": [" + StringUtils.concat(subQueryStrings, ",")
					+ "]}).include(\"path\", \"name\", \"repo\", \"created\")";
			URI uri = createUriBuilder(API_URL_SUFFIX).build();
			CloseableHttpResponse response = HttpClientUtils.executePost(httpClient, uri, createContext(), query);
			checkStatusCode(response, uri);

			ItemQueryResultData responseData = JsonUtils.deserializeFromJson(
					EntityUtils.toString(response.getEntity()), ItemQueryResultData.class);
			// Copied into an ArrayList so callers may modify the result; a response without
			// results would throw NullPointerException here.
			return new ArrayList<>(Arrays.asList(responseData.results));
		} catch (URISyntaxException | IOException | SolmeRioException exception) {
			throw new RepositoryException(exception);
		}
	}

	private CloseableHttpClient createHttpClient() {
		return HttpClientUtils.createHttpClientBuilder(TIMEOUT_MILLI_SECONDS).setRetryHandler(
				(exception, executionCount, context) -> {
					// executionCount starts at 1, so with RETRY_TIMES 2 a request is tried at most
					// three times.
					return RETRY_EXCEPTION_TYPES.contains(exception.getClass()) && executionCount <= RETRY_TIMES;
				}).build();
	}

	/**
	 * Retrieves all branches (folders in the {@link ItemData#path}) of the given repository.
	 * A regexp can be provided to identify a substring of the complete path as the branch name. The pattern must
	 * match the whole path and the first group identifies the branch name - e.g. "prefix(branch)suffix".
	 *
	 * @param repositoryName         the Artifactory repository
	 * @param branchExtractionFormat the regexp that identifies the branch name.
	 * @throws RepositoryException   if the communication fails
	 * @throws PatternSyntaxException if the regexp is invalid
	 */
	public Set<String> fetchBranches(final String repositoryName, final String branchExtractionFormat) throws RepositoryException, PatternSyntaxException {
		// Compiled before any network request, so an invalid regex fails fast with
		// PatternSyntaxException.
		final Pattern branchExtractionPattern = Pattern.compile(branchExtractionFormat);
		try (CloseableHttpClient httpClient = createHttpClient()) {
			String query = formulateFetchBranchesQuery(repositoryName);
			URI uri = createUriBuilder(API_URL_SUFFIX).build();
			CloseableHttpResponse response = HttpClientUtils.executePost(httpClient, uri, createContext(), query);
			checkStatusCode(response, uri);

			ItemQueryResultData responseData = JsonUtils.deserializeFromJson(
					EntityUtils.toString(response.getEntity()), ItemQueryResultData.class);

			return filterAndSortBranches(branchExtractionFormat, branchExtractionPattern, responseData);
		} catch (URISyntaxException | IOException | SolmeRioException exception) {
			throw new RepositoryException(exception);
		}
	}

	private static Set<String> filterAndSortBranches(String branchExtractionFormat, Pattern branchExtractionPattern, ItemQueryResultData responseData) {
		List<ItemData> itemData = Arrays.asList(responseData.results);

		Set<String> uniqueBranches;
		// An empty format means each folder name is taken as a branch; otherwise the full folder
		// path must match the pattern.
		if (!branchExtractionFormat.isEmpty()) {
			uniqueBranches = new HashSet<>();
			itemData.stream().forEach(itemDatum -> filterBranch(branchExtractionPattern, uniqueBranches, itemDatum));
		} else {
			// Filter root folder from results, it does not contain a branch
			uniqueBranches = itemData.stream()
					.filter(itemDatum -> !itemDatum.name.equals(ROOT_FOLDER))
					.map(itemDatum -> itemDatum.name)
					.collect(Collectors.toSet());
		}

		// A TreeSet returns branches in sorted order without duplicates.
		return new TreeSet<>(uniqueBranches);
	}

	private static void filterBranch(Pattern branchExtractionPattern, Set<String> uniqueBranches,
									 ItemData itemDatum) {
		if (itemDatum.name.equals(ROOT_FOLDER)) {
			return;
		}

		// The pattern is matched against path plus name, not the name alone.
		String fullPath = UniformPathUtils.concatenate(itemDatum.path, itemDatum.name);
		Matcher branchMatcher = branchExtractionPattern.matcher(fullPath);
		// Patterns without a capture group add nothing; group 1 may be null if optional, and null
		// would then be added to the set.
		if (branchMatcher.matches() && branchMatcher.groupCount() > 0) {
			uniqueBranches.add(branchMatcher.group(1));
		}
	}

	private static String formulateFetchBranchesQuery(String repositoryName) {
		List<String> subQueryStrings = new ArrayList<>();
		subQueryStrings.add(formulateRepositoryQuery(repositoryName));
		// Only folders are queried, since branches are represented as folders.
		subQueryStrings.add(formulateEqualQuery("type", "folder"));
		return "items.find({\"$and\": [" + StringUtils.concat(subQueryStrings, ", ")
				+ "]}).include(\"path\", \"name\")";
	}

	private static String formulateRepositoryQuery(String repositoryName) {
		return formulateEqualQuery("repo", repositoryName);
	}

	private static String formulateEqualQuery(String key, String value) {
		return "{\"" + key + "\":{\"$eq\":\"" + escapeQueryValue(value) + "\"}}";
	}

	/** Escapes backslashes and quotes so the value stays within its string literal in the query. */
	private static String escapeQueryValue(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are escaped first so the backslashes added for quotes are not doubled.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String makeOrQuery(List<String> subQueries) {
		// A single sub-query is used directly, avoiding an "$or" with one element.
		if (subQueries.size() == 1) {
			return subQueries.get(0);
		}
		return "{\"$or\": [" + StringUtils.concat(subQueries, ",") + "]}";
	}

	/** Wrapper for creation timestamp. */
	@SuppressWarnings("unused")
	public static class ItemData {

		/** The path to the item in the artifactory repository */
		public String path;

		/** The base name of the artifact */
		public String name;

		/** The date of creation of the artifact */
		public String created;

		/** The date of creation of the artifact as a timestamp */
		public long getCreationTimestamp() {
			// Parses an ISO offset date-time such as "2020-01-01T10:00:00.000Z" to epoch
			// milliseconds.
			return Instant.from(DATE_FORMATTER.parse(created)).toEpochMilli();
		}

		/**
		 * Returns the path and name of the artifact concatenated -
		 * i.e. the full location of the artifact within the repository
		 */
		public String getFullPath() {
			return path + "/" + name;
		}
	}

	private static class RepositoryData {
		public String key;
	}

	private static class ItemQueryResultData {
		public ItemData[] results;
	}
}
