/*
 * Changes the 'Authentication Mode' option of a connector, whose type the caller supplies, from
 * BASIC_FALLBACK to BASIC, and leaves every other mode as it is.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Rewrites the REST client authentication mode BASIC_FALLBACK into BASIC. */
public class ProjectVersion6RestClientAuthenticationModeMigrator extends ConnectorMigrationBase {

	public ProjectVersion6RestClientAuthenticationModeMigrator(String connectorType) {
		super(connectorType);
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		Element authenticationModeElement = getEntryElement(optionsElement, "Authentication Mode");
		String restClientAuthenticationMode = getEntryValue(authenticationModeElement);
		// The comparison ignores case, so 'basic_fallback' is rewritten too; the new value is
		// always upper-case BASIC.
		if (restClientAuthenticationMode.equalsIgnoreCase("BASIC_FALLBACK")) {
			setEntryValue(authenticationModeElement, "BASIC");
		}
	}
}
