package org.solmerio.engine.persistence.index.schema;

/**
 * Options of the store of an index.
 */
public enum EStorageOption {

	/** Values are compressed. */
	COMPRESSED,

	/** Data is kept per branch and commit. */
	BRANCHED,

	/** The store is left unchanged when the history of a project is rolled back. */
	NO_ROLLBACK,

	/** The store is included in backups. */
	BACKUP,

	/** The store may be mounted from another storage system. */
	MOUNTABLE,

	/** Values are encrypted at rest. */
	ENCRYPTED,

	/** Writes of a commit are only visible to that commit until it is done. */
	COMMIT_ISOLATED
}
