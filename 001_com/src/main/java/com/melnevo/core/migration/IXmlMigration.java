package com.melnevo.core.migration;

import org.w3c.dom.Document;

/** A migration step that changes a parsed XML document in place. */
public interface IXmlMigration {

	/** Migrates the given document in place. */
	void migrate(Document document) throws MigrationException;
}
