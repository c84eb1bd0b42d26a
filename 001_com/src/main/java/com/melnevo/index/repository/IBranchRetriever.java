package com.melnevo.index.repository;

import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Given the name of a repository, returns the names of all available branches. Returns null if the available branches
 * of this repository cannot be fetched.
 * <p>
 * Set {@code ignoreCache} to true to force refetching the branches from the repository they will not be fetched from
 * cache.
 */
public interface IBranchRetriever {

	/**
	 * The credentials and configuration are those of the connector the repository belongs to.
	 */
	Set<String> fetchBranches(boolean ignoreCache, String repositoryName, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException;
}
