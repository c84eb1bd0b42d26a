/*
 * Handles a job that reports one updated merge request and brings the project's MergeRequestIndex
 * in line with the remote platform. The job parameter's first line names the merge request, and a
 * subclass-built provider fetches it. The request is then either removed from the index or
 * re-associated with its head commit. In the second case an annotation trigger is also run for
 * that commit. Static helpers compose and split the job parameter and resolve a repository's
 * connector configuration and credentials, which subclasses use when building their provider.
 */
package com.melnevo.index.merge_request;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for triggers that are executed when a merge request is opened/updated. Fetches the merge request,
 * updates it in the {@link MergeRequestIndex} and, for open merge requests, executes an annotation trigger.
 */
public abstract class MergeRequestUpdateTriggerBase<Provider extends MergeRequestProvider<PlatformSpecificMergeRequest>, PlatformSpecificMergeRequest>
		extends PrivilegedTriggerBase {

	@Override
	public final void execute() throws SolmeRioException {
		// Only the first line of the job parameter is parsed as the identifier; any further line
		// is the extra parameter read by getJobExtraParameter.
		MergeRequestIdentifier mergeRequestIdentifier = getMergRequestIdentifierFromJobParameters();

		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		SchemaAwareStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(jobDescriptor.getProjectName());
		// Both indexes come from the storage of the job's own project, so removals and
		// re-associations affect only that project.
		MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		RepositoryRevisionIndex repositoryRevisionIndex = projectStorageSystem
				.openProjectIndex(RepositoryRevisionIndex.class, null);

		try {
			Provider provider = createMergeRequestProvider(globalStorageSystem, projectStorageSystem,
					mergeRequestIdentifier.repositoryName);

			// Delegates to the overridable execute, so subclasses can change how the merge request
			// is fetched while keeping this setup and the exception wrapping.
			execute(mergeRequestIdentifier, provider, mergeRequestIndex, repositoryRevisionIndex);

		} catch (ServiceCallException e) {
			// Remote failures are rethrown as SolmeRioException, the only checked exception this
			// entry point declares besides what that type covers.
			throw new SolmeRioException(e);
		}
	}

	/** Execute the given merge request. */
	protected void execute(MergeRequestIdentifier mergeRequestIdentifier, Provider provider,
			MergeRequestIndex mergeRequestIndex, RepositoryRevisionIndex repositoryRevisionIndex)
			throws StorageException, ServiceCallException {
		// The result may be null, which processMergeRequest treats like an unsupported request.
		PlatformSpecificMergeRequest platformMergeRequest = provider.getPlatformMergeRequest(mergeRequestIdentifier.id);
		processMergeRequest(mergeRequestIdentifier, platformMergeRequest, provider, mergeRequestIndex,
				repositoryRevisionIndex);
	}

	/** Processes the merge request and annotates it. */
    protected void processMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
                                       PlatformSpecificMergeRequest platformMergeRequest, Provider provider,
                                       MergeRequestIndex mergeRequestIndex, RepositoryRevisionIndex repositoryRevisionIndex)
			throws StorageException, ServiceCallException {
		// A null or unsupported request (by default a cross-repository one) is never converted;
		// its identifier is simply removed from the index.
		if (platformMergeRequest != null && provider.isMergeRequestSupported(platformMergeRequest)) {
			MergeRequest mergeRequest = provider.convertToMergeRequest(platformMergeRequest);
			// Any status other than OPEN drops the index entries and skips annotation.
			if (mergeRequest.status != EMergeRequestStatus.OPEN) {
				mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
			} else {
				// The index is updated to the new head commit before the annotation trigger runs.
				mergeRequestIndex.reassociateMergeRequest(mergeRequest);
				scheduleMergeRequestAnnotationTrigger(repositoryRevisionIndex, mergeRequest);
			}
		} else {
			// Merge requests that are missing on the remote server or not supported are dropped from the index
			mergeRequestIndex.removeMergeRequest(mergeRequestIdentifier);
		}
	}

	/** Instantiate the appropriate merge request provider instance for the concrete platform. */
	protected abstract Provider createMergeRequestProvider(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName)
			throws StorageException, ServiceCallException;

	/** Instantiate the appropriate trigger instance for the concrete platform. */
	protected abstract MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger();

    private void scheduleMergeRequestAnnotationTrigger(RepositoryRevisionIndex repositoryRevisionIndex,
                                                       MergeRequest mergeRequest) throws StorageException {
		// If the revision index does not yet know the head commit, no annotation trigger runs
		// during this job.
		Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstCommit(mergeRequest.sourceHead);
		if (commit.isPresent()) {
			MergeRequestAnnotationTriggerBase annotationTrigger = createMergeRequestAnnotationTrigger();
			// The annotation trigger gets a fresh job descriptor for the same project and the
			// found commit, and shares this trigger's index layer, logger, locks and other runtime
			// objects.
			annotationTrigger.init(
					new JobDescriptor(jobDescriptor.getProjectName(), annotationTrigger.getClass(), commit.get(),
							"Pullrequest trigger for pull request " + mergeRequest.identifier),
					indexLayer, getLogger(), specificationLoader, profilingMonitor, lockProvider, tempDirectory,
					instanceConfiguration, CollectionUtils.emptyConsumer());
			// Runs synchronously inside this job, so its exceptions propagate out of
			// processMergeRequest.
			annotationTrigger.execute();
		}
	}

	private MergeRequestIdentifier getMergRequestIdentifierFromJobParameters() {
		String parameter = StringUtils.getFirstLine(jobDescriptor.getParameter());
		return MergeRequestIdentifier.fromString(parameter);
	}

	/**
	 * Return the extra job parameter, will return null if no job parameter was specified
	 */
	protected final String getJobExtraParameter() {
		// With a limit of 2, everything after the first newline stays together, e.g. "<id>\nx\ny"
		// yields the extra parameter "x\ny".
		String[] params = jobDescriptor.getParameter().split("\n", 2);
		if (params.length < 2) {
			// A parameter without any newline has no extra part.
			return null;
		}
		return params[1];
	}

	/**
	 * Build the job parameter with an optional extra parameter line.
	 */
	public static String buildJobParameter(MergeRequestIdentifier identifier, String extraParam) {
		String parameter = identifier.toString();
		if (extraParam != null) {
			// Inverse of getJobExtraParameter: an extra value of "" produces "<id>\n", which
			// splits back into the identifier and "", so the empty value survives the round trip;
			// null produces no newline and reads back as null.
			parameter += "\n" + extraParam;
		}
		return parameter;
	}

	/**
	 * Extracts from the project configuration the connector configuration that is connected to the repository
	 * with the given <code>repositoryName</code> and <code>connector</code> type.
	 */
    private static ConnectorConfiguration extractConnectorConfiguration(SchemaAwareStorageSystem projectStorageSystem,
                                                                        String repositoryName, ERepositoryConnector connector) throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		List<ConnectorConfiguration> connectors = metaIndex.getValue(ProjectConfiguration.class)
				.getConnectorsByName(connector.getReadableName());
		// The "Repository name" option is compared case-insensitively; if several connectors
		// match, findAny may return any one of them.
		Optional<ConnectorConfiguration> configuration = connectors.stream().filter(
				connectorConfiguration -> repositoryName.equalsIgnoreCase(connectorConfiguration.getOptionValue("Repository name")))
				.findAny();
		if (!configuration.isPresent()) {
			// The message lists every configured repository name quoted and comma-separated, e.g.
			// 'a', 'b'; with no connectors of this type it shows ''.
			throw new StorageException("Failed to extract " + connector.getReadableName() + " connector "
											   + "for repository " + repositoryName + ". Tried to find '" + repositoryName
											   + "', but only found " + connectors.stream()
					.map(connectorConfiguration -> connectorConfiguration.getOptionValue("Repository name"))
					.collect(Collectors.joining("', '", "'", "'")));
		}
		return configuration.get();
	}

	/** Extracts corresponding credentials. */
	protected ExternalCredentials extractCredentials(SchemaAwareStorageSystem globalStorageSystem,
                                                     SchemaAwareStorageSystem projectStorageSystem, String repositoryName,
                                                     ERepositoryConnector connector) throws StorageException {
		// Resolving the connector first ties the credentials to the account configured for this
		// exact repository.
		ConnectorConfiguration configuration = extractConnectorConfiguration(projectStorageSystem, repositoryName,
				connector);
		return extractCredentials(configuration, globalStorageSystem);
	}

	/**
	 * Extracts a valid instance of {@link ExternalCredentials} for the given {@link ConnectorConfiguration}.
	 */
    public static ExternalCredentials extractCredentials(ConnectorConfiguration connectorConfiguration,
                                                         SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		String account = connectorConfiguration.getOptionValue("Account");
		// A connector without an "Account" option cannot yield credentials, so this fails early
		// with the connector's identifier in the message.
		if (account == null) {
			throw new StorageException(
					"Failed to extract account for connector with id " + connectorConfiguration.getIdentifier());
		}
		ExternalCredentialsIndex credentialsIndex = globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null);
		// Credentials are looked up by account name in the global index, so several projects can
		// share one account.
		ExternalCredentials credentials = credentialsIndex.getValue(account);
		// A missing entry is turned into a StorageException, so callers never receive null.
		if (credentials == null) {
			throw new StorageException("Failed to find credentials for account " + account);
		}
		return credentials;
	}
}
