package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.BitbucketCloudClient;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest.PullRequest;
import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * A parameter object to facilitate communication with a Bitbucket repository.
 */
public class BitbucketCloudClientHelper implements ISolmeRioParameterObject {

	/** Build repository name. */
	@ASolmeRioFieldParameter(parameter = "bitbucket-repository", attribute = "name")
	public String repositoryName;

	/**
	 * Index of the {@link BitbucketInstallation}s to access the repository.
	 */
	@ASolmeRioFieldParameter(parameter = "bitbucket-installations", attribute = "r-global")
	public BitbucketCloudInstallationIndex installationIndex;

	/**
	 * The index with all access tokens.
	 */
	@ASolmeRioFieldParameter(parameter = "access-tokens", attribute = "rw-global")
	public AccessTokenIndex accessTokenIndex;

	/** Required no-args constructor. */
	public BitbucketCloudClientHelper() {
	}

	/** Constructor that initializes the needed information. */
	public BitbucketCloudClientHelper(String repositoryName, BitbucketCloudInstallationIndex installationIndex,
			AccessTokenIndex accessTokenIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	/**
	 * Gives a {@link PullRequest} PullRequest for the given pull request id.
	 *
	 * @throws StorageException      when the {@link BitbucketInstallation} of the repository cannot be
	 *                               read.
	 * @throws ServiceCallException  when the pull request could not be retrieved.
	 */
	public PullRequest getPullRequest(long pullRequestId) throws ServiceCallException, StorageException {
		// Each public call resolves the installation and builds a fresh client, so changes in the
		// installation index take effect on the next call.
		BitbucketInstallation installation = getBitbucketInstallation();
		BitbucketCloudClient bitbucketClient = new BitbucketCloudClient(installation.getInstallationUsername(),
				installation.getClientKey(), installation.getSharedSecret(), accessTokenIndex);
		return bitbucketClient.getPullRequest(repositoryName, pullRequestId);
	}

	/**
	 * Returns a list of all open {@link PullRequest}s for the given {@link BitbucketInstallation}.
	 *
	 * @throws StorageException      when the storage cannot be accessed.
	 * @throws ServiceCallException  when the pull request could not be retrieved.
	 */
	public List<PullRequest> getAllPullRequestsForInstallation(BitbucketInstallation installation)
			throws ServiceCallException, StorageException {
		BitbucketCloudClient bitbucketClient = new BitbucketCloudClient(installation.getInstallationUsername(),
				installation.getClientKey(), installation.getSharedSecret(), accessTokenIndex);
		// The wrapper returned by Arrays.asList is fixed-size: callers cannot add or remove
		// elements.
		return Arrays.asList(bitbucketClient.getAllOpenPullRequests(repositoryName).getValues());
	}

	/**
	 * Replaces the shortened commit hash with the full one.
	 *
	 * @param shortenedHash The shortened hash representation of the commit.
	 * 
	 * @throws StorageException      when the {@link BitbucketInstallation} of the repository cannot be
	 *                               read.
	 * @throws ServiceCallException  when the full commit hash could not be retrieved.
	 */
	public String getFullCommitHash(String shortenedHash) throws ServiceCallException, StorageException {
		BitbucketInstallation installation = getBitbucketInstallation();
		BitbucketCloudClient bitbucketClient = new BitbucketCloudClient(installation.getInstallationUsername(),
				installation.getClientKey(), installation.getSharedSecret(), accessTokenIndex);
		return bitbucketClient.getFullCommitHash(repositoryName, shortenedHash);
	}

	/**
	 * Returns the corresponding {@link BitbucketInstallation} for the repository. This can be an installation on a
	 * team or user account.
	 *
	 * @throws StorageException when the {@link BitbucketInstallation} of the repository cannot be read.
	 */
	public BitbucketInstallation getBitbucketInstallation() throws StorageException {
		// Only the part before the first slash is used, e.g. "team/repo" yields "team". A name
		// without a slash uses the whole name.
		String[] parts = repositoryName.split("/");
		// An absent installation makes get() throw NoSuchElementException rather than
		// StorageException.
		return installationIndex.getBitbucketInstallationForTeamOrUsername(parts[0]).get();
	}

	/**
	 * Post a commit status to the status API for the given commit and repository.
	 *
	 * @throws StorageException             when the {@link BitbucketInstallation} of the repository cannot be
	 *                                      read.
	 * @throws UnsupportedEncodingException when an access token for the
	 *                                      repository could not be retrieved.
	 * @throws ServiceCallException         when the commit status could not be posted.
	 */
	public void postNewCommitStatus(CommitStatus status, String commit)
			throws StorageException, UnsupportedEncodingException, ServiceCallException {
		BitbucketInstallation installation = getBitbucketInstallation();
		BitbucketCloudClient bitbucketClient = new BitbucketCloudClient(installation.getInstallationUsername(),
				installation.getClientKey(), installation.getSharedSecret(), accessTokenIndex);
		// The commit is passed as given; posting to a shortened hash is not expanded here.
		bitbucketClient.postCommitStatus(status, repositoryName, commit);
	}

	/** Creates a new {@link BitbucketCloudClient} for the repository. */
	public BitbucketCloudClient createClient() throws StorageException {
		BitbucketInstallation installation = getBitbucketInstallation();
		return new BitbucketCloudClient(installation.getInstallationUsername(), installation.getClientKey(),
				installation.getSharedSecret(), accessTokenIndex);
	}
}
