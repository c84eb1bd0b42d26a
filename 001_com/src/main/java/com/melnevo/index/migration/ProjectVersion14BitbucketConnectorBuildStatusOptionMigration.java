package com.melnevo.index.migration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.connector.ConnectorMigrationBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Migrates Bitbucket connectors to include the "Vote as build status" option. Previously, it was implicitly enabled,
 * together with the "Enable Voting" option. From now on, the option has to be explicitly enabled.
 */
public class ProjectVersion14BitbucketConnectorBuildStatusOptionMigration extends ConnectorMigrationBase {

	public ProjectVersion14BitbucketConnectorBuildStatusOptionMigration() {
		super("Bitbucket Server (On-Premise)");
	}

	@Override
	public void migrate(Document document, Element connectorElement) throws MigrationException {
		Element optionsElement = getOptionsElement(connectorElement, getConnectorType());
		if (optionsElement == null) {
			return;
		}

		Element enableVotingElement = getEntryElement(optionsElement, "Enable Voting");
		if (enableVotingElement == null) {
			return;
		}

		String votingEnabledValue = getEntryValue(enableVotingElement);
		// Any value other than exactly "true", including a missing one, produces "false".
		if (votingEnabledValue != null && votingEnabledValue.equals("true")) {
			// The new entry is appended even if one already exists, so running this twice adds a
			// duplicate.
			optionsElement.appendChild(createEntry(document, "Vote as build status", "true"));
		} else {
			optionsElement.appendChild(createEntry(document, "Vote as build status", "false"));
		}
	}

}
