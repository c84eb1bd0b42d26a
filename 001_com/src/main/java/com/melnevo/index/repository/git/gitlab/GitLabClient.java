/*
 * Wraps the GitLab REST API v4 for projects, project hooks, merge requests and their discussions
 * and notes. Each public method builds a URL from the base URL and the URL-encoded repository
 * name, then passes the request to executeAndParseRequest or executeRequest. Those set the
 * Private-Token header, open a fresh HTTP client for the call, check the status code against the
 * method and, when parsing, deserialize the JSON body. Multi-page lists go through
 * getWithPagination, which follows each response's next link. Every client gets a
 * UriPreservingInterceptor so the encoded path reaches the server unchanged.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.core.rest.HttpPaginationUtils;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A client for GitLab REST API
 */
public class GitLabClient {

	/**
	 * Appended to the base URL in the constructor, so every resource path below is relative to the
	 * v4 API root.
	 */
	private static final String API_ENDPOINT = "api/v4/";

	/**
	 * Ends in "api/v4/", so callers concatenate resource paths such as "projects/..." directly,
	 * without adding a separator.
	 */
	private final String baseUrl;

	/** Access token sent with every request for authentication. */
	private final String accessToken;

	/**
	 * Returns a {@link GitLabClient} instance.
	 */
	public GitLabClient(String baseUrl, String accessToken) {
		// The slash is ensured before appending the API path, so a base URL given with or without
		// a trailing slash yields the same "<base>/api/v4/".
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/") + API_ENDPOINT;
		this.accessToken = accessToken;
	}

	/**
	 * Get a project by its repository name.
	 */
	public GitLabProject getProject(String repositoryName) throws ServiceCallException {
		// The repository name goes into the path as one segment, so a name like "group/project" is
		// encoded to "group%2Fproject" to be read as a single project identifier.
		HttpGet request = new HttpGet(this.baseUrl + "projects/" + encodeRepository(repositoryName));
		return executeAndParseRequest(request, GitLabProject.class);
	}

	/**
	 * Gets all hooks of the given repository.
	 */
	public List<GitLabHook> listProjectHooks(String repositoryName) throws ServiceCallException {
		HttpGet request = new HttpGet(this.baseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks");
		// The JSON array is parsed into an array and wrapped as a fixed-size list. No next links
		// are followed here, unlike in getWithPagination.
		return Arrays.asList(executeAndParseRequest(request, GitLabHook[].class));
	}

	/**
	 * Creates a hook for the given repository and URL.
	 */
	public void createProjectHook(String repositoryName, String targetUrl)
			throws ServiceCallException, UnsupportedEncodingException {
		HttpPost request = new HttpPost(this.baseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks");
		createOrUpdateProjectHook(request, targetUrl);
	}

	/**
	 * Updates a hook for the given repository and URL.
	 */
	public void updateProjectHook(int hookId, String repositoryName, String targetUrl)
			throws ServiceCallException, UnsupportedEncodingException {
		HttpPut request = new HttpPut(
				this.baseUrl + "projects/" + encodeRepository(repositoryName) + "/hooks/" + hookId);
		createOrUpdateProjectHook(request, targetUrl);
	}

	/**
	 * Shared by create and update, which send the same JSON-serialized hook for the target URL.
	 * Only the expected status differs, in executeRequestAndCheckStatus: 201 for POST and 200 for
	 * PUT.
	 */
	private void createOrUpdateProjectHook(HttpEntityEnclosingRequestBase putOrPostRequest, String targetUrl)
			throws ServiceCallException, UnsupportedEncodingException {
		GitLabHook hook = new GitLabHook(targetUrl, true, true, false);
		putOrPostRequest.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		putOrPostRequest.setEntity(new StringEntity(JsonUtils.serializeToJSON(hook)));
		executeAndParseRequest(putOrPostRequest, GitLabHook.class);
	}

	public GitLabMergeRequest getMergeRequest(String repositoryName, long mergeRequestId) throws ServiceCallException {
		HttpGet request = new HttpGet(
				this.baseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests/" + mergeRequestId);
		return executeAndParseRequest(request, GitLabMergeRequest.class);
	}

	public void updateMergeRequestDescription(String repositoryName, long mergeRequestId, String newDescription)
			throws ServiceCallException {
		HttpPut request = new HttpPut(
				this.baseUrl + "projects/" + encodeRepository(repositoryName) + "/merge_requests/" + mergeRequestId);
		// This endpoint gets a form-encoded body rather than JSON.
		// executeAndParseRequestWithParameters encodes the name/value pairs as the request entity.
		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("description", newDescription));
		executeAndParseRequestWithParameters(request, parameters, GitLabMergeRequest.class);
	}

	/**
	 * Returns the array class whose component type is the given class.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T[]> getArrayClass(Class<T> clazz) {
		// A generic array class cannot be written as a literal, so a zero-length array of the
		// component type is created just to read its class. For example, GitLabMergeRequest gives
		// GitLabMergeRequest[].class, which the JSON parser needs to read a top-level array.
		return (Class<? extends T[]>) Array.newInstance(clazz, 0).getClass();
	}

	/**
	 * The URL must already end in "?" or "&", because the page-size parameter is appended without
	 * a separator. The callers' URLs end in "&" and "?" for this reason.
	 */
	private <T> List<T> getWithPagination(String url, Class<T> expectedClass) throws ServiceCallException {
		// A one-element array holds the current URL so the lambda below can overwrite it. A plain
		// local variable could not be reassigned inside a lambda.
		String[] urlArray = { url + "per_page=100" };
		List<T> result = new ArrayList<>();
		// Each pass fetches one page. Before the body is parsed, the response processor replaces
		// the URL with the response's next link. The loop ends once extractNextLink yields null,
		// and the results of all pages are collected in page order.
		while (urlArray[0] != null) {
			T[] values = executeAndParseRequest(new HttpGet(urlArray[0]), getArrayClass(expectedClass),
					response -> urlArray[0] = HttpPaginationUtils.extractNextLink(response));
			result.addAll(Arrays.asList(values));
		}
		return result;
	}

	public List<GitLabMergeRequest> listOpenMergeRequests(String repositoryName) throws ServiceCallException {
		// The trailing "&" lets getWithPagination append per_page directly. The state=opened
		// filter limits the list to open merge requests.
		String url = this.baseUrl + "projects/" + encodeRepository(repositoryName)
				+ "/merge_requests?state=opened&scope=all&";
		return getWithPagination(url, GitLabMergeRequest.class);
	}

	public GitLabMergeRequest getMergeRequestWithChanges(String repositoryName, long mergeRequestId)
			throws ServiceCallException {
		// Requests the changes endpoint of the merge request rather than the plain one used by
		// getMergeRequest.
		HttpGet request = new HttpGet(String.format("%sprojects/%s/merge_requests/%d/changes", this.baseUrl,
				encodeRepository(repositoryName), mergeRequestId));
		return executeAndParseRequest(request, GitLabMergeRequest.class);
	}

	public List<GitLabDiscussion> listMergeRequestDiscussions(String repositoryName, long mergeRequestId)
			throws ServiceCallException {
		// Ends in "?" because getWithPagination appends per_page as the first query parameter.
		String url = String.format("%sprojects/%s/merge_requests/%s/discussions?", this.baseUrl,
				encodeRepository(repositoryName), mergeRequestId);
		return getWithPagination(url, GitLabDiscussion.class);
	}

	public GitLabDiscussion createMergeRequestDiscussion(String repositoryName, long mergeRequestId, GitLabNote note)
			throws ServiceCallException, UnsupportedEncodingException {
		HttpPost request = new HttpPost(
				String.format("%sprojects/%s/merge_requests/%s/discussions", this.baseUrl,
						encodeRepository(repositoryName), mergeRequestId));
		request.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		request.setEntity(new StringEntity(JsonUtils.serializeToJSON(note), ContentType.APPLICATION_JSON));
		return executeAndParseRequest(request, GitLabDiscussion.class);
	}

	public void resolveMergeRequestDiscussion(String repositoryName, long mergeRequestId, String discussionId)
			throws ServiceCallException {
		// Resolution is requested through a query parameter. The response body is not parsed; the
		// status only has to be 200.
		HttpPut request = new HttpPut(
				String.format("%sprojects/%s/merge_requests/%s/discussions/%s?resolved=true", this.baseUrl,
						encodeRepository(repositoryName), mergeRequestId, discussionId));
		executeRequest(request);
	}

	public void deleteMergeRequestNote(String repositoryName, long mergeRequestId, int noteId)
			throws ServiceCallException {
		// A DELETE must answer with status 204 in executeRequestAndCheckStatus, and any other
		// status throws.
		HttpDelete request = new HttpDelete(String.format("%sprojects/%s/merge_requests/%s/notes/%s", this.baseUrl,
				encodeRepository(repositoryName), mergeRequestId, noteId));
		executeRequest(request);
	}

	private static String encodeRepository(String repositoryName) throws ServiceCallException {
		try {
			// The checked encoding exception is turned into a ServiceCallException that names the
			// repository, so callers deal with a single exception type.
			return URLEncoder.encode(repositoryName, FileSystemUtils.UTF8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException("Encoding " + repositoryName + " failed: " + e.getMessage(), e);
		}
	}

	private <T> T executeAndParseRequestWithParameters(HttpEntityEnclosingRequestBase request,
			List<NameValuePair> parameters, Class<T> expectedType) throws ServiceCallException {
		try {
			// The form entity replaces any entity already set on the request before it is
			// executed.
			request.setEntity(new UrlEncodedFormEntity(parameters, FileSystemUtils.UTF8_ENCODING));
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException("Encoding failed: " + e.getMessage(), e);
		}
		return executeAndParseRequest(request, expectedType);
	}

	private <T> T executeAndParseRequest(HttpRequestBase request, Class<T> expectedType) throws ServiceCallException {
		// Passes no response processor, so the body is parsed right after the status check.
		return this.executeAndParseRequest(request, expectedType, null);
	}

	/**
	 * Uses the same header and client setup as the three-argument executeAndParseRequest but does
	 * not read or parse the body. It serves calls whose answer needs only a status check.
	 */
	private HttpResponse executeRequest(HttpRequestBase request) throws ServiceCallException {
		// GitLab authenticates the request via the private token header
		request.setHeader("Private-Token", this.accessToken);
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder()
				.addInterceptorFirst(new UriPreservingInterceptor(request.getURI())).build()) {
			return executeRequestAndCheckStatus(request, client);
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		} catch (ParseException e) {
			throw new ServiceCallException(
					"Parsing HTTP response from " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the given request on the given client. If the response status code is not the one expected for the
	 * request method, throws a {@link ServiceCallException}.
	 */
	private static HttpResponse executeRequestAndCheckStatus(HttpRequestBase request, CloseableHttpClient client)
			throws IOException, ServiceCallException {
		HttpResponse response = client.execute(request);
		// Expected status by method: POST expects 201, DELETE 204, and every other method 200. Any
		// other code, including other 2xx codes, counts as a failure and the response body goes
		// into the message.
		int expectedCode = 200;
		if (request.getMethod().equals("POST")) {
			expectedCode = 201;
		} else if (request.getMethod().equals("DELETE")) {
			expectedCode = 204;
		}
		if (response.getStatusLine().getStatusCode() != expectedCode) {
			String responseString = EntityUtils.toString(response.getEntity());
			throw new ServiceCallException(
					"Executing request " + request.getRequestLine() + " failed: " + response.getStatusLine()
							+ "\n" + responseString);
		}
		return response;
	}

	/**
	 * Executes the given request and parses result as expected type.
	 *
	 * @param responseProcessor will be called with the response before its body is parsed. Can be {@code null}.
	 */
	private <T> T executeAndParseRequest(HttpRequestBase request, Class<T> expectedType,
			CollectionUtils.ConsumerWithException<HttpResponse, ServiceCallException> responseProcessor)
			throws ServiceCallException {
		// GitLab authenticates the request via the private token header
		request.setHeader("Private-Token", this.accessToken);
		// A new client is built per request and closed by try-with-resources, so the body is read
		// inside this block, before the client closes.
		try (CloseableHttpClient client = HttpClientUtils.createHttpClientBuilder()
				.addInterceptorFirst(new UriPreservingInterceptor(request.getURI())).build()) {
			HttpResponse response = executeRequestAndCheckStatus(request, client);
			// The processor runs before the entity is consumed, so it can read headers such as
			// pagination links. A ServiceCallException it throws propagates unchanged.
			if (responseProcessor != null) { responseProcessor.accept(response); }
			return JsonUtils.deserializeFromJson(EntityUtils.toString(response.getEntity()), expectedType);
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(),
					e);
		} catch (ParseException e) {
			throw new ServiceCallException(
					"Parsing HTTP response from " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (SolmeRioException e) {
			throw new ServiceCallException("JSON deserialization of response from " + request.getRequestLine()
					+ " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Prevents the wrapping of the URI by Apache HTTP client, so the already encoded URI of the original request is
	 * sent unchanged.
	 */
	private final class UriPreservingInterceptor implements HttpRequestInterceptor {

		/**
		 * URI of the request as the caller built it, with its percent-encoding intact.
		 */
		private final URI originalUri;

		private UriPreservingInterceptor(URI originalUri) {
			this.originalUri = originalUri;
		}

		@Override
		public void process(HttpRequest request, HttpContext unused) {
			// The URI can only be reset on an HttpRequestWrapper. Any other request type stops
			// execution with an AssertionError.
			if (!(request instanceof HttpRequestWrapper)) {
				throw new AssertionError(
						"Expected request to be HttpRequestWrapper, but was " + request.getClass());
			}

			HttpRequestWrapper wrapper = (HttpRequestWrapper) request;
			// Restores the caller's URI on the wrapper, so an encoded segment such as %2F in the
			// repository name is sent as is.
			wrapper.setURI(originalUri);
		}

	}
}
