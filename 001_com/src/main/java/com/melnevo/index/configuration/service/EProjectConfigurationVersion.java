package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IXmlFileVersion;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.XMLMigrator;
import com.melnevo.index.migration.ProjectVersion10DefaultTextFilterMigration;
import com.melnevo.index.migration.ProjectVersion11DefaultTextFilterMigration;
import com.melnevo.index.migration.ProjectVersion12IncludeObjectPathsMigration;
import com.melnevo.index.migration.ProjectVersion13TfsWorkItemTypoMigration;
import com.melnevo.index.migration.ProjectVersion14BitbucketConnectorBuildStatusOptionMigration;
import com.melnevo.index.migration.ProjectVersion15TfsConnectorRenameMigration;
import com.melnevo.index.migration.ProjectVersion16TfsWorkItemTrackerRenameMigration;
import com.melnevo.index.migration.ProjectVersion17GitLabConnectorDisableLineCommentsMigration;
import com.melnevo.index.migration.ProjectVersion18AzureBoardsRetryPolicyMigration;
import com.melnevo.index.migration.ProjectVersion19PartitionMappingMigration;
import com.melnevo.index.migration.ProjectVersion4GitConnectorMigration;
import com.melnevo.index.migration.ProjectVersion6RestClientAuthenticationModeMigrator;
import com.melnevo.index.migration.ProjectVersion7DefaultBranchMigration;
import com.melnevo.index.migration.ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration;
import com.melnevo.index.migration.ProjectVersion9EmptyDefaultBranchMigration;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;

/**
 * Version number for the ProjectConfiguration XML format.
 */
public enum EProjectConfigurationVersion implements IXmlFileVersion<ProjectConfiguration> {

	/**
	 * First version of config format. This is not a real state but just here
	 * to satisfy the migration chain.
	 */
	VERSION_1_0_0 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			throw new MigrationException("Can not migrate very first version!");
		}
	},

	/**
	 * Initial version
	 */
	PROJECT_CONFIGURATION_VERSION_2 {
		@Override
		public String migrate(String projectConfigurationXml) {
			// Identity step; this version changes no content but still counts as a link in the
			// chain.
			return projectConfigurationXml;
		}

	},

	/**
	 * The 'Explicit date' option is removed.
	 */
	PROJECT_CONFIGURATION_VERSION_3 {
		@Override
		public String migrate(String projectConfigurationXml) {
			return removeEntryByName(projectConfigurationXml, "Explicit date");
		}
	},

	/**
	 * The git-remote and Git connectors were merged.
	 */
	PROJECT_CONFIGURATION_VERSION_4 {
		@Override
		public String migrate(String projectConfigurationXml) throws MigrationException {
			// The structural migration runs first. The text rename of the connector type afterward
			// turns any remaining Git Remote type into Git.
			projectConfigurationXml = new XMLMigrator(new ProjectVersion4GitConnectorMigration())
					.migrate(projectConfigurationXml);
			return projectConfigurationXml.replaceAll("<type>Git Remote</type>", "<type>Git</type>");
		}
	},

	/**
	 * The {@code Subversion Workspace} connector was merged into the existing {@code Subversion} connector, with the
	 * {@code Enable Externals} option enabled. The options 'Explicit sub-paths', 'Excluded directories' and
	 * 'Workspace Directory' are removed.
	 */
	PROJECT_CONFIGURATION_VERSION_5 {
		@Override
		public String migrate(String projectConfigurationXml) {
			// The options are removed from every connector, not only Subversion Workspace ones,
			// because removal matches by entry name alone.
			projectConfigurationXml = removeEntryByName(projectConfigurationXml, "Explicit sub-paths");
			projectConfigurationXml = removeEntryByName(projectConfigurationXml, "Excluded directories");
			projectConfigurationXml = removeEntryByName(projectConfigurationXml, "Workspace Directory");

			String svnWorkspaceOpeningTag = "<type>Subversion Workspace</type>";
			// The check uses the bare name, but the replacement needs the type tag right after the
			// closing options tag; otherwise nothing changes. The added option is placed last in
			// the options list.
			if (projectConfigurationXml.contains("Subversion Workspace")) {
				projectConfigurationXml = projectConfigurationXml.replaceAll(
						"</options>[\\s\\n]*" + svnWorkspaceOpeningTag,
						"<entry><string>Enable Externals</string><string>true</string></entry>\n"
								+ "</options>\n<type>Subversion</type>");
			}

			return projectConfigurationXml;
		}
	},

	/**
	 * Migrates the REST-API client authentication mode of the Gerrit
	 * and Crucible connectors.
	 */
	PROJECT_CONFIGURATION_VERSION_6 {

		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			// Both connector types are handled by one migrator pass, one rule per connector.
			return new XMLMigrator(
					new ProjectVersion6RestClientAuthenticationModeMigrator("Gerrit"),
					new ProjectVersion6RestClientAuthenticationModeMigrator("Crucible"))
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * Migrates the default branch options of the TFS, Git, Gerrit and Artifactory connectors.
	 */
	PROJECT_CONFIGURATION_VERSION_7 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			// Each connector keeps its default branch under a different option name, so the name
			// is passed with the connector type.
			return new XMLMigrator(
					new ProjectVersion7DefaultBranchMigration("TFS", "Main branch"),
					new ProjectVersion7DefaultBranchMigration("Git", "Branch Name"),
					new ProjectVersion7DefaultBranchMigration("Gerrit", "Branch Name"),
					new ProjectVersion7DefaultBranchMigration("Artifactory", "Main Branch Name"))
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * The 'Disable Work Item Associations' option is removed.
	 */
	PROJECT_CONFIGURATION_VERSION_8 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration())
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * The Default Branch option in the most common connectors may now be empty.
	 */
	PROJECT_CONFIGURATION_VERSION_9 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			// The same set of connector types is listed for versions 9, 10 and 11; a connector
			// added to one list is not covered by the others.
			return new XMLMigrator(
					new ProjectVersion9EmptyDefaultBranchMigration("Artifactory"),
					new ProjectVersion9EmptyDefaultBranchMigration("File System"),
					new ProjectVersion9EmptyDefaultBranchMigration("Gerrit"),
					new ProjectVersion9EmptyDefaultBranchMigration("Git"),
					new ProjectVersion9EmptyDefaultBranchMigration("GitHub"),
					new ProjectVersion9EmptyDefaultBranchMigration("Multi-Version File System"),
					new ProjectVersion9EmptyDefaultBranchMigration("Subversion"),
					new ProjectVersion9EmptyDefaultBranchMigration("TFS"))
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * Migrates the 'Default text filter' option of the most common connectors.
	 */
	PROJECT_CONFIGURATION_VERSION_10 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion10DefaultTextFilterMigration("Artifactory"),
					new ProjectVersion10DefaultTextFilterMigration("File System"),
					new ProjectVersion10DefaultTextFilterMigration("Gerrit"),
					new ProjectVersion10DefaultTextFilterMigration("Git"),
					new ProjectVersion10DefaultTextFilterMigration("GitHub"),
					new ProjectVersion10DefaultTextFilterMigration("Multi-Version File System"),
					new ProjectVersion10DefaultTextFilterMigration("Subversion"),
					new ProjectVersion10DefaultTextFilterMigration("TFS"))
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * Migrates the 'Default text filter' option of the most common connectors again.
	 */
	PROJECT_CONFIGURATION_VERSION_11 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			// This is a second pass over the same connectors. Version 10 must already have been
			// applied, because steps always run in declaration order.
			return new XMLMigrator(
					new ProjectVersion11DefaultTextFilterMigration("Artifactory"),
					new ProjectVersion11DefaultTextFilterMigration("File System"),
					new ProjectVersion11DefaultTextFilterMigration("Gerrit"),
					new ProjectVersion11DefaultTextFilterMigration("Git"),
					new ProjectVersion11DefaultTextFilterMigration("GitHub"),
					new ProjectVersion11DefaultTextFilterMigration("Multi-Version File System"),
					new ProjectVersion11DefaultTextFilterMigration("Subversion"),
					new ProjectVersion11DefaultTextFilterMigration("TFS"))
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * The Git connector is adapted to include object paths.
	 */
	PROJECT_CONFIGURATION_VERSION_12 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion12IncludeObjectPathsMigration("Git"))
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * TFS configurations with a typo in a work item option are repaired.
	 */
	PROJECT_CONFIGURATION_VERSION_13 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion13TfsWorkItemTypoMigration())
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * Migrates the build status option of the Bitbucket connector.
	 */
	PROJECT_CONFIGURATION_VERSION_14 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			return new XMLMigrator(
					new ProjectVersion14BitbucketConnectorBuildStatusOptionMigration())
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * The 'TFS' connector was renamed.
	 */
	PROJECT_CONFIGURATION_VERSION_15 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			return new XMLMigrator(new ProjectVersion15TfsConnectorRenameMigration())
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * The TFS work item tracker was renamed.
	 */
	PROJECT_CONFIGURATION_VERSION_16 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			return new XMLMigrator(new ProjectVersion16TfsWorkItemTrackerRenameMigration())
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * Remove "Disable import of line comments" option from GitLab connector.
	 */
	PROJECT_CONFIGURATION_VERSION_17 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			return new XMLMigrator(new ProjectVersion17GitLabConnectorDisableLineCommentsMigration())
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * Migrates the retry policy option of the Azure Boards connector.
	 */
	PROJECT_CONFIGURATION_VERSION_18 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			return new XMLMigrator(new ProjectVersion18AzureBoardsRetryPolicyMigration())
					.migrate(projectConfigurationXmlContent);
		}
	},

	/**
	 * Migrates the custom partition mapping option.
	 */
	PROJECT_CONFIGURATION_VERSION_19 {
		@Override
		public String migrate(String projectConfigurationXmlContent) throws MigrationException {
			return new XMLMigrator(new ProjectVersion19PartitionMappingMigration())
					.migrate(projectConfigurationXmlContent);
		}
	};


	/**
	 * Same rule as for thresholds: the last constant is the current version, so new versions go at
	 * the end.
	 */
	public static final EProjectConfigurationVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * Removes entries from the given XML where the first entry is the given name.
	 */
	private static String removeEntryByName(String projectConfigurationXmlContent, String name) {
		// (?s) lets the reluctant .*? cross line breaks yet end at the first closing entry tag.
		// The name is inserted unquoted as regex, so names with regex characters would match
		// differently. Leading whitespace is removed together with the entry.
		return projectConfigurationXmlContent
				.replaceAll("(?s)[\\s]*<entry>[\\s\\n]*<string>" + name + "</string>.*?</entry>", "");
	}

}
