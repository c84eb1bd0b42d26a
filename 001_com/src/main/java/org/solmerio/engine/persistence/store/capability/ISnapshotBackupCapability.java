package org.solmerio.engine.persistence.store.capability;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Capability of a storage system provider to write a consistent snapshot of all its data.
 */
public interface ISnapshotBackupCapability {

	/**
	 * Passes all data of all storage systems to the consumer: for each store
	 * {@link ISnapshotConsumer#startStore(String, String)}, its entries and
	 * {@link ISnapshotConsumer#endStore()}.
	 */
	void createSnapshotBackup(ISnapshotConsumer consumer) throws IOException, StorageException;

	/** Receives the data of a snapshot. */
	interface ISnapshotConsumer {

		/** Starts the data of a store of a storage system (partition). */
		void startStore(String partitionName, String storeName) throws IOException;

		/** Receives an entry of the current store. */
		void writeKeyValue(byte[] key, byte[] value) throws IOException;

		/** Ends the data of the current store. */
		void endStore() throws IOException;
	}
}
