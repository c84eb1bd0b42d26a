package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.store.StorageException;

/** Looks up external credentials by their name. */
@FunctionalInterface
public interface IExternalCredentialsProvider {

	/** Returns the credentials of the given name or {@code null}. */
	ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException;
}
