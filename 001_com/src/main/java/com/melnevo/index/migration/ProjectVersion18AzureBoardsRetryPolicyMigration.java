/*
 * Deletes the 'Number of retries' and 'Initial retry delay (seconds)' entries from an Azure DevOps
 * Boards connector's options. Each is removed only if present, so a connector that lacks either
 * entry keeps the other as it was.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Removes the deprecated options for the retry policy. */
public class ProjectVersion18AzureBoardsRetryPolicyMigration extends ConnectorMigrationBase {

	public ProjectVersion18AzureBoardsRetryPolicyMigration() {
		super("Azure DevOps Boards");
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		deleteOptionIfExists(optionsElement, "Number of retries");
		deleteOptionIfExists(optionsElement, "Initial retry delay (seconds)");
	}

	/**
	 * Looks up the named entry and removes it from its parent; an absent entry is skipped.
	 */
	private static void deleteOptionIfExists(Element optionsElement, String optionName) {
		Element optionElement = getEntryElement(optionsElement, optionName);
		if (optionElement != null) {
			XMLUtils.removeElement(optionElement);
		}
	}
}
