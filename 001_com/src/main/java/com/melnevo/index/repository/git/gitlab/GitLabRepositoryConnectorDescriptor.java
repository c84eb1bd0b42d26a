/*
 * Configures a GitLab repository connector. init looks the project up through the GitLab API,
 * switches the user name to the token user and replaces the configured URL with the project's HTTP
 * clone URL. ensureHookIsConfigured makes sure a project hook points at the server's web-hook
 * endpoint, moving a hook from the legacy endpoint when it finds one. The remaining overrides name
 * the GitLab-specific processors that the base descriptor wires in.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Factory for creating {@link GitLabRepositoryConnector GitLabRepositoryConnectors}.
 */
public class GitLabRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/** The legacy Melnevo end point for outgoing GitLab messages. */
	public static final String LEGACY_GITLAB_HOOK_END_POINT = "gitlab-hook";

	/** The Melnevo API end point for outgoing GitLab messages. */
	public static final String GITLAB_HOOK_END_POINT = "api/gitlab/web-hook";

	/** The user name with which the GitLab token is bound for API calls. */
	final static String GITLAB_TOKEN_USER_NAME = "gitlab-ci-token";

	/**
	 * Client used to retrieve information from and send notifications to
	 * GitLab.
	 */
	@SuppressWarnings("hiding")
	private GitLabClient client;

	/**
	 * Registers this descriptor with the base class for the GITLAB connector type.
	 */
	public GitLabRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITLAB);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		if (url == null) {
			// Unknown account: validate() refuses it.
			return;
		}
		// The client takes the configured URL before url is overwritten below, so it keeps
		// pointing at the API server and not at the clone URL.
		client = new GitLabClient(url, password);
		try {
			// Any failing lookup aborts configuration with a ProjectConfigurationException,
			// leaving username and url unchanged.
			GitLabProject project = client.getProject(getRepositoryName());
			username = GITLAB_TOKEN_USER_NAME;
			url = project.getHttpUrlToRepo();
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	protected void ensureHookIsConfigured()
			throws StorageException, ServiceCallException, UnsupportedEncodingException {
		// Both URLs share the server base URL from the options; with base B they are B +
		// "gitlab-hook" and B + "api/gitlab/web-hook".
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_GITLAB_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITLAB_HOOK_END_POINT;

		List<GitLabHook> hooks = client.listProjectHooks(getRepositoryName());

		// A legacy hook counts only if it signals both push and merge request events; the first
		// such hook is moved to the new URL and nothing else is done.
		Optional<GitLabHook> legacyMatchingHook = hooks.stream().filter(
				hook -> legacyUrl.equals(hook.getUrl()) && hook.signalsPushEvents()
						&& hook.signalsMergeRequestEvents())
				.findFirst();

		if (legacyMatchingHook.isPresent()) {
			client.updateProjectHook(legacyMatchingHook.get().getId(), getRepositoryName(), expectedUrl);
			return;
		}

		// With no legacy hook, a hook on the new URL with both event kinds means nothing is left
		// to do. Otherwise a new hook is created, even if a hook on that URL already exists with
		// fewer events.
		boolean hasMatchingHook = hooks.stream()
				.anyMatch(hook -> expectedUrl.equals(hook.getUrl()) &&
						hook.signalsPushEvents() && hook.signalsMergeRequestEvents());
		if (hasMatchingHook) {
			return;
		}
		client.createProjectHook(getRepositoryName(), expectedUrl);
	}

	/**
	 * This method and the three overrides after it select the GitLab variants of the content
	 * updater, change retriever, synchronizer and annotation trigger.
	 */
	@Override
	protected String getContentUpdaterBlockName() {
		return GitLabContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitLabChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		return GitLabMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GitLabMergeRequestAnnotationTrigger.class;
	}
}
