package org.solmerio.engine.index.configuration.model;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** What a connector descriptor is given when it is initialized for a project. */
public class ConfigurationInitializationContext {

	/** Why a configuration is initialized. */
	public enum EInitializationReason {

		/** A user creates or changes a project. */
		PROJECT_CREATION,

		/** A project is restored from a backup. */
		BACKUP,

		/** Any other reason, e.g. validation or reading a stored configuration. */
		OTHER;
	}

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** The user who initiated the initialization, if known. */
	private final Optional<String> username;

	/** Why the configuration is initialized. */
	private final EInitializationReason reason;

	/** Constructor. */
	public ConfigurationInitializationContext(IndexLayer indexLayer, Optional<String> username,
			EInitializationReason reason) {
		this.indexLayer = indexLayer;
		// An empty Optional means the user is not known.
		this.username = username;
		this.reason = reason;
	}

	/** @see #indexLayer */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** @see #username */
	public Optional<String> getUsername() {
		return username;
	}

	/** @see #reason */
	public EInitializationReason getReason() {
		return reason;
	}

	/** Opens the global storage system. */
	public SchemaAwareStorageSystem getGlobalStorageSystem() throws StorageException {
		// Each call goes to the index layer; nothing is cached here.
		return indexLayer.openGlobalStorageSystem();
	}

	/** Returns a provider that looks credentials up in the global credentials index. */
	public IExternalCredentialsProvider getExternalCredentialsProvider() {
		// The index is opened on each lookup, not when the provider is created, so the provider
		// holds only the index layer.
		return credentialsName -> indexLayer.openGlobalIndex(ExternalCredentialsIndex.class)
				.getExternalCredentials(credentialsName);
	}
}
