/*
 * Supplies the GitLab parts of the generic merge request update flow: a provider built from
 * credentials found for the repository name, and a GitLabMergeRequestAnnotationTrigger that
 * annotates the requests.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A trigger that handles updates of GitLab merge requests.
 */
public class GitLabMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GitLabMergeRequestProvider, GitLabMergeRequest> {

	@Override
	protected GitLabMergeRequestProvider createMergeRequestProvider(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName)
			throws StorageException {
		// Credentials are looked up in both the global and the project storage, for the GITLAB
		// connector of this repository.
		ExternalCredentials credentials =
				extractCredentials(globalStorageSystem, projectStorageSystem, repositoryName, ERepositoryConnector.GITLAB);
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
		return new GitLabMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
		// Each call returns a new trigger, so its lazily created client is not shared with other
		// triggers.
		return new GitLabMergeRequestAnnotationTrigger();
	}
}
