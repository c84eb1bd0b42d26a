/*
 * Replaces the text of a TFS Work Item Tracker connector's "type" child with "Azure DevOps
 * Boards".
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Changes the TFS Work Item Tracker connector type to Azure DevOps Boards.
 */
public class ProjectVersion16TfsWorkItemTrackerRenameMigration extends ConnectorMigrationBase {

	public ProjectVersion16TfsWorkItemTrackerRenameMigration() {
		super("TFS Work Item Tracker");
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		// Expects connectorElement to have a "type" child; no options element is looked up here,
		// unlike the typo migration.
		XMLUtils.getNamedChild(connectorElement, "type").setTextContent("Azure DevOps Boards");
	}
}
