package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes information about open merge requests with a GitLab repository
 * regularly.
 */
@ASolmeRioProcessor
public class GitLabMergeRequestSynchronizer extends MergeRequestSynchronizerBase<GitLabMergeRequestProvider> {

	/** The name of the GitLab repository. */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	/** The identifier of the account used to connect to GitLab. */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
	public String accountIdentifier;

	/**
	 * Builds a fresh client from the configured account's URI and token on every call.
	 */
	@Override
	protected GitLabMergeRequestProvider createMergeRequestProvider() throws StorageException {
		ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
		return new GitLabMergeRequestProvider(repositoryName, client);
	}
}
