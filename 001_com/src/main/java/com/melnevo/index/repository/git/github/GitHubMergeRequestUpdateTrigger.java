/*
 * Builds the GitHub-specific parts that the shared merge request update logic in the base class
 * needs. createMergeRequestProvider opens three global indexes from the global storage:
 * installations, server options and access tokens. It has a GitHubClientHelper create an
 * authenticated client, with helper failures raised as ServiceCallException. It then wraps that
 * client, with the helper's repository name, in a provider. createMergeRequestAnnotationTrigger
 * returns a new GitHub annotation trigger on every call.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.client.GitHubClient;

public class GitHubMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<GitHubMergeRequestProvider, PullRequest> {

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider(SchemaAwareStorageSystem globalStorageSystem,
																	SchemaAwareStorageSystem projectStorageSystem,
																	String repositoryName)
			throws StorageException, ServiceCallException {
		// The helper is tied to the repository name and the installation index, so the client it
		// creates belongs to the installation that covers that repository.
		GitHubClientHelper gitHubClientHelper = new GitHubClientHelper(repositoryName,
				globalStorageSystem.openGlobalIndex(GitHubInstallationIndex.class, null));

		GitHubClient client = gitHubClientHelper.createGitHubClient(
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null),
				globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null), ServiceCallException::new);

		// The name is read from the helper rather than from the argument, so the provider gets
		// whatever form the helper keeps.
		return new GitHubMergeRequestProvider(gitHubClientHelper.repositoryName, client);
	}

	@Override
	protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
		return new GitHubMergeRequestAnnotationTrigger();
	}
}
