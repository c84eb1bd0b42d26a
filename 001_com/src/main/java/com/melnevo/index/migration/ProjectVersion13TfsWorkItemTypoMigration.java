/*
 * Renames an option entry of TFS Work Item Tracker connectors from "Retrive parent links" to
 * "Retrieve parent links". Nothing changes when the connector has no options element or no entry
 * under the misspelled name.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fixes the name of the retrieveParentLinks option, that was incorrectly named "Retrive parent links" before.
 */
public class ProjectVersion13TfsWorkItemTypoMigration extends ConnectorMigrationBase {

	/**
	 * Must match the stored entry name exactly, misspelling included, or getEntryElement finds
	 * nothing.
	 */
	public static final String RETRIEVE_PARENT_LINKS_TYPO = "Retrive parent links";

	public ProjectVersion13TfsWorkItemTypoMigration() {
		super("TFS Work Item Tracker");
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		// The two early returns leave connectors without options, or without the misspelled entry,
		// untouched, so a second run changes nothing.
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		if (optionsElement == null) {
			return;
		}

		Element entryElement = getEntryElement(optionsElement, RETRIEVE_PARENT_LINKS_TYPO);
		if (entryElement == null) {
			return;
		}

		renameEntry(entryElement, "Retrieve parent links");
	}
}
