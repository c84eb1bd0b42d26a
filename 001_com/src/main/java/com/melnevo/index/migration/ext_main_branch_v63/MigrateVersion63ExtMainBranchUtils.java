package com.melnevo.index.migration.ext_main_branch_v63;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for migration tasks of storage system version 63 related to the system-level branch
 * {@value MigrateVersion63ExtMainBranchUtils#EXT_MAIN_BRANCH}.
 *
 */
/* package */ class MigrateVersion63ExtMainBranchUtils {

	/** The name of the system-level branch. */
	/* package */ static final String EXT_MAIN_BRANCH = "##ext-main-branch##";

	/**
	 * Returns the name of the default branch. In most cases, the name is configured in the connectors of the project.
	 * However, for connectors without a configured default branch (branch analysis disabled), a pre-defined name for
	 * the default branch is used, e.g. <code>trunk</code> for SVN. Finally, if there is no known connector associated
	 * with the project, no name is determined at all.
	 * 
	 */
	static Optional<String> determineDefaultBranch(IStorageMigrator.MigrationContext context) {
		// Names are collected in a set, so several connectors that agree on the same branch name
		// count as one choice.
		ProjectConfiguration project = context.get(ProjectConfiguration.class);
		Set<String> mainBranchNames = new HashSet<>();
		for (ConnectorConfiguration connectorConfiguration : project.getConnectors()) {
			getDefaultBranchName(connectorConfiguration).ifPresent(mainBranchNames::add);
		}
		if (mainBranchNames.isEmpty()) {
			return Optional.empty();
		}

		// Connectors that resolve to different names are a configuration error; if the assertion
		// does not throw, an arbitrary one of the names is returned.
		if (mainBranchNames.size() > 1) {
			CCSMAssert.fail("Unable to determine default branch for project " + project.getId()
					+ ". Expected a single choice but got the following branches: " + mainBranchNames);
		}
		return Optional.of(mainBranchNames.iterator().next());
	}

	/**
	 * Matches on the readable name, which is what the connector configuration stores as its type.
	 * Returns null for unknown types so the caller can skip them.
	 */
	private static ERepositoryConnector determineConnectorEnum(String connectorType) {
		for (ERepositoryConnector repositoryConnector : ERepositoryConnector.values()) {
			if (repositoryConnector.getReadableName().equals(connectorType)) {
				return repositoryConnector;
			}
		}
		return null;
	}

	/**
	 * Returns the configured default branch of the connector, or the pre-defined default branch of its type if none is
	 * configured. Returns an empty optional for unknown connector types.
	 */
	private static Optional<String> getDefaultBranchName(ConnectorConfiguration connectorConfiguration) {
		ERepositoryConnector connectorEnum = determineConnectorEnum(connectorConfiguration.getType());
		if (connectorEnum == null) {
			return Optional.empty();
		}
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		boolean isBranchingEnabled = Boolean
				.valueOf(connectorConfiguration.getOptionValue("Enable branch analysis"));

		// An empty default branch name is only legal when branch analysis is off; the type's fixed
		// name is used then.
		if (StringUtils.isEmpty(defaultBranchName)) {
			CCSMAssert.isFalse(isBranchingEnabled, "No default branch configured but branching is enabled.");
			return Optional.of(getDefaultBranchNameForUnBranchedMode(connectorEnum));
		} else {
			// Always holds here because the empty case is handled above.
			CCSMAssert.isNotEmpty(defaultBranchName, "Default branch name can't be empty.");
			return Optional.of(defaultBranchName);
		}

	}

	/** Returns the pre-defined default branch name for the given connector type. */
	private static String getDefaultBranchNameForUnBranchedMode(ERepositoryConnector connectorType) {
		switch (connectorType) {
		case TFS:
			return "main";
		case GIT:
		case GITHUB:
		case GITLAB:
		case BITBUCKET:
		case BITBUCKET_SERVER:
		case GERRIT:
			return "master";

		case SVN:
			return "trunk";
		case FILE_SYSTEM:
		case MULTI_VERSION_FILE_SYSTEM:
			return "default";

		case ARTIFACTORY:
			return "master";

		// Reached for connector types without a known fixed branch name; returns null only if the
		// assertion does not throw.
		default:
			CCSMAssert.fail("Unable to determine default branch for connector: " + connectorType);
			return null;
		}
	}

}
