/*
 * Renames a connector's default-branch option from a per-connector old name to 'Default branch
 * name' and keeps its value. Connectors with no options element, or with no entry under the old
 * name, are skipped.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Migrates existing configurations from VCS connectors to new default branch option. */
public class ProjectVersion7DefaultBranchMigration extends ConnectorMigrationBase {

	/**
	 * Entry name to look up in the options; it is set once by the constructor and never changed.
	 */
	private String previousConfigurationNameForDefaultBranch;

	public ProjectVersion7DefaultBranchMigration(String connectorType, String previousConfigurationNameForDefaultBranch) {
		super(connectorType);
		this.previousConfigurationNameForDefaultBranch = previousConfigurationNameForDefaultBranch;
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		if (optionsElement == null) {
			return;
		}
		Element entryElement = getEntryElement(optionsElement, previousConfigurationNameForDefaultBranch);
		if (entryElement == null) {
			return;
		}
		renameEntry(entryElement, "Default branch name");
	}
}
