/*
 * Removes the 'Disable work item associations for commits' entry from a TFS connector's options
 * when it is present; connectors without that entry are unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Deletes the TFS option for disabling work item associations for commits. */
public class ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration extends ConnectorMigrationBase {

	public ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration() {
		super("TFS");
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		// Only this one entry is removed, and its value is not inspected, so the entry goes
		// whether it is set to true or to false.
		Element optionElement = getEntryElement(optionsElement, "Disable work item associations for commits");
		if (optionElement != null) {
			XMLUtils.removeElement(optionElement);
		}
	}
}
