package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migrates the Git connector to version 4. First, this replaces the URL option by an account option with an
 * auto-generated identifier for the URL. Second, it adds two parameters for branch name and path suffix.
 */
public class ProjectVersion4GitConnectorMigration extends ConnectorMigrationBase {
	
	public ProjectVersion4GitConnectorMigration() {
		super("Git");
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		// Assumes the options element and a URL entry exist; neither is checked for null here.
		Element urlElement = getEntryElement(optionsElement, "URL");
		String url = getEntryValue(urlElement);
		// The stored URL value is replaced by a generated account identifier, then the entry is
		// renamed, so the URL becomes an account reference.
		setEntryValue(urlElement, AccountCredentials.createAutoGenerateIdentifierWithUrl(url));
		renameEntry(urlElement, "Account");
		// New entries are appended with defaults: branch "master" and an empty path suffix.
		optionsElement.appendChild(createEntry(document, "Branch Name", "master"));
		optionsElement.appendChild(createEntry(document, "Path suffix", ""));
	}
}
