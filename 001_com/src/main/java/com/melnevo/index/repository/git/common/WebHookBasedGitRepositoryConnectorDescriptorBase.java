/*
 * Base descriptor for connectors that install a webhook in the hosted repository. validate first
 * requires an instance base URL, read from the server option index opened in the inherited init,
 * and then runs the inherited checks. configureProject makes sure the hook exists before the
 * inherited project setup runs, unless the feature toggle turns off automatic webhook creation.
 * The remaining overrides give triggers the account credentials, the repository URL and the block
 * parameter name used for the repository name.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.EFindingsBadgePosition;

import java.io.UnsupportedEncodingException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Base class for all connectors for repositories for which we set up a webhook. These connectors handle creating
 * webhooks in their overriding {@link #configureProject(ProjectCreationProxy)} method.
 */
public abstract class WebHookBasedGitRepositoryConnectorDescriptorBase extends GitRepositoryManagementConnectorDescriptorBase {

	public static final String FINDINGS_BADGE_POSITION_OPTION_NAME = "Findings badge position";
	/**
	 * Unless the option is changed, the findings badge is shown at the top of the pull request.
	 */
	public static final EFindingsBadgePosition FINDINGS_BADGE_POSITION_DEFAULT = EFindingsBadgePosition.TOP;

	@ConfigExposed(name = FINDINGS_BADGE_POSITION_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The position of where to display the findings badge in the pull request.")
	protected EFindingsBadgePosition findingsBadgePosition = FINDINGS_BADGE_POSITION_DEFAULT;

	protected WebHookBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		try {
			// The base URL check runs before super.validate, so a missing base URL is reported
			// ahead of branching or overlap errors.
			if (BaseUrlOption.getBaseUrl(serverOptionIndex) == null) {
				throw new ConnectorValidationException(
						"Instance base URL not configured! Please ask your Melnevo administrator to configure the base URL.");
			}
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
		super.validate();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		try {
			// The hook is set up before super.configureProject, so a failed hook setup aborts
			// configuration before any trigger is created.
			if (!EFeatureToggle.DISABLE_AUTOMATIC_WEBHOOK_CREATION.isEnabled()) {
				ensureHookIsConfigured();
			}
		} catch (StorageException | ServiceCallException | UnsupportedEncodingException e) {
			// Storage, service-call and encoding errors from the hook setup are all wrapped into
			// one configuration exception.
			throw new ProjectConfigurationException(e);
		}
		super.configureProject(proxy);
	}

	/**
	 * Ensures that a hook for this project is configured and active in the corresponding repository.
	 */
	protected abstract void ensureHookIsConfigured()
			throws StorageException, ServiceCallException, UnsupportedEncodingException;

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) {
		super.setPullRequestSynchronizerParameters(trigger);
		// Adds the account identifier under auth.account-credentials, in addition to the
		// repository name and the daily period that the inherited method sets.
		trigger.addBlockParameter("auth.account-credentials", accountIdentifier.getAccountIdentifier());
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		// Adds the connector's url field as the repository path on every trigger that receives the
		// common parameters.
		trigger.addBlockParameter("repository-path.value", url);
	}

	@Override
	protected String getRepositoryNameBlockParameter() {
		// Used by the inherited methods as the parameter key under which the repository name is
		// passed to triggers.
		return "repository-name.value";
	}
}
