/*
 * Collects the branch names of a multi-version filesystem repository. Each revision directory
 * under the configured input directory is turned into a commit together with the configured
 * default branch name, and the branch of every commit goes into a set. If there are no revision
 * directories, the result is an empty set. A RepositoryException from building a commit becomes a
 * BadRequestException.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.index.repository.IBranchRetriever;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.repository.filesystem.multiversion.MultiVersionFileSystemCommit;
import org.solmerio.engine.index.repository.filesystem.multiversion.MultiVersionFileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** {@link IBranchRetriever} for multi version filesystem repositories. */
public class MultiVersionFileSystemBranchRetriever implements IBranchRetriever {

    @Override
    public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
                                     ConnectorConfiguration connectorConfiguration) throws BadRequestException {
        String defaultBranchName = connectorConfiguration
                .getOptionValue("Default branch name");
        String inputDirectory =
                connectorConfiguration.getOptionValue("Input directory");
        List<String> directoryNames =
                MultiVersionFileSystemRepositoryConnectorDescriptor.getRevisionDirectoryNames(new File(inputDirectory));
        // The early return skips commit construction when the input directory holds no revision
        // directories.
        if (directoryNames.isEmpty()) {
            return new HashSet<>();
        }
        try {
            // mapWithException lets the commit constructor's RepositoryException escape the
            // lambda, so the catch below can handle it.
            List<MultiVersionFileSystemCommit> allCommits = CollectionUtils.mapWithException(directoryNames,
                    name -> new MultiVersionFileSystemCommit(name, defaultBranchName));
            // Collecting into a set removes duplicates, so several revisions on the same branch
            // give one entry.
            return allCommits.stream()
                    .map(MultiVersionFileSystemCommit::getBranchName)
                    .collect(Collectors.toSet());
        } catch (RepositoryException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }
}
