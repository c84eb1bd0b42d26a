package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.tfs.IRepositoryRestClient;
import com.melnevo.core.tfs.ISubscriptionRestClient.Subscription;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The {@link AzureDevOpsGitRepositoryConnectorDescriptor} reads the values required by
 * {@link AzureDevOpsGitRepositoryConnector} and makes sure that the AzureDevOps webhooks are created correctly (see
 * {@link #ensureHookIsConfigured()}).
 */
public class AzureDevOpsGitRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/** REST path of Melnevo's legacy git web hook endpoint. */
	public static final String LEGACY_AZURE_HOOK_END_POINT = "azure-devops-hook";

	/** REST path of Melnevo's git web hook endpoint. */
	public static final String AZURE_HOOK_END_POINT = "api/azure-devops-git/web-hook";

	private AzureDevOpsGitClient client;

	private String repositoryId;

	private String projectId;

	/** Constructor */
	public AzureDevOpsGitRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.AZURE_DEVOPS_GIT);
	}

	public String getName() {
		return ERepositoryConnector.AZURE_DEVOPS_GIT.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		try {
			// The client is built from the user-given url, but the url is replaced below by the
			// remote URL that the service reports.
			client = new AzureDevOpsGitClient(url, username, password, repositoryName,
					TimeoutRetryPolicy.SYSTEM_DEFAULT);

			// Looks up the repository once so that its id and project id are at hand for matching
			// and creating web hooks later.
			IRepositoryRestClient.Repository repository = client.getRepository(client.getRepositoryName());
			url = repository.getRemoteUrl();
			repositoryId = repository.getId();
			projectId = repository.getProjectId();
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Makes sure that the Melnevo webhook endpoints webhooks are configured for AzureDevOps Git in the project under
	 * consideration. If this is already the case, then no new webhook will be created.
	 *
	 * @throws ServiceCallException If the communication with AzureDevOps fails.
	 */
	@Override
	protected void ensureHookIsConfigured() throws StorageException, ServiceCallException {
		// Hooks that still point at the legacy endpoint are moved to the current endpoint rather
		// than duplicated.
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_AZURE_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + AZURE_HOOK_END_POINT;

		// Requires:
		// - Code pushed
		// - Pull request created
		// - Pull request updated
		List<String> expectedEvents = Arrays.asList("git.push", "git.pullrequest.created", "git.pullrequest.updated");

		// Fetches all hook subscriptions once; the legacy and current checks below both filter
		// this same list.
		List<Subscription> webHooks = client.getHookSubscriptions();

		List<Subscription> existingLegacyWebHooks = filterHooksUsingUrlAndEvents(webHooks, legacyUrl, expectedEvents);

		if (!existingLegacyWebHooks.isEmpty()) {
			// Each matching legacy hook keeps its event type and is only redirected to the
			// expected URL.
			for (Subscription hook : existingLegacyWebHooks) {
				client.replaceRepositoryWebHook(hook.getId(), repositoryId, projectId,
						expectedUrl, hook.getEventType());
			}
		}

		// Events already covered by a redirected legacy hook need no new hook; if all three are
		// covered, nothing more is done.
		Set<String> remainingEvents = getEventsNotAvailableInWebHooks(existingLegacyWebHooks, expectedEvents);
		if (remainingEvents.isEmpty()) {
			return;
		}
		List<Subscription> existingWebHooks = filterHooksUsingUrlAndEvents(webHooks, expectedUrl,
				remainingEvents);
		// If every missing event already has a current hook, the events are taken as covered.
		if (getEventsNotAvailableInWebHooks(existingWebHooks, remainingEvents).isEmpty()) {
			return;
		}

		// Only events not found on any current hook are created, e.g. if only "git.push" exists,
		// hooks are created for the two pull request events.
		Set<String> hookEvents = getEventsNotAvailableInWebHooks(existingWebHooks, remainingEvents);

		client.createRepositoryWebHooks(repositoryId, projectId, expectedUrl, hookEvents);
	}

	private List<Subscription> filterHooksUsingUrlAndEvents(
			List<Subscription> webHooks, String expectedUrl, Collection<String> expectedEvents) {
		// A hook matches only if it is enabled, targets the given URL, belongs to this repository
		// and project, and has one of the given event types.
		return CollectionUtils.filter(webHooks, hook -> hook.isEnabled()
				&& hook.getConsumerInputs().getUrl().equals(expectedUrl)
				&& hook.getPublisherInputs().getRepositoryId().equals(repositoryId)
				&& hook.getPublisherInputs().getProjectId().equals(projectId)
				&& CommonUtils.isOneOf(hook.getEventType(), expectedEvents));
	}

	/**
	 * Returns the set of events that do not already exist in AzureDevOps Web-hooks.
	 */
	private static Set<String> getEventsNotAvailableInWebHooks(List<Subscription> webHooks,
			Collection<String> eventList) {
		// Returns the given events minus those that the hooks already carry.
		List<String> existingEvents = CollectionUtils.map(webHooks, Subscription::getEventType);
		return CollectionUtils.subtract(eventList, existingEvents);
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return AzureDevOpsGitChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		return AzureDevOpsGitMergeRequestSynchronizer.class;
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return AzureDevOpsGitContentUpdater.class.getName();
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return AzureDevOpsGitMergeRequestAnnotationTrigger.class;
	}
}
