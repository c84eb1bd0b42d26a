package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of descriptors of repository connectors that reach their repository with the stored credentials of an
 * account. The account's URL, user name and password are read on {@link #init(ConfigurationInitializationContext)}.
 */
public abstract class CredentialsBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	/** The account whose credentials are used. */
	@ConfigExposed(name = "Account", description = "The account credentials (URL, user name and password) used for the repository.")
	protected AccountCredentials accountIdentifier;

	/** The URL of the account (with the path suffix, see {@link #handlePathSuffix()}). */
	protected transient String url;

	/** The user name of the account. */
	protected transient String username;

	/** The password of the account. */
	protected transient String password;

	/** Constructor. */
	protected CredentialsBasedRepositoryConnectorDescriptorBase(ERepositoryConnector repositoryConnector,
			String defaultBranchName) {
		super(repositoryConnector, defaultBranchName);
	}

	/** Reads the credentials of the account. */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// Without an account the credential fields stay null; validate reports it.
		if (accountIdentifier == null) {
			return;
		}
		try {
			ExternalCredentials credentials = context.getExternalCredentialsProvider()
					.getExternalCredentials(accountIdentifier.getAccountIdentifier());
			// An unknown account leaves url null, which validate reports as unknown.
			if (credentials != null) {
				url = credentials.uri;
				username = credentials.username;
				password = credentials.password;
				// Only runs when the URL was read, so the suffix is never appended to a missing
				// URL.
				handlePathSuffix();
			}
		} catch (StorageException e) {
			throw new ProjectConfigurationException(
					"Could not read account " + accountIdentifier.getAccountIdentifier() + ": " + e.getMessage(), e);
		}
	}

	/** Appends the path suffix to the URL of the account (connectors that use the suffix differently override). */
	protected void handlePathSuffix() {
		url = concatenateAllNonEmpty(url, pathSuffix);
	}

	/** Adds the account to the parameters. */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// Checked before the base parameters are added, so the trigger gets nothing when the
		// account is missing.
		if (accountIdentifier == null) {
			throw new ProjectConfigurationException("No account given for repository " + repositoryIdentifier);
		}
		trigger.addBlockParameter("account.value", accountIdentifier.getAccountIdentifier());
		super.setCommonParameters(trigger);
	}

	/** Also checks that the account exists. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		if (accountIdentifier == null) {
			throw new ConnectorValidationException("No account given.");
		}
		// url is only set by init for a found account, so this also fails if init was not run.
		if (url == null) {
			throw new ConnectorValidationException("Unknown account: " + accountIdentifier.getAccountIdentifier());
		}
	}
}
