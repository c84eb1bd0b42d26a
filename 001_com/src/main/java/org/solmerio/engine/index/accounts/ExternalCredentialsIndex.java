package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index of the {@link ExternalCredentials}, by their name. */
@Index(name = ExternalCredentialsIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
public class ExternalCredentialsIndex extends SerializationBasedValueIndexBase<ExternalCredentials>
		implements IGlobalIndex, IExternalCredentialsProvider {

	/** Name of the index. */
	public static final String INDEX_NAME = "external-credentials";

	/** Constructor. */
	public ExternalCredentialsIndex(IStore store) {
		super(store);
	}

	/** Returns the credentials of the given name or {@code null}. */
	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		// A null name never has an entry, so it gives null without reaching the store.
		if (credentialsName == null) {
			return null;
		}
		return getValue(credentialsName);
	}

	/** Stores the credentials under their name. */
	public void setExternalCredentials(ExternalCredentials credentials) throws StorageException {
		// The key is the credentials' own name, so getExternalCredentials finds them under that
		// name. Credentials given as null throw a NullPointerException here.
		setValue(credentials.credentialsName, credentials);
	}
}
