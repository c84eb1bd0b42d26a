package com.melnevo.index.issues.rtc;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.core.rest.cookie.CookiesHandler;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A very simple wrapper around relevant endpoints of the RTC / Jazz REST API.
 */
public class RtcWorkItemApi implements AutoCloseable {

	/** Requests to RTC time out after this timespan. */
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

	/**
	 * The maximum number of work items to retrieve per request.
	 */
	private static final int CHUNK_SIZE = 1000;

	/**
	 * Fields are separated by "|"; "state/(name|group)" selects both sub-fields of the state.
	 */
	private static final String FIELD_SELECTOR = "id|summary|@href|description|creationDate|modified|state/(name|group)|owner/name|creator/name|priority/name|severity/name|type/name|tags|teamArea/name";

	/** Base URL of the RTC server (without trailing slash). */
	private final String baseUrl;

	private final CloseableHttpClient client;

	private final BasicCookieStore cookieStore;
	private final ILogger logger;
	private final String username;
	private final String password;

	/**
	 * Creates a new instance for the given RTC server. The baseUrl is the web address or url {@link URI} address of the
	 * RTC app, including protocol prefix. A trailing slash is stripped. An example would be
	 * https://rtc.example:9443/jazz
	 */
	public RtcWorkItemApi(String baseUrl, String username, String password, ILogger logger) throws URISyntaxException {
		// Stripping the slash keeps paths such as baseUrl + "/rpt/..." free of a double slash.
		this.baseUrl = StringUtils.stripSuffix(baseUrl, "/");
		// Login cookies are stored here and sent with every later request of this client.
		cookieStore = CookiesHandler.getCookieStore(new URI(baseUrl), CollectionUtils.emptyList());
		client = HttpClientUtils
				.createHttpClientBuilder(REQUEST_TIMEOUT.toMillis())
				.setDefaultCookieStore(cookieStore)
				.build();
		this.username = username;
		this.password = password;
		this.logger = logger;
	}

	/**
	 * Retrieves a work item's history, see {@link #fetchModifiedWorkItems(List, long, List, String)}
	 */
	public WorkItem.History fetchWorkItemHistory(long workItemId, List<String> customFieldsToQuery)
			throws BugTrackerException {
		URI requestUrl = getWorkItemHistoryRequestUrl(workItemId, customFieldsToQuery);

		String response;
		try {
			response = executeGetRequest(requestUrl, true);
		} catch (IOException ex) {
			throw new BugTrackerException(
					"Could not fetch history of work item " + workItemId + " from URL " + requestUrl, ex);
		}

		try {
			return parseWorkItemHistoryXml(response);
		} catch (IOException ex) {
			throw new BugTrackerException(
					"Could not parse history XML of work item " + workItemId + ". Unparsable XML:\n" + response, ex);
		}
	}

	/**
	 * Retrieves a list of work items matching the given query arguments. Query arguments may be a list of project names
	 * to query, as well as a point in time exclusively after which work items or their revisions are to be included.
	 */
	public List<WorkItem> fetchModifiedWorkItems(
			List<String> projectNames,
			long afterExclusive,
			List<String> customFieldsToQuery,
			String additionalFieldFilter) throws BugTrackerException {
		URI requestUri = getWorkItemListRequestUrl(projectNames, afterExclusive, customFieldsToQuery,
				additionalFieldFilter);
		List<WorkItem> workItems = new ArrayList<>();
		// Each response holds at most CHUNK_SIZE items and links to the next page; an empty or
		// missing page ends the loop.
		while (true) {
			String response;
			try {
				response = executeGetRequest(requestUri, true);
			} catch (IOException ex) {
				throw new BugTrackerException(
						"Could not fetch list of modified work items since " + afterExclusive + " from URL "
								+ requestUri,
						ex);
			}

			WorkItem.PaginatedList paginatedList;
			try {
				paginatedList = parseWorkItemListXml(response);
			} catch (IOException ex) {
				throw new BugTrackerException("Could not parse work item list XML. Unparsable XML:\n" + response, ex);
			}

			// A missing or empty page is treated as the end of the list, so an empty result gives
			// an empty list.
			if (paginatedList == null || paginatedList.workItem == null || paginatedList.workItem.isEmpty()) {
				return workItems;
			}
			workItems.addAll(paginatedList.workItem);
			if (paginatedList.href == null) {
				return workItems;
			}
			try {
				// The next request follows the href that the server returned for the following
				// page.
				requestUri = new URI(paginatedList.href);
			} catch (URISyntaxException ex) {
				throw new BugTrackerException("Follow-up URI returned by RTC/Jazz was invalid: " + paginatedList.href,
						ex);
			}
		}
	}

	/**
	 * Sends the given request to the server. If the response indicates that a login is required and if {@code login}
	 * is set to true, this will login and try again.
	 */
	private String executeGetRequest(URI requestUri, boolean login) throws ClientProtocolException, IOException {
		HttpGet getRequest = new HttpGet(requestUri);
		// Redirects are followed so pages that answer with a redirect can still be reached.
		getRequest.setConfig(RequestConfig.custom().setRedirectsEnabled(true).build());
		try (CloseableHttpResponse response = client.execute(getRequest)) {
			if (isSuccessfulResponse(response)) {
				return EntityUtils.toString(response.getEntity());
			} else if (isLoginRequired(response) && login) {
				logger.info("GET " + requestUri + " failed because we are not logged in. Logging in.");
			} else {
				String content = EntityUtils.toString(response.getEntity());
				throw new IOException(
						"GET " + requestUri + " failed: " + response.getStatusLine() + "\nResponse content: " + content);
			}
		}

		// Runs only in the login branch, because the other branches return or throw inside the try
		// block.
		sendLoginRequests();

		return executeGetRequest(requestUri, false);
	}

	private static boolean isSuccessfulResponse(CloseableHttpResponse response) {
		Header header = response.getLastHeader("X-com-ibm-team-repository-web-auth-msg");
		// The server can answer 200 with this header set to "authrequired" to ask for login, so
		// status 200 alone does not count as success.
		return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && (header == null || !header.getValue()
				.equals("authrequired"));
	}

	private static boolean isLoginRequired(CloseableHttpResponse response) {
		// A 302 is taken as a redirect to the login page.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
			return true;
		}
		Header header = response.getLastHeader("X-com-ibm-team-repository-web-auth-msg");
		return header != null && header.getValue().equals("authrequired");
	}

	/** Wraps the {@link IOException} from {@link #sendLoginRequests()} with a {@link BugTrackerException}. */
	public void forceLogin() throws BugTrackerException {
		try {
			sendLoginRequests();
		} catch (IOException ex) {
			throw new BugTrackerException("Login failed: " + ex.getMessage(), ex);
		}
	}

	private void sendLoginRequests() throws ClientProtocolException, IOException {
		String preloginUrl = baseUrl + "/authenticated/identity";
		String loginUrl = baseUrl + "/authenticated/j_security_check";

		// we need to get authentication context
		HttpGet authRequest = new HttpGet(preloginUrl);

		// The identity request sets up the authentication context the form login needs; if it
		// fails, the login post is still tried.
		RequestConfig config = RequestConfig.custom().setRedirectsEnabled(true).setRelativeRedirectsAllowed(true)
				.build();
		authRequest.setConfig(config);
		try (
				CloseableHttpResponse response = client.execute(authRequest)
		) {
			// Do nothing
		} catch (IOException ex) {
			logger.warn("Prelogin request failed to " + preloginUrl + ". Continuing with login request anyways.", ex);
		}

		// send login post
		HttpPost loginRequest = new HttpPost(loginUrl);

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("j_username", username));
		parameters.add(new BasicNameValuePair("j_password", password));
		loginRequest.setEntity(new UrlEncodedFormEntity(parameters));

		try (CloseableHttpResponse response = client.execute(loginRequest)) {
			int statusCode = response.getStatusLine().getStatusCode();
			// A 302 redirect is also accepted. Anything else indicates trouble.
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
				String content = EntityUtils.toString(response.getEntity());
				throw new IOException("Login failed: " + response.getStatusLine() + "\nResponse content: " + content);
			}
		}

	}

	private URI getWorkItemHistoryRequestUrl(long workItemId, List<String> customFieldsToQuery) {
		try {
			// The id filter restricts the query to one work item; itemHistory returns all its
			// revisions.
			return new URIBuilder(baseUrl + "/rpt/repository/workitem")
					.addParameter("fields", "workitem/workItem[id=" + workItemId + "]/itemHistory/" + createFieldSelectorClause(customFieldsToQuery))
					.build();
		} catch (URISyntaxException ex) {
			throw new AssertionError("Programming error. Tried to build invalid URI", ex);
		}
	}

	/**
	 * Creates a URL for a request for all work items of the configured project names that were modified after the given
	 * point in time.
	 */
	private URI getWorkItemListRequestUrl(List<String> projectNames, long afterExclusive,
			List<String> customFieldsToQuery,
			String additionalFieldFilter) {
		String projectNamesClause = "";
		// Joining ["A","B"] gives " and (projectArea/name='A' or projectArea/name='B')"; an empty
		// list adds no project condition.
		if (!projectNames.isEmpty()) {
			projectNamesClause = projectNames.stream()
					.collect(Collectors.joining("' or projectArea/name='", " and (projectArea/name='", "')"));
		}
		// The filter must not be null, since isEmpty is called on it.
		if (!additionalFieldFilter.isEmpty()) {
			additionalFieldFilter = " and (" + additionalFieldFilter + ")";
		}
		// The timestamp is in epoch milliseconds and is formatted in UTC for the query.
		ZonedDateTime afterExclusiveDate = Instant.ofEpochMilli(afterExclusive).atZone(ZoneOffset.UTC);
		String afterExclusiveDateFormatted = WorkItem.TIMESTAMP_FORMATTER.format(afterExclusiveDate);
		try {
			return new URIBuilder(baseUrl + "/rpt/repository/workitem")
					.addParameter("fields", "workitem/workItem[modified>" + afterExclusiveDateFormatted
							+ projectNamesClause + additionalFieldFilter + "]/" + createFieldSelectorClause(
							customFieldsToQuery))
					.addParameter("size", Integer.toString(CHUNK_SIZE))
					.build();
		} catch (URISyntaxException ex) {
			throw new AssertionError("Programming error. Tried to build invalid URI", ex);
		}
	}

	/** Parses RTC work item history XML. */
	/* package */ static WorkItem.History parseWorkItemHistoryXml(String xml) throws IOException {
		WorkItem.History.Wrapper wrapper = XmlSerializationUtils.deserializeFromXML(xml, WorkItem.History.Wrapper.class);
		// The history XML has a wrapper element around the work item, so the inner item is
		// returned and may be null.
		return wrapper.workItem;
	}

	/**
	 * Parses RTC work item list XML.
	 */
	/* package */ static WorkItem.PaginatedList parseWorkItemListXml(String xml) throws IOException {
		return XmlSerializationUtils.deserializeFromXML(xml, WorkItem.PaginatedList.class);
	}

	@Override
	public void close() throws IOException {
		this.client.close();
	}

	/**
	 * Creates the field selector clause. If custom fields are given, their display names and values are selected in
	 * addition to the standard fields.
	 */
	private static String createFieldSelectorClause(List<String> customFieldsToQuery) {
		if (customFieldsToQuery.isEmpty()) {
			return "(" + FIELD_SELECTOR + ")";
		}
		String filter = customFieldsToQuery.stream()
				.collect(Collectors.joining("' or displayName='", "displayName='", "'"));
		return "(" + FIELD_SELECTOR + "|allExtensions[" + filter + "]/(displayName|displayValue))";
	}
}
