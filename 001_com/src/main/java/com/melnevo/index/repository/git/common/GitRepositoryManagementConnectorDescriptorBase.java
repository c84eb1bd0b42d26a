package com.melnevo.index.repository.git.common;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.version.Version;

/**
 * Base class for all connectors for repositories whose management we can support via suitable REST APIs or similar.
 * These connectors additionally create a pull request synchronizer in their
 * {@link #configureProject(ProjectCreationProxy)} method.
 */
public abstract class GitRepositoryManagementConnectorDescriptorBase extends
		VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** Options that can be reused for child classes. */
	public static final String REPOSITORY_NAME_OPTION_NAME = "Repository name";

	@ConfigExposed(name = REPOSITORY_NAME_OPTION_NAME, description = "The name of the repository, e.g. 'cqse/melnevo-python-client'.", visibility = EConfigVisibility.DEFAULT)
	protected String repositoryName;

	/** Access to Melnevo server options. */
	protected ServerOptionIndex serverOptionIndex;

	/**
	 * Create the descriptor and hide some advanced options
	 * ({@link org.solmerio.engine.index.configuration.model.AbstractConnectorDescriptor#hideOption(String)}) that we
	 * do not support for this type of connector.
	 */
	protected GitRepositoryManagementConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType);
		// Default polling interval of one hour (60 * 60 = 3600 seconds), set before autoExpose so
		// the exposed option starts from this value.
		pollingIntervalSeconds = 60 * 60;
		autoExpose();
		// These options are hidden because this connector type derives the repository from the
		// management API settings rather than from a path suffix or an SSH key.
		hideOption("Path suffix");
		hideOption("SSH Private Key ID");
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		try {
			// Server options are read later, for example by subclasses that need the instance base
			// URL during validation; a storage failure here aborts configuration.
			serverOptionIndex = context.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class, null);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		// The synchronizer is created only after the base configuration, so the repository
		// identifier and common triggers already exist when it is registered.
		createPullRequestSynchronizer(proxy);
	}

	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		super.storeConfigurationData(projectStorageSystem);

		RepositoryToTriggerMappingIndex repositoryToTriggerMappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		// Maps the repository name to the change retriever trigger, so incoming events for that
		// repository can be routed to this project's trigger.
		repositoryToTriggerMappingIndex.insertMapping(getRepositoryName(), changeRetrieverTriggerName);
	}

	private void createPullRequestSynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getPullRequestSynchronizerClass());
		setPullRequestSynchronizerParameters(trigger);
		proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/**
	 * Configures the trigger that synchronizes pull requests. May be overridden to include further parameters.
	 */
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) {
		// The synchronizer runs once a day, that is 24 * 60 * 60 = 86400 seconds.
		trigger.addBlockParameter(getRepositoryNameBlockParameter(), getRepositoryName());
		// run once a day
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Integer.toString(24 * 60 * 60));
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		trigger.addBlockParameter(getRepositoryNameBlockParameter(), repositoryName);
	}

	protected String getRepositoryName() {
		return repositoryName;
	}

	/** Returns name of block parameter containing the repository name. May differ for different connectors. */
	protected abstract String getRepositoryNameBlockParameter();

	/** Returns the processor class that synchronizes the pull requests/merge requests of the repository. */
	protected abstract Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass();

	/**
	 * Returns true if the current version (only major and minor are considered) is older than the given minimum
	 * version.
	 */
	protected static boolean isOutdatedServerVersion(Version minimumVersion, String currentVersion) {
		// Expects at least "major.minor"; a version without a dot throws
		// ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException. For
		// example "7.3.1" becomes 7.3, and the patch part is ignored.
		String[] splitVersion = currentVersion.split("\\.");
		Version serverVersion = new Version(Integer.parseInt(splitVersion[0]), Integer.parseInt(splitVersion[1]));

		// Outdated when the minimum is strictly greater, so for a minimum of 7.3, the version
		// "7.3.0" is not outdated but "7.2.9" is.
		return minimumVersion.compareTo(serverVersion) > 0;
	}

}
