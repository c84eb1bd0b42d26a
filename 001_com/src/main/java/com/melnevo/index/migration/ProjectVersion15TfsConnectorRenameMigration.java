/*
 * Replaces the text of a TFS connector's "type" child with "Azure DevOps TFVC (TFS)".
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Changes the TFS connector type to Azure DevOps TFVC (TFS).
 */
public class ProjectVersion15TfsConnectorRenameMigration extends ConnectorMigrationBase {

	public ProjectVersion15TfsConnectorRenameMigration() {
		super("TFS");
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		// Expects connectorElement to have a "type" child, and overwrites all of its text.
		XMLUtils.getNamedChild(connectorElement, "type").setTextContent("Azure DevOps TFVC (TFS)");
	}
}
