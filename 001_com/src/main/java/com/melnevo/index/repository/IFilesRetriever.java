package com.melnevo.index.repository;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Given the name of a repository, returns a collection of all files that currently exist as part of the repository as
 * their full repository-internal path. Returns null if the available files of this repository cannot be fetched.
 *
 * <p>Set {@code ignoreCache} to true to force refetching the files from the repository they will not be fetched from
 * cache.
 */
public interface IFilesRetriever {

    /**
     * The branch name selects which branch's files are listed.
     */
    Collection<String> fetchFiles(boolean ignoreCache, String repositoryName, ExternalCredentials credentials,
            ConnectorConfiguration connectorConfiguration, String branchName)
            throws ServiceException, ServiceCallException;
}
