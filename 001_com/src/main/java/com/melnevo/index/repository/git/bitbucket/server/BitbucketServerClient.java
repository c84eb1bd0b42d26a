package com.melnevo.index.repository.git.bitbucket.server;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketCodeStatus;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPagination;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestChanges;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequestDiffs;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequestComment;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketWebHooks;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.github.GithubMachineManClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Client for Bitbucket Server, the self-hosted version of Bitbucket.
 */
public class BitbucketServerClient implements ISolmeRioParameterObject {

	/**
	 * All endpoints share this REST API prefix, which is appended directly to baseUrl, so baseUrl
	 * is expected to carry no trailing slash.
	 */
	private static final String API_URI = "/rest/api/1.0/";
	/**
	 * Repository names passed to this client are appended here, so they must already have the form
	 * "KEY/repos/slug".
	 */
	private static final String API_ENDPOINT = API_URI + "projects/";

	/**
	 * Requested page size. The server may return fewer items per page, so pagination is still
	 * followed until no next page is reported.
	 */
	private static final int PAGE_LIMIT = 10000;

	/**
	 * Detects whether a URL already carries a query string, such as "?direction=". This decides
	 * whether further parameters are joined with "&" or "?".
	 */
	private static final Pattern QUERY_PARAM_PATTERN = Pattern.compile("\\?[a-zA-Z]+=");

	/**
	 * Serialized as part of the parameter object, so the encoded credentials are persisted along
	 * with the base URL.
	 */
	@JsonProperty("baseUrl")
	private final String baseUrl;

	@JsonProperty("accessToken")
	private final String accessToken;

	/* package */ BitbucketServerClient(String baseUrl, String username, String password) {
		this.baseUrl = baseUrl;
		// Precomputed HTTP Basic credential: "user:pw" becomes its Base64 form. getBytes() uses
		// the platform default charset, so non-ASCII credentials depend on the JVM setting.
		this.accessToken = Base64.encodeBase64String((username + ":" + password).getBytes());
	}

	/** Gets the pull request matching the given id and repository name. **/
	public BitbucketServerPullRequest.PullRequest getPullRequest(long pullRequestId, String repositoryName)
			throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId);
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, BitbucketServerPullRequest.PullRequest.class);
	}

	/** Gets all pull requests of the given repository name. **/
	public List<BitbucketServerPullRequest.PullRequest> getOpenPullRequests(String repositoryName)
			throws ServiceCallException {
		String url = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests";
		// The pagination helper merges all pages, so the returned list holds every pull request,
		// not just the first page.
		return executeAndParseGetRequestWithPagination(url, accessToken, BitbucketServerPullRequest.PullRequests.class)
				.getValues();
	}

	/** Gets all outgoing pull requests of the given repository name for the given source branch. **/
	public List<BitbucketServerPullRequest.PullRequest> getOpenPullRequestsForSourceBranch(String repositoryName,
			String sourceBranchRefId) throws ServiceCallException {
		// sourceBranchRefId is appended unencoded, so it must not contain characters that break
		// the query string.
		String url = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests?direction=outgoing&at="
				+ sourceBranchRefId;
		return executeAndParseGetRequestWithPagination(url, accessToken, BitbucketServerPullRequest.PullRequests.class)
				.getValues();
	}

	/** Gets the BitbucketRepository matching the given repository name. **/
	public BitbucketInstallationRepositories.InstallationRepository getBitbucketRepository(String repositoryName)
			throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName);
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, BitbucketInstallationRepositories.InstallationRepository.class);
	}

	/** Gets all webhooks that are registered to the given repositoryName. **/
	public List<BitbucketWebHooks.WebHook> getRepositoryWebHooks(String repositoryName) throws ServiceCallException {
		String url = baseUrl + API_ENDPOINT + repositoryName + "/webhooks";
		return executeAndParseGetRequestWithPagination(url, accessToken,
				BitbucketWebHooks.WebHooks.class).getValues();
	}

	/** Gets the git repository http url to the given repository. **/
	public Optional<String> getRepositoryHttpCloneUrl(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName);
		request.setHeader("Authorization", " Basic " + accessToken);
		// An empty Optional is returned when the repository reports no HTTP clone URL. Request
		// failures still throw.
		return executeAndParseGetRequest(request, BitbucketInstallationRepositories.InstallationRepository.class)
				.getCloneUrl();
	}

	/** Gets the Bitbucket server version. **/
	public String getServerVersion() throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_URI + "application-properties");
		request.setHeader("Authorization", " Basic " + accessToken);
		BitbucketVersionInformation version = executeAndParseGetRequest(request, BitbucketVersionInformation.class);
		return version.version;
	}

	/** Creates a new web hook to the given repository. **/
	public void createRepositoryWebHook(String repositoryName, String webHookUrl, String[] webHookEvents)
			throws ServiceCallException, UnsupportedEncodingException {
		BitbucketWebHooks.WebHook hook = new BitbucketWebHooks.WebHook("Melnevo Web Hook", webHookUrl,
				webHookEvents, true);
		HttpPost postRequest = new HttpPost(baseUrl + API_ENDPOINT + repositoryName + "/webhooks");
		processPutOrPostRequest(postRequest, hook);
	}

	/** Updates a web hook to be used for the given repository. **/
	public void updateRepositoryWebHook(int webHookId, String repositoryName, String webHookUrl, String[] webHookEvents)
			throws ServiceCallException, UnsupportedEncodingException {
		BitbucketWebHooks.WebHook hook = new BitbucketWebHooks.WebHook("Melnevo Web Hook", webHookUrl,
				webHookEvents, true);
		HttpPut putRequest = new HttpPut(baseUrl + API_ENDPOINT + repositoryName + "/webhooks/" + webHookId);
		processPutOrPostRequest(putRequest, hook);
	}

	/**
	 * Sets a new status for the given commit.
	 */
	public void postNewCommitStatus(CommitStatus status, String commit) throws UnsupportedEncodingException, ServiceCallException {
		// The build-status API lives under a different root than API_URI and is addressed only by
		// commit hash, with no repository name.
		HttpPost postRequest = new HttpPost(baseUrl + "/rest/build-status/1.0/commits/" + commit);
		processPutOrPostRequest(postRequest, status);
	}

	/** Puts a new pull request description for the given pull request object. **/
	public void putPullRequestDescription(String repositoryName, long pullRequestId, int lastVersion,
										  String newDescription, BitbucketServerPullRequest.Reviewer[] reviewers) throws ServiceCallException {
		HttpPut putRequest = new HttpPut(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId);
		try {
			// lastVersion must match the server's current pull request version, otherwise the
			// update is rejected.
			processPutOrPostRequest(putRequest, new BitbucketServerPullRequest.BitbucketPullRequestDescription(
					pullRequestId, lastVersion, newDescription, reviewers));
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException(e.getMessage(), e);
		}
	}

	/** Gets the pull request changes of the given pull request. **/
	public BitbucketPullRequestChanges.PullRequestChanges getPullRequestChanges(String repositoryName,
																				long pullRequestId) throws ServiceCallException {
		String url = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/changes";
		return executeAndParseGetRequestWithPagination(url, accessToken,
				BitbucketPullRequestChanges.PullRequestChanges.class);
	}

	/** Gets the pull request diffs of the given pull request. **/
	public BitbucketPullRequestDiffs.PullRequestDiffs getPullRequestDiff(String repositoryName,
																		 long pullRequestId) throws ServiceCallException {
		HttpGet request = new HttpGet(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId + "/diff");
		request.setHeader("Authorization", " Basic " + accessToken);
		return executeAndParseGetRequest(request, BitbucketPullRequestDiffs.PullRequestDiffs.class);
	}

	/** Gets all pull request comments of the given path. **/
	public List<BitbucketServerPullRequestComment.PullRequestComment> getPullRequestCommentsForPath(
			String repositoryName, long pullRequestId, String path) throws ServiceCallException {
		try {
			// The path is URL-encoded because file paths may contain spaces or other reserved
			// characters.
			String url = baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/" + pullRequestId
					+ "/comments?path=" + URLEncoder.encode(path, FileSystemUtils.UTF8_ENCODING);
			return executeAndParseGetRequestWithPagination(url, accessToken,
					BitbucketServerPullRequestComment.PullRequestComments.class).getValues();
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException(e.getMessage(), e);
		}
	}

	/**
	 * Deletes a pull request comment.
	 *
	 * @param pullRequestId  id of the pull request
	 * @param commentId      comment id
	 * @param commentVersion comment version
	 * @throws ServiceCallException if an error occurred in the machine man client.
	 */
	public void deletePullRequestComment(String repositoryName, long pullRequestId, long commentId,
										 long commentVersion) throws ServiceCallException {
		// The version parameter must be the comment's current version for the delete to be
		// accepted.
		HttpDelete deleteRequest = new HttpDelete(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/"
				+ pullRequestId + "/comments/" + commentId + "?version=" + commentVersion);
		processDeleteRequest(deleteRequest);
	}

	/** Posts a new pull request comment on the given pull request id and comment text. **/
	public void postPullRequestComment(String repositoryName, long pullRequestId,
									   BitbucketServerPullRequestComment.PullRequestInlineComment comment) throws ServiceCallException, UnsupportedEncodingException {
		HttpPost postRequest = new HttpPost(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/"
				+ pullRequestId + "/comments");
		processPutOrPostRequest(postRequest, comment);
	}

	/** Puts a new pull request review on the given pull request id. **/
	public void putPullRequestReview(String repositoryName, long pullRequestId, String userSlug,
									 BitbucketCodeStatus.CodeStatus codeStatus) throws ServiceCallException, UnsupportedEncodingException {
		// userSlug identifies the participant whose review status is set. It is appended
		// unencoded.
		HttpPut postRequest = new HttpPut(baseUrl + API_ENDPOINT + repositoryName + "/pull-requests/"
				+ pullRequestId + "/participants/" + userSlug);
		processPutOrPostRequest(postRequest, codeStatus);
	}

	/** Executes a given POST or PUT request with the passed serializable object. **/
	private void processPutOrPostRequest(HttpEntityEnclosingRequestBase request, Object objectToSerialize)
			throws UnsupportedEncodingException, ServiceCallException {
		setPutAndPostRequestHeaders(request);
		BitbucketUtils.executePutOrPostRequest(request, objectToSerialize);
	}

	/** Sets the headers for put and post requests. **/
	private void setPutAndPostRequestHeaders(HttpEntityEnclosingRequestBase request) {
		// setHeader is used for Content-Type, while the other headers are added. The request
		// objects here are freshly created, so there are no duplicates.
		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		request.addHeader("Authorization", "Basic " + accessToken);
		// Bitbucket Server's XSRF check rejects state-changing REST calls without this header.
		request.addHeader("X-Atlassian-Token", "no-check");
	}

	/** Executes a given delete request. **/
	private void processDeleteRequest(HttpDelete deleteRequest) throws ServiceCallException {
		deleteRequest.setHeader("Authorization", " Basic " + accessToken);
		BitbucketUtils.executeDeleteRequest(deleteRequest);
	}

	/** Executes the given request and pages the result set if neccessary. **/
	private static <T extends BitbucketPagination<S>, S> T executeAndParseGetRequestWithPagination(String url, String accessToken,
																								   Class<T> expectedType) throws ServiceCallException {
		// The limit is added once, and every follow-up page reuses this URL, so the page size
		// stays constant.
		String urlWithPageLimitParam = appendPageLimitParameterToUrl(url);
		HttpGet request = new HttpGet(urlWithPageLimitParam);
		request.setHeader("Authorization", " Basic " + accessToken);
		T dataObject = executeAndParseGetRequest(request, expectedType);
		// The values are copied into a new list because setValues on the last page replaces that
		// page's list with the merged result.
		List<S> result = new ArrayList<>(dataObject.getValues());
		while (dataObject.hasNextPage()) {
			// The URL already has a query string after appendPageLimitParameterToUrl, so "&" is
			// always correct here.
			request = new HttpGet(urlWithPageLimitParam + "&start=" + dataObject.getNextPageStart());
			request.setHeader("Authorization", " Basic " + accessToken);
			dataObject = executeAndParseGetRequest(request, expectedType);
			result.addAll(dataObject.getValues());
		}
		// The returned object is the last page's wrapper, with its values replaced by all
		// accumulated items. Other paging fields reflect the last page.
		dataObject.setValues(result);
		return dataObject;
	}

	/**
	 * Appends a suffix to the given URL in order to set the maximum amount of objects which get provided by one
	 * page.
	 */
	private static String appendPageLimitParameterToUrl(String url) {
		// The pattern requires letters right after "?". A URL whose first parameter name contains
		// digits or underscores would get a second "?".
		boolean containsQueryParam = QUERY_PARAM_PATTERN.matcher(url).find();
		if (containsQueryParam) {
			url += "&";
		} else {
			url += "?";
		}
		// For example, ".../webhooks" becomes ".../webhooks?limit=10000", and
		// ".../pull-requests?direction=outgoing&at=x" becomes "...&limit=10000".
		return url + "limit=" + PAGE_LIMIT;
	}

	/** Executes a given GET request and parses it into the given object type. **/
	private static <T> T executeAndParseGetRequest(HttpRequestBase request, Class<T> expectedType) throws ServiceCallException {
		// Any status other than 200 is treated as a failure by the shared executor.
		return GithubMachineManClient.executeAndParseRequest(request, 200, expectedType, null,
				ContentType.APPLICATION_JSON.toString());
	}

	/**
	 * Only the version field of the application properties response is mapped.
	 */
	private static class BitbucketVersionInformation {
		@JsonProperty("version")
		private String version;
	}

}
