/*
 * Removes a connector's 'Default branch name' entry when its value is empty, so only non-empty
 * default branches stay configured. Connectors that lack an options element or that entry are left
 * alone.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.apache.commons.lang.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Deletes empty default branch name options. */
public class ProjectVersion9EmptyDefaultBranchMigration extends ConnectorMigrationBase {

	public ProjectVersion9EmptyDefaultBranchMigration(String connectorType) {
		super(connectorType);
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		if (optionsElement == null) {
			return;
		}

		Element entryElement = getEntryElement(optionsElement, "Default branch name");
		if (entryElement == null) {
			return;
		}

		String value = getEntryValue(entryElement);
		// StringUtils.isEmpty treats null and "" as empty but not whitespace, so a value of ' ' is
		// kept.
		if (StringUtils.isEmpty(value)) {
			XMLUtils.removeElement(entryElement);
		}
	}
}
