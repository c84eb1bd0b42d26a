/*
 * Builds the merge-request provider for a synchronizing processor whose repository name and
 * account identifier are injected from its repository-name and auth parameters. Both fields must
 * be set before createMergeRequestProvider runs. It looks up the external credentials by the
 * account identifier, then passes their uri, username and password, together with the repository
 * name, to a new client with the system default retry policy.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implements a {@link MergeRequestSynchronizerBase} for AzureDevOps Git.
 */
@ASolmeRioProcessor
public class AzureDevOpsGitMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<AzureDevOpsGitMergeRequestProvider> {

	/** See {@link AzureDevOpsGitRepositoryConnectorDescriptor#init} */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	/** Identifier of the external account credentials. */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
	public String accountIdentifier;

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider() throws StorageException {
		try {
			ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
			AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials.uri, credentials.username,
					credentials.password, repositoryName, TimeoutRetryPolicy.SYSTEM_DEFAULT);
			return new AzureDevOpsGitMergeRequestProvider(repositoryName, client);
		} catch (ProjectConfigurationException e) {
			// Configuration errors from the credentials lookup or the client are rethrown as
			// StorageException, the only checked exception this method declares.
			throw new StorageException(e);
		}
	}
}
