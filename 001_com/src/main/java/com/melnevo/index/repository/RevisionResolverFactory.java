/*
 * Builds an IRevisionResolver from a connector configuration and wraps it in an Optional. The
 * configuration's type string is mapped to a connector, and an unknown type logs a warning and
 * yields empty. Credentials for the configured account are looked up in the global credentials
 * index. A Git-based resolver is tried next, taking the repository name or path suffix from
 * options that depend on the connector. If none fits, SVN and TFS resolvers are built with the
 * credentials plus branch-analysis options, and any other connector logs a warning and yields
 * empty.
 */
package com.melnevo.index.repository;

import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.index.repository.svn.SVNRevisionResolver;
import com.melnevo.index.repository.tfs.TfsRevisionResolver;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/** Factory to obtain the appropriate {@link IRevisionResolver} for a repository type. */
public class RevisionResolverFactory {

	private static final Logger LOGGER = LogManager.getLogger();

	public static Optional<IRevisionResolver> getRevisionResolver(ISolmeRioServiceInfo serviceInfo,
			ConnectorConfiguration connectorConfiguration, String project) throws StorageException {

		String connectorType = connectorConfiguration.getType();
		// A type string with no matching connector gives null here, which ends the lookup early.
		ERepositoryConnector repositoryConnector = ERepositoryConnector.findByReadableName(connectorType);
		if (repositoryConnector == null) {
			LOGGER.warn("No RevisionResolver that supports: " + connectorType + " yet.");
			return Optional.empty();
		}

		SchemaAwareStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
		ExternalCredentialsIndex credentialsIndex = globalStorageSystem
				.openGlobalIndex(ExternalCredentialsIndex.class);
		// Credentials are fetched before it is known whether the connector needs them; only the
		// SVN and TFS resolvers use them.
		ExternalCredentials credentials = credentialsIndex
				.getExternalCredentials(connectorConfiguration.getOptionValue("Account"));

		IRevisionResolver revisionResolver = getGitBasedRevisionResolver(serviceInfo, connectorConfiguration,
				repositoryConnector, project);
		if (revisionResolver != null) {
			return Optional.of(revisionResolver);
		}

		revisionResolver = getRevisionResolverForNonGitConnectors(connectorConfiguration, repositoryConnector,
				credentials);
		if (revisionResolver != null) {
			return Optional.of(revisionResolver);
		}

		// Reached only for connectors that neither helper supports, after the non-Git helper has
		// logged its warning.
		return Optional.empty();
	}

	/**
	 * Returns the revision resolver for non-Git connectors, or null if the connector is not supported.
	 */
	private static IRevisionResolver getRevisionResolverForNonGitConnectors(
			ConnectorConfiguration connectorConfiguration, ERepositoryConnector repositoryConnector,
			ExternalCredentials credentials) {
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
		// parseBoolean gives false for a missing value or anything other than "true" in any letter
		// case, so branch analysis stays off unless it is set explicitly.
		boolean enableBranchAnalysis = Boolean
				.parseBoolean(connectorConfiguration.getOptionValue("Enable branch analysis"));
		switch (repositoryConnector) {
		case SVN:
			String branchesDirectory = connectorConfiguration.getOptionValue("Branches directory");
			return new SVNRevisionResolver(credentials, enableBranchAnalysis, branchesDirectory, pathSuffix);
		case TFS:
			String branchLookupPaths = connectorConfiguration.getOptionValue("Branch lookup paths");
			return new TfsRevisionResolver(credentials, enableBranchAnalysis, pathSuffix, branchLookupPaths);
		default:
			LOGGER.warn("No RevisionResolver that supports: " + repositoryConnector + " yet.");
			return null;
		}
	}

	/**
	 * Retrieves the Git information from the given {@link ConnectorConfiguration} and returns a
	 * {@link GitRevisionResolver} for it, or null if the connector is not Git-based.
	 */
	private static GitRevisionResolver getGitBasedRevisionResolver(ISolmeRioServiceInfo serviceInfo,
			ConnectorConfiguration connectorConfiguration, ERepositoryConnector repositoryConnector, String project)
			throws StorageException {
		// Holds the value passed to GitRevisionResolver; which option it comes from depends on the
		// connector.
		String repositoryNameOrPathSuffix;
		switch (repositoryConnector) {
		case AZURE_DEVOPS_GIT:
		case BITBUCKET:
		case BITBUCKET_SERVER:
		case GITHUB:
		case GITLAB:
			repositoryNameOrPathSuffix = connectorConfiguration.getOptionValue("Repository name");
			break;
		case GERRIT:
			// For Gerrit the project name and path suffix are joined, e.g. project "core" with
			// suffix "lib" gives "core/lib".
			repositoryNameOrPathSuffix = connectorConfiguration.getOptionValue("Project Name") + "/"
					+ connectorConfiguration.getOptionValue("Path suffix");
			break;
		case GIT:
			repositoryNameOrPathSuffix = connectorConfiguration.getOptionValue("Path suffix");
			break;
		default:
			// Returning null here, rather than an empty Optional, tells the caller to try the
			// non-Git connectors.
			return null;
		}
		return new GitRevisionResolver(serviceInfo, connectorConfiguration, repositoryNameOrPathSuffix, project);
	}
}
