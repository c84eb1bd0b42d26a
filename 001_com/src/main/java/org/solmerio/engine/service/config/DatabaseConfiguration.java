package org.solmerio.engine.service.config;

import java.io.File;

/** Settings of the database the server stores its data in. */
public class DatabaseConfiguration {

	/** The kinds of databases. */
	public enum EDatabaseType {

		/** An embedded key-value store in a directory of the local disk. */
		EMBEDDED(true),

		/** A Cassandra cluster. */
		CASSANDRA(false),

		/** Main memory only (data is lost on shutdown). */
		MEMORY(false);

		/** Whether the data is kept on the local disk. */
		private final boolean localDiskBased;

		/**
		 * Only EMBEDDED passes true, so the cache size and storage directory matter only for that
		 * type.
		 */
		private EDatabaseType(boolean localDiskBased) {
			this.localDiskBased = localDiskBased;
		}

		/** @see #localDiskBased */
		public boolean isLocalDiskBased() {
			return localDiskBased;
		}
	}

	/** The kind of database. */
	private final EDatabaseType databaseType;

	/** The cache size in megabytes (for databases on the local disk). */
	private final int cacheSizeMB;

	/** The directory of the data (for databases on the local disk). */
	private final File storageDirectory;

	/** The Cassandra settings, or {@code null} if Cassandra is not used. */
	private final CassandraConfiguration cassandraConfiguration;

	/** Constructor. */
	public DatabaseConfiguration(EDatabaseType databaseType, int cacheSizeMB, File storageDirectory,
			CassandraConfiguration cassandraConfiguration) {
		// Nothing is checked against the type; Cassandra settings may be given for EMBEDDED or
		// MEMORY, and a null directory may be given for EMBEDDED.
		this.databaseType = databaseType;
		this.cacheSizeMB = cacheSizeMB;
		this.storageDirectory = storageDirectory;
		this.cassandraConfiguration = cassandraConfiguration;
	}

	/** @see #databaseType */
	public EDatabaseType getDatabaseType() {
		return databaseType;
	}

	/** @see #cacheSizeMB */
	public int getCacheSizeMB() {
		return cacheSizeMB;
	}

	/** @see #storageDirectory */
	public File getStorageDirectory() {
		return storageDirectory;
	}

	/** Returns whether the data is stored in Cassandra. */
	public boolean isCassandraConfigurationUsed() {
		// Both conditions must hold. A CASSANDRA type without settings, or settings with another
		// type, gives false, so a null check on getCassandraConfiguration alone is not the same
		// test.
		return databaseType == EDatabaseType.CASSANDRA && cassandraConfiguration != null;
	}

	/** @see #cassandraConfiguration */
	public CassandraConfiguration getCassandraConfiguration() {
		return cassandraConfiguration;
	}
}
