package com.melnevo.index.repository.git.gerrit;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.FileInfo;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.utils.RestClientBase;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/** Client for accessing Gerrit's REST-API. */
public class GerritRestClient extends RestClientBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** For debugging purposes. This gives you the requests done by OkHttp and corresponding results. */
	private static final HttpLoggingInterceptor.Logger HTTP_REQUEST_LOGGER = (message) -> LOGGER.debug(message);

	/** Media type used for JSON data. */
	private static final String JSON_MEDIA_TYPE = "text/json";

	/** Prefix of responses in JSON format from Gerrit. */
	private static final String JSON_BUG_PREFIX = ")]}'\n";

	/** Rest API interface. */
	private final IGerritRestApi gerritRestApi;

	/** Rest API interface without the Jackson converter, used for fetching the projects. */
	private final IGerritRestApi gerritRestApiWithoutObjectMapper;

	/**
	 * A 404 from the review upload is treated as a probable draft change rather than as an error.
	 */
	private static final int GERRIT_CHANGE_NOT_FOUND = 404;

	/** The date format used for querying Gerrit's Rest API is a special non-standard format. */
	private static final DateTimeFormatter GERRIT_API_DATE_FORMAT =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");

	/** Constructor. */
	public GerritRestClient(String baseUrl, String userName, String password, List<String> cookies,
							int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode) {
		super(baseUrl, userName, password);

		gerritRestApi = createGerritRestApi(cookies, readTimeoutSeconds, authenticationMode);
		gerritRestApiWithoutObjectMapper = createGerritRestApiWithoutObjectMapper(cookies, readTimeoutSeconds,
				authenticationMode);
	}

	/** Gets all projects hosted on the Gerrit server. */
	public Collection<ProjectInfo> getProjects() throws ConnectorValidationException {
		try {
			// This call uses the client without the Jackson converter, so the raw body can be
			// checked for valid JSON before it is deserialized. An HTML login page, for example,
			// becomes a readable error instead of a parse failure.
			Response<ResponseBody> result = gerritRestApiWithoutObjectMapper.getProjects().execute();
			if (!result.isSuccessful()) {
				throw new ConnectorValidationException(
						"Could not connect to review API! HTTP Status Code " + result.code());
			}

			// The guard prefix has already been removed by the interceptor at this point.
			String body = result.body().string();
			if (!JsonUtils.isValidJson(body)) {
				throw new ConnectorValidationException(
						"Could not connect to review API! The following response was returned trying to fetch all " +
								"projects:\n" + body);
			}

			Map<String, ProjectInfo> projects = JsonUtils
					.deserializeFromJson(body, new TypeReference<Map<String, ProjectInfo>>() {
					});
			// Gerrit returns the projects as a map keyed by name, and only the values are kept.
			return projects.values();
		} catch (SolmeRioException | IOException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Fetches open changes from the given project. */
	public List<ChangeInfo> getOpenChanges(String project) throws ServiceCallException {
		return fetchWithPaging(pagingOffset -> getOpenChangesWithPaging(project, pagingOffset));
	}

	/** Fetches all open changes from the given project with the given remote-method call. */
	private List<ChangeInfo> getOpenChangesWithPaging(String project, int pagingOffset) throws ServiceCallException {
		return RestClientUtils
				.execute(gerritRestApi.queryChanges("status:open project:" + project, "CURRENT_REVISION", pagingOffset));
	}

	/** Fetches and returns a set of all changes created after the given timestamp. */
	public List<ChangeInfo> getOpenChangesAfter(String project, long timestamp) throws ServiceCallException {
		ZonedDateTime timestampDate = DateUtils.createZonedDateTimeForTimestamp(timestamp);
		return fetchWithPaging(pagingOffset -> getOpenChangesAfterWithOffset(project, timestampDate, pagingOffset));
	}

	/** Executes the given function repeatedly until all possible items have been fetched. */
	private static List<ChangeInfo> fetchWithPaging(
			CollectionUtils.FunctionWithException<Integer, List<ChangeInfo>, ServiceCallException> allResultsFetcher)
			throws ServiceCallException {
		ArrayList<ChangeInfo> results = new ArrayList<>();
		boolean fetchAgain = false;
		do {
			// Add the result directly to the result set. No need to cast as the change info is a list of ChangeInfo
			// objects
			results.addAll(allResultsFetcher.apply(results.size()));
			// Paging continues while the last item received carries the moreChanges flag. Because
			// the next offset is the total count collected so far, each page starts where the
			// previous one ended. An empty first page ends the loop immediately.
			fetchAgain = !results.isEmpty() && CollectionUtils.getLast(results).moreChanges;
		} while (fetchAgain);
		return results;
	}

	/** Fetch and returns the changed files for a given revision of a change. */
	public Map<String, FileInfo> getChangedFiles(String changeId, String revisionId)
			throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi.getChangedFiles(changeId, revisionId));
	}

	/** Actual implementation of {@link #getOpenChangesAfter(String, long)} using proper paging. */
	private List<ChangeInfo> getOpenChangesAfterWithOffset(String project, ZonedDateTime timestampDate,
														   int pagingOffset)
			throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi
				.queryChanges("status:open project:" + project + " after:\"" +
						GERRIT_API_DATE_FORMAT.format(timestampDate) + "\"", "CURRENT_REVISION", pagingOffset));
	}

	/** Fetches and returns changes between the given timestamps. */
	public List<ChangeInfo> getChangesBetween(String project, long startTimestamp, long endTimestamp)
			throws ServiceCallException {
		ZonedDateTime startDate = DateUtils.createZonedDateTimeForTimestamp(startTimestamp);
		ZonedDateTime endDate = DateUtils.createZonedDateTimeForTimestamp(endTimestamp);
		return fetchWithPaging(startNumber -> getChangesBetweenWithOffset(project, startDate, endDate, startNumber));
	}

	/** Fetches and returns changes between the given dates with the given offset. */
	private List<ChangeInfo> getChangesBetweenWithOffset(String project, ZonedDateTime startDate,
														 ZonedDateTime endDate, int startNumber)
			throws ServiceCallException {
		String startDateString = encodeDateAsUrl(GERRIT_API_DATE_FORMAT.format(startDate));
		String endDateString = encodeDateAsUrl(GERRIT_API_DATE_FORMAT.format(endDate));

		return RestClientUtils.execute(gerritRestApi
				.queryChanges("project:" + project + " after:\"" + startDateString + "\" before:\"" + endDateString
						+ "\"", "CURRENT_REVISION", startNumber));
	}

	/**
	 * URL-encodes the '+' in a formatted date string.
	 */
	private static String encodeDateAsUrl(String dateString) {
		// Only '+' is encoded here, because the zone offset, as in "+0100", would otherwise be
		// read as a space in the query. A '-' offset passes through unchanged. The
		// open-changes-after query skips this encoding.
		return dateString.replace("+", "%2B");
	}

	/**
	 * Uploads given review to given change.
	 * <p>
	 * If Gerrit answers that the change was not found, the change is probably a draft and only a warning is logged.
	 */
	public void uploadReview(String changeId, String commitHash, ReviewInput review)
			throws ServiceCallException {
		try {
			RestClientUtils.execute(gerritRestApi.uploadReview(changeId, commitHash, review));
		} catch (ServiceCallException e) {
			// Any other status is rethrown unchanged.
			if (e.getStatusCode() == GERRIT_CHANGE_NOT_FOUND) {
				LOGGER.warn("Could not upload review to Gerrit for commit " + commitHash +
						". Probably change " + changeId + " is a draft.\n" + e.getMessage());
			} else {
				throw e;
			}
		}
	}

	/** Create the Rest API interface class. */
	private IGerritRestApi createGerritRestApi(List<String> cookies, int readTimeoutSeconds,
											   ERestClientAuthenticationMode authenticationMode) {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor(HTTP_REQUEST_LOGGER);
		// At the BASIC level only request lines and response codes are logged, so bodies such as
		// review content are not logged. The raw project client has no logging interceptor.
		logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
		OkHttpClient client = RestClientUtils
				.createHttpClientWithCookies(url, userName, password, cookies,
						readTimeoutSeconds, authenticationMode, logging,
						GerritRestClient::jsonBugfixInterceptor);
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url).client(client)
				.addConverterFactory(JacksonConverterFactory.create(JsonUtils.getObjectMapper()))
				.build();

		return retrofit.create(IGerritRestApi.class);
	}

	/**
	 * Remove JSON bug prefix from Gerrit responses if it is present.
	 * see {@link #JSON_BUG_PREFIX}.
	 */
	private static okhttp3.Response jsonBugfixInterceptor(Interceptor.Chain chain) throws IOException {
		okhttp3.Response response = chain.proceed(chain.request());

		// The body is read completely here, which consumes the original stream, so a new body must
		// be built from the string.
		String body = response.body().string();
		// Gerrit prefixes its JSON with this guard. It is removed only when it appears at the very
		// start, and bodies without it pass through unchanged.
		if (body.startsWith(JSON_BUG_PREFIX)) {
			body = body.substring(JSON_BUG_PREFIX.length());
		}

		return response.newBuilder()
				.body(ResponseBody.create(MediaType.parse(JSON_MEDIA_TYPE), body)).build();
	}

	private IGerritRestApi createGerritRestApiWithoutObjectMapper(List<String> cookies, int readTimeoutSeconds,
																  ERestClientAuthenticationMode authenticationMode) {
		OkHttpClient client = RestClientUtils
				.createHttpClientWithCookies(url, userName, password, cookies,
						readTimeoutSeconds, authenticationMode,
						GerritRestClient::jsonBugfixInterceptor);
		Retrofit retrofit = new Retrofit.Builder().baseUrl(url)
				.client(client).build();

		return retrofit.create(IGerritRestApi.class);
	}

	/** Get a single {@link ChangeInfo} from gerrit, identified by the changeId. */
	public ChangeInfo getChangeDetails(String changeId) throws ServiceCallException {
		return RestClientUtils.execute(gerritRestApi.getChangeDetail(changeId));
	}
}
