package com.melnevo.index.issues.jira;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link JiraSynchronizer} synchronizes issues from a Jira REST API to Melnevo. It downloads chunks of issues from
 * the API and uses multiple threads for that.
 */
@ASolmeRioProcessor
public class JiraSynchronizer extends IssueTrackerSynchronizerBase {

	/**
	 * Class logger, used for the warning about missing projects.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** 2 hours */
	private static final int THREAD_TIMEOUT_IN_MINUTES = 120;

	/** The path to the JQL search REST API */
	private static final String SEARCH_PATH = "rest/api/2/search";

	/** The path to the individual issue */
	private static final String ISSUE_PATH = "browse/";

	/** The date format to query Jira with */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/** Cookie strings used for the requests to Jira */
	private final List<String> cookieStringList = new ArrayList<>();

	/** The number of query threads that should be used for issue retrieval */
	private static final Integer NUMBER_OF_QUERY_THREADS = Integer.getInteger("com.melnevo.jira.threads", 2);

	/** Custom fields to append to each exported issue */
	private final List<CustomJiraField> customJiraFields = new ArrayList<>();

	/** Adds a cookie string used for the requests to Jira. */
	@ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
	public void addCookie(
			@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {
		// Cookies accumulate in call order, and each one is passed with every Jira request.
		cookieStringList.add(cookieString);
	}

	/**
	 * The context carries the credentials and cookies for every request.
	 */
	@SuppressWarnings("deprecation")
	private HttpClientContext getContext() throws URISyntaxException {
		return HttpClientUtils.getContext(url, userName, password, cookieStringList);
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {
		// The pool size comes from the system property "com.melnevo.jira.threads" and defaults
		// to 2.
		ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_QUERY_THREADS);

		try {
			// Querying projects that no longer exist is avoided; they are dropped here, with a
			// warning.
			Set<String> projects = getStillExistingProjects();

			int totalIssues = getTotalIssues(lastScanTimestamp, projects);
			getLogger().info("Issues to retrieve: " + totalIssues);

			if (totalIssues == 0) {
				getLogger().info("Nothing to do");
				return;
			}

			// Retrievers return a Throwable instead of throwing it; the first non-null one, in
			// chunk order, aborts the run.
			List<Future<Throwable>> retrievedIssueFutures = createAndStartRetrieverCallables(executor,
					lastScanTimestamp, totalIssues, projects);
			for (Future<Throwable> future : retrievedIssueFutures) {
				// Each future may wait up to two hours, so the total wait can be longer in the
				// worst case.
				Throwable throwable = future.get(THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
				if (throwable != null) {
					throw new BugTrackerException(throwable.getMessage(), throwable);
				}
			}
		} catch (IOException | URISyntaxException | InterruptedException | ExecutionException | TimeoutException e) {
			throw new BugTrackerException("Error during issue retrieval", e);
		} finally {
			// shutdown does not interrupt running retrievers; after a failure, chunks already
			// submitted keep running.
			executor.shutdown();
		}
	}

	/**
	 * For each query page with size {@link JiraIssueRetriever#CHUNK_SIZE} create a JiraIssueRetriever, submit to the
	 * executor and store result in a future.
	 */
	private List<Future<Throwable>> createAndStartRetrieverCallables(ExecutorService executor, Long lastScanTimestamp,
			int totalIssues, Set<String> projects) throws URISyntaxException {
		List<Future<Throwable>> futures = new ArrayList<>();
		// Builds half-open ranges [start, end). For example, 250 issues with a chunk size of 100
		// give 0-100, 100-200 and 200-250.
		for (int start = 0; start < totalIssues; start += JiraIssueRetriever.CHUNK_SIZE) {
			int end = Math.min(start + JiraIssueRetriever.CHUNK_SIZE, totalIssues);
			// Each retriever gets its own builder and context, so retrievers share no mutable
			// request state.
			JiraIssueRetriever retriever = new JiraIssueRetriever(getURIBuilder(lastScanTimestamp, projects),
					getContext(), createIssueParser(), start, end, initialTimestamp, lastScanTimestamp, this);
			Future<Throwable> future = executor.submit(retriever);
			futures.add(future);
		}
		return futures;
	}

	/** Creates the JiraIssueParser instance */
	private JiraIssueParser createIssueParser() {
		// Issue links are formed as the base URL plus "browse/" plus the issue key.
		return new JiraIssueParser(StringUtils.ensureEndsWith(url, "/") + ISSUE_PATH, customJiraFields, this);
	}

	/** Creates a URIBuilder with fields {@link JiraIssueParser#FIELDS} and fields of the specified projects. */
	private URIBuilder getURIBuilder(long lastScanTimestamp, Set<String> projects) throws URISyntaxException {
		// Set fields we are interested in
		List<String> fields = new ArrayList<>();
		// Custom field ids come first, followed by the standard fields that the parser needs.
		fields.addAll(CustomJiraField.getFieldIds(customJiraFields));
		fields.addAll(JiraIssueParser.FIELDS);

		// Create URI
		url = StringUtils.ensureEndsWith(url, "/");
		URIBuilder builder = new URIBuilder(url);
		builder.setPath(builder.getPath() + SEARCH_PATH).setParameter("jql",
				createIssueQueryString(projects, lastScanTimestamp, dateFormat)).setParameter("fields",
						StringUtils.concat(fields, ","));
		return builder;
	}

	/** Returns the projects from the parameter that still exist. */
	private Set<String> getStillExistingProjects() throws BugTrackerException {
		Map<String, String> projectNamesByJiraKey = JiraHttpUtils.getProjectNamesByKey(cookieStringList, url, userName,
				password);
		Set<String> projectNames = new HashSet<>(projectNamesByJiraKey.values());
		// A configured project counts as present if it matches either a Jira key or a project
		// name.
		HashSet<String> missingProjects = CollectionUtils.differenceSet(projects, projectNames,
				projectNamesByJiraKey.keySet());
		if (!missingProjects.isEmpty()) {
			LOGGER.warn(() -> "Some Jira projects are no longer present on the Jira server: " + StringUtils
					.concat(missingProjects, ", "));
		}
		return projects.stream().filter(
				projectKeyOrName -> projectNamesByJiraKey.containsKey(projectKeyOrName) || projectNames.contains(
						projectKeyOrName)).collect(Collectors.toSet());
	}

	/** Calculates the total number of issues that should be read. */
	private Integer getTotalIssues(long lastScanTimestamp, Set<String> projects)
			throws IOException, URISyntaxException, BugTrackerException {
		// The count request uses its own client with a one-minute timeout, separate from the
		// retrievers.
		try (CloseableHttpClient httpclient = HttpClientUtils
				.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build()) {
			HttpClientContext context = getContext();
			URIBuilder builder = getURIBuilder(lastScanTimestamp, projects);
			return getTotalIssues(httpclient, context, builder);
		}
	}

	/** Calculates the total number of issues that should be read. */
	private Integer getTotalIssues(CloseableHttpClient httpclient, HttpClientContext context, URIBuilder builder)
			throws IOException, URISyntaxException, BugTrackerException {
		// maxResults=0 returns only the total count, without any issue bodies.
		builder.setParameter("maxResults", "0");
		// Retrieve the JSON which contains a field with the total number of issues we are going to retrieve
		HttpResponse firstResponse = HttpClientUtils.executeGet(httpclient, builder.build(), context);
		String json = EntityUtils.toString(firstResponse.getEntity());

		if (json == null) {
			throw new BugTrackerException("Got null response when retrieving number of issues. URI was: " + builder
					.build());
		}

		JiraHttpUtils.checkJsonResponseForErrors("retrieving total issues", json);

		// Retrieve the total number of issues from the server response
		return createIssueParser().parseJson(json, false, 0, 0).getFirst();
	}

	/**
	 * Creates the query string which contains all the projects. Example:
	 * 
	 * <pre>
	 * (project = 'Test' OR project = 'Test2') AND updated >= 2018-10-12
	 * </pre>
	 */
	/* package */ static String createIssueQueryString(Set<String> projects, long lastScanTimestamp,
			DateFormat dateFormat) {
		StringBuilder jqlQuery = new StringBuilder();
		// Escape backslashes and quotes so project names cannot break out of the JQL string literal
		String projectQuery = projects.stream()
				.map(project -> "project = '" + project.replace("\\", "\\\\").replace("'", "\\'") + "'")
				.collect(Collectors.joining(" OR "));
		// An empty project set leaves out the project filter, so the query then covers every
		// project.
		if (!StringUtils.isEmpty(projectQuery)) {
			jqlQuery.append('(').append(projectQuery).append(')');
		}

		// A negative timestamp means no previous scan, so all issues are requested. Only the day
		// is used, so issues from the same day are fetched again.
		if (lastScanTimestamp > -1) {
			if (jqlQuery.length() > 0) {
				jqlQuery.append(" AND ");
			}
			String formattedDate = dateFormat.format(new Date(lastScanTimestamp));
			jqlQuery.append("updated >= ");
			jqlQuery.append(formattedDate);
		}
		return jqlQuery.toString();
	}

	/**
	 * Calls from the retriever threads are serialized through the base class.
	 */
	@Override
	public void reportNewIssues(List<MelnevoIssue> issues) throws StorageException {
		// Synchronize on this instance, as several retriever threads report issues
		synchronized (this) {
			super.reportNewIssues(issues);
		}
	}

	@Override
	protected void init() throws BugTrackerException {
		convertCustomFields();
	}

	/**
	 * Converts AdditionalFields retrieved from the SolmeRio configuration to fields we can use internally. Hence, the
	 * configuration field names are transformed into Jira custom field IDs.
	 */
	private void convertCustomFields() throws BugTrackerException {
		// Nothing to map, so the field-mapping request is skipped.
		if (customFields.isEmpty()) {
			return;
		}

		try {
			Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(url, userName, password,
					cookieStringList);

			for (Pair<String, Boolean> pair : customFields) {
				String customFieldName = pair.getFirst();

				if (customFieldName.equals(JiraJsonIssue.PROJECT_KEY)) {
					// Jira offers a "project" (with lowercase) field, so we must not overwrite this.
					getLogger().warn(
							"It is not possible to select 'project' as a custom field, because it is reserved for the Jira project.");
					continue;
				}

				// Configured names are mapped to Jira custom field ids; an unknown name fails the
				// whole initialization.
				String customFieldId = customFieldMapping.get(pair.getFirst());
				if (customFieldId != null) {
					CustomJiraField customField = new CustomJiraField(customFieldName, customFieldId, pair.getSecond());
					customJiraFields.add(customField);
				} else {
					throw new BugTrackerException("Custom field does not exist: " + customFieldName);
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new BugTrackerException("Error during retrieving of custom fields", e);
		}
	}
}
