/*
 * Gives the generic update trigger its Azure DevOps pieces: a provider per repository and an
 * annotation trigger. Unlike the synchronizer, it resolves credentials from the global and project
 * storage systems for the AZURE_DEVOPS_GIT connector. It then hands them to the client as a single
 * object.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.tfs.IPullRequestRestClient;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implements {@link MergeRequestUpdateTriggerBase} for AzureDevOps Git.
 */
public class AzureDevOpsGitMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<AzureDevOpsGitMergeRequestProvider, IPullRequestRestClient.PullRequest> {

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider(
			SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName)
			throws StorageException {

		// This call sits outside the try, so only the client's ProjectConfigurationException is
		// wrapped into StorageException below.
		ExternalCredentials credentials = extractCredentials(globalStorageSystem,
				projectStorageSystem, repositoryName, ERepositoryConnector.AZURE_DEVOPS_GIT);

		try {
			AzureDevOpsGitClient client = new AzureDevOpsGitClient(credentials, repositoryName,
					TimeoutRetryPolicy.SYSTEM_DEFAULT);

			return new AzureDevOpsGitMergeRequestProvider(repositoryName, client);
		} catch (ProjectConfigurationException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
		// Returns a new annotation trigger instance on each call.
		return new AzureDevOpsGitMergeRequestAnnotationTrigger();
	}

}
