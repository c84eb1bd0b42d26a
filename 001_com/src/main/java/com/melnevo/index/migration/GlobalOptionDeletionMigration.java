package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;

/**
 * {@link GlobalOptionMigrationBase} subclass for deleting global options
 */
public class GlobalOptionDeletionMigration extends GlobalOptionMigrationBase {

	/** Constructor for deleting the given global option */
	public GlobalOptionDeletionMigration(String globalOptionName) throws MigrationException {
		// Deletion is selected by transformOptionName returning null.
		super(globalOptionName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String transformOptionName() {
		// A null name makes the base class remove the whole entry.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String transformOptionValue(String textContent) {
		// Not called, since the option is deleted.
		return null;
	}

}
