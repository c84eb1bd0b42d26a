package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/**
 * Connects to a Git repository hosted by GitLab. This class is very nearly a
 * plain {@link WebHookBasedGitRepositoryConnectorBase}, the only difference being the
 * user name with which the GitLab token is used.
 */
public class GitLabRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	/**
	 * GitLab tokens are used with a fixed user name rather than the configured one.
	 */
	@Override
	protected String getUsername() {
		return GitLabRepositoryConnectorDescriptor.GITLAB_TOKEN_USER_NAME;
	}

}
