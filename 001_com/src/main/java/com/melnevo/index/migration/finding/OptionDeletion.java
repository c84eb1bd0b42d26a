package com.melnevo.index.migration.finding;

import com.melnevo.core.migration.MigrationException;

import org.w3c.dom.Document;

/** Removes an old option without creating a new one. Same as {@link OptionReplacement} with null newName and newGroup */
public class OptionDeletion extends OptionReplacement {

	/**
	 * @param name
	 *            The name of the option to delete.
	 * @param group
	 *            The group name of the option to delete.
	 */
	public OptionDeletion(String name, String group) {
		// The null new name and group are harmless only because migrate is overridden, so
		// createNew is never called.
		super(name, group, null, null);
	}

	@Override
	public void migrate(Document document) throws MigrationException {
		// Skips the base flow entirely, so any removed value is discarded.
		removeOld(document);
	}
}
