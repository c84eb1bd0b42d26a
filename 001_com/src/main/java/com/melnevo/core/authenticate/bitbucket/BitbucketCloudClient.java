package com.melnevo.core.authenticate.bitbucket;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest.PullRequest;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Client of the Bitbucket Cloud REST API (2.0) acting as the installation of
 * the Bitbucket app on a team or user account.
 */
public class BitbucketCloudClient {

	/** Separator of the parts of the account identifier. */
	private static final String ACCOUNT_IDENTIFIER_SEPARATOR = "#:#";

	/** Number of items requested per page. */
	private static final int PAGE_SIZE = 50;

	/** Media type of the answers. */
	private static final String JSON = ContentType.APPLICATION_JSON.getMimeType();

	/** The team or user the app is installed on. */
	private final String installationUsername;

	/** Client key of the installation. */
	private final String clientKey;

	/** Secret shared with the installation. */
	private final String sharedSecret;

	/** Cache of the access tokens. */
	private final AccessTokenIndex accessTokenIndex;

	/** Constructor. */
	public BitbucketCloudClient(String installationUsername, String clientKey, String sharedSecret,
			AccessTokenIndex accessTokenIndex) {
		this.installationUsername = installationUsername;
		this.clientKey = clientKey;
		this.sharedSecret = sharedSecret;
		this.accessTokenIndex = accessTokenIndex;
	}

	/** Returns an access token of the installation. */
	public String getInstallationToken() throws StorageException, ServiceCallException {
		// Each call asks the token cache first, so a token exchange with Bitbucket happens only
		// when no valid cached token exists.
		return BitbucketUtils.getInstallationToken(accessTokenIndex, installationUsername, clientKey, sharedSecret);
	}

	/**
	 * Returns the installation's user name, client key and shared secret joined by
	 * "#:#", as needed to obtain tokens again with
	 * {@link BitbucketUtils#getInstallationToken(AccessTokenIndex, String, String, String)}.
	 */
	public String getConcatenatedInfoForAccountIdentifier() {
		// None of the three parts may contain "#:#". Otherwise the joined string cannot be split
		// back into user name, client key and shared secret.
		return installationUsername + ACCOUNT_IDENTIFIER_SEPARATOR + clientKey + ACCOUNT_IDENTIFIER_SEPARATOR
				+ sharedSecret;
	}

	/** Returns the pull request with the given ID of the repository ("team/repository"). */
	public PullRequest getPullRequest(String repositoryName, long pullRequestId)
			throws ServiceCallException, StorageException {
		// The repository name is inserted unencoded, so its "/" supplies the "team/repository"
		// path segments.
		return get(BitbucketUtils.getApiUrl() + "repositories/" + repositoryName + "/pullrequests/" + pullRequestId, PullRequest.class);
	}

	/** Returns all open pull requests of the repository ("team/repository"). */
	public BitbucketPullRequest.PullRequests getAllOpenPullRequests(String repositoryName)
			throws ServiceCallException, StorageException {
		List<PullRequest> pullRequests = new ArrayList<>();
		// Only the first URL is built here. Each following URL is taken verbatim from the page's
		// "next" link, and no "next" ends the loop.
		String url = BitbucketUtils.getApiUrl() + "repositories/" + repositoryName + "/pullrequests?state=OPEN&pagelen=" + PAGE_SIZE;
		while (url != null) {
			BitbucketPullRequest.PullRequests page = get(url, BitbucketPullRequest.PullRequests.class);
			// getValues() yields an empty array for a missing list, so such a page adds nothing.
			pullRequests.addAll(Arrays.asList(page.getValues()));
			url = page.getNext();
		}
		// The merged result carries no "next" URL, because all pages are already included.
		return new BitbucketPullRequest.PullRequests(pullRequests.toArray(new PullRequest[0]));
	}

	/** Returns the full hash of the commit with the given (shortened) hash. */
	public String getFullCommitHash(String repositoryName, String shortenedHash)
			throws ServiceCallException, StorageException {
		// Bitbucket resolves a shortened hash to its commit; only the full hash of the answer is
		// returned.
		return get(BitbucketUtils.getApiUrl() + "repositories/" + repositoryName + "/commit/" + shortenedHash,
				BitbucketPullRequest.Commit.class).getHash();
	}

	/** Posts the given build status for the commit of the repository ("team/repository"). */
	public void postCommitStatus(CommitStatus status, String repositoryName, String commit)
			throws ServiceCallException, StorageException, UnsupportedEncodingException {
		HttpPost request = new HttpPost(
				BitbucketUtils.getApiUrl() + "repositories/" + repositoryName + "/commit/" + commit + "/statuses/build");
		// Headers must be set before executePutOrPostRequest, which sends the request as given.
		// This request accepts any 2xx status, unlike get(), which expects 200.
		request.setHeader("Authorization", "Bearer " + getInstallationToken());
		BitbucketUtils.executePutOrPostRequest(request, status);
	}

	/** Returns the repositories of the team or user the app is installed on. */
	public BitbucketInstallationRepositories getInstallationRepositories()
			throws ServiceCallException, StorageException {
		List<BitbucketInstallationRepositories.InstallationRepository> repositories = new ArrayList<>();
		// Lists the repositories of the installation's own account, following "next" links until
		// none remain.
		String url = BitbucketUtils.getApiUrl() + "repositories/" + installationUsername + "?pagelen=" + PAGE_SIZE;
		while (url != null) {
			BitbucketInstallationRepositories page = get(url, BitbucketInstallationRepositories.class);
			repositories.addAll(page.getValues());
			url = page.getNext();
		}
		// The combined list has no "next" URL.
		return new BitbucketInstallationRepositories(repositories);
	}

	/**
	 * Returns the nicknames of the users with explicit permissions on the
	 * repository ("team/repository").
	 */
	public List<String> getCollaboratorUsernames(String repositoryName)
			throws ServiceCallException, StorageException {
		// A limit of 2 keeps any further "/" inside the second part: "team/repo" gives ["team",
		// "repo"]. A name without "/" is rejected before any request.
		String[] workspaceAndSlug = repositoryName.split("/", 2);
		if (workspaceAndSlug.length < 2) {
			throw new ServiceCallException("Invalid repository name " + repositoryName + ", expected team/repository");
		}
		List<String> usernames = new ArrayList<>();
		String url = BitbucketUtils.getApiUrl() + "workspaces/" + workspaceAndSlug[0] + "/permissions/repositories/"
				+ workspaceAndSlug[1] + "?pagelen=" + PAGE_SIZE;
		while (url != null) {
			RepositoryPermissions page = get(url, RepositoryPermissions.class);
			// A page without values ends the paging, even if it names a next page.
			if (page.values == null) {
				break;
			}
			for (RepositoryPermission permission : page.values) {
				// Entries lacking a user or nickname are skipped rather than added as null.
				if (permission != null && permission.user != null && permission.user.nickname != null) {
					usernames.add(permission.user.nickname);
				}
			}
			// A null "next" ends the loop.
			url = page.next;
		}
		return usernames;
	}

	/** Executes a GET request with the installation's token and parses the answer. */
	private <T> T get(String url, Class<T> expectedType) throws ServiceCallException, StorageException {
		// Only status 200 is accepted. Each request fetches the token anew, which comes from the
		// cache while it is still valid.
		return GithubMachineManClient.executeAndParseRequest(new HttpGet(url), 200, expectedType,
				getInstallationToken(), JSON);
	}

	/** A page of repository permissions. */
	private static class RepositoryPermissions {

		/** The permissions. */
		@JsonProperty("values")
		private List<RepositoryPermission> values = new ArrayList<>();

		/** URL of the next page or null. */
		@JsonProperty("next")
		private String next;
	}

	/** Permission of a user on a repository. */
	private static class RepositoryPermission {

		/** The user. */
		@JsonProperty("user")
		private User user;
	}

	/** A user. */
	private static class User {

		/** The nickname (user name) of the user. */
		@JsonProperty("nickname")
		private String nickname;
	}
}
