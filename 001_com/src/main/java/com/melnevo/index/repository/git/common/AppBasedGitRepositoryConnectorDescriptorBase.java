/*
 * Sets up a git connector descriptor whose init takes the global storage system from the
 * initialization context and opens the access token index in it, leaving both in protected fields
 * for subclasses, which can rely on them only after init has run. The constructor hides the
 * "Account" option.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.authenticate.index.AccessTokenIndex;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public abstract class AppBasedGitRepositoryConnectorDescriptorBase extends GitRepositoryManagementConnectorDescriptorBase {

	/** The global storage system */
	protected SchemaAwareStorageSystem globalStorageSystem;

	/** The access token index */
	protected AccessTokenIndex accessTokenIndex;

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// The context is stored before the try block, so it stays set even when opening the index
		// fails.
		this.context = context;
		try {
			this.globalStorageSystem = context.getGlobalStorageSystem();

			accessTokenIndex = globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null);
		} catch (StorageException e) {
			// Storage failures surface to callers only as configuration errors.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Creates a new instance.
	 *
	 * @param type the connector type.
	 */
	protected AppBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector type) {
		super(type);

		hideOption("Account");
	}

}
