/*
 * Collects branch names for a Gerrit project from two sources and merges them into one sorted set.
 * It first fetches the plain Git branches from the project's repository, found under the "a/" path
 * of the credentials URI. It then builds a Gerrit connection from the same credentials and
 * connector configuration, synchronizes it, and adds its virtual branches. Because the result is a
 * TreeSet, duplicates between the two sources collapse and names come out in natural string order.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitBranchRetriever;
import com.melnevo.index.repository.git.GitPreviewUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

public class GerritBranchRetriever extends GitBranchRetriever {

	/**
	 * Passes null as the first superclass argument and forwards the descriptor unchanged.
	 */
	public GerritBranchRetriever(String repositoryDescriptor) {
		super(null, repositoryDescriptor);
	}

	private TreeSet<String> getGitBranches(ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws ServiceException {
		String projectName = GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration);
		// The repository location is the credentials URI with "a/<projectName>" appended, so
		// project "core" is fetched from ".../a/core".
		URI gitServerUri = GitPreviewUtils.getRepositoryUri(credentials.uri, UniformPathUtils.concatenate("a", projectName));
		return new TreeSet<>(super.fetchBranchesAtUri(credentials, connectorConfiguration, gitServerUri));
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException {
		TreeSet<String> allBranches = getGitBranches(credentials, connectorConfiguration);

		String connectionIdentifier = connectorConfiguration.getIdentifier();
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		try {
			// This connection points at the server root (empty path) rather than the project path
			// and receives the project name as a separate argument; most other arguments are null
			// or fixed values.
			GerritRepositoryConnection connection = new GerritRepositoryConnection(connectionIdentifier, defaultBranchName, null,
					null, null, null, true, null, GitPreviewUtils.getRepositoryUri(credentials.uri, ""), credentials.username,
					credentials.password,null, "dummy-project-id", GerritRepositoryConnectorDescriptor.getGerritProjectName(connectorConfiguration), null, false, 10, 1,
					Optional.empty(), ERestClientAuthenticationMode.BASIC,
					CollectionOptionDescriptorBase.parseStringToListOfStrings(connectorConfiguration.getOptionValue("Cookies")),
					null);
			// Virtual branches are read from the connection only after doSynchronize has run on
			// it.
			connection.doSynchronize();
			allBranches.addAll(connection.getVirtualBranches());
		} catch (RepositoryException e) {
			throw new InternalServiceException(e);
		} catch (URISyntaxException e) {
			// A malformed URI is reported as a client error with its message, while repository
			// failures above become internal errors.
			throw new BadRequestException(e.getMessage(), e);
		}
		return allBranches;
	}

	
}
