/*
 * Appends an 'Enable Detailed Line Comments' entry set to false to the GitLab connector's options,
 * and leaves a connector that has no options element unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migration that sets the 'Enable Detailed Line Comments' option for the GitLab
 * connector to false.
 */
public class ProjectVersion17GitLabConnectorDisableLineCommentsMigration extends ConnectorMigrationBase {

	public ProjectVersion17GitLabConnectorDisableLineCommentsMigration() {
		// Restricts the migration to GitLab connectors; getConnectorType returns this value below.
		super("GitLab");
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		if (optionsElement == null) {
			return;
		}
		optionsElement.appendChild(createEntry(document, "Enable Detailed Line Comments", "false"));
	}
}
