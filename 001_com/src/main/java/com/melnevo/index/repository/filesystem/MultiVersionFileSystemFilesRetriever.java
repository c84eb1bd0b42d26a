/*
 * Limits the inherited file listing to the newest revision directory on the configured default
 * branch. Only getInputDirectory is overridden; fetchFiles and the access filtering come from the
 * parent. The override builds a commit for each revision directory, keeps those whose branch
 * equals the default branch name, and returns the path of the maximum one under the commits'
 * natural ordering. It returns empty when there are no revision directories or none on the default
 * branch, and the parent turns that into an empty file list.
 */
package com.melnevo.index.repository.filesystem;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.filesystem.multiversion.MultiVersionFileSystemCommit;
import org.solmerio.engine.index.repository.filesystem.multiversion.MultiVersionFileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link com.melnevo.index.repository.IFilesRetriever} for multi version filesystem repositories. */
public class MultiVersionFileSystemFilesRetriever extends FileSystemFilesRetriever {

    public MultiVersionFileSystemFilesRetriever(ServerOptionIndex serverOptionIndex) {
        super(serverOptionIndex);
    }

    @Override
    protected Optional<String> getInputDirectory(ConnectorConfiguration connectorConfiguration)
            throws RepositoryException {
        String inputDirectory =
                connectorConfiguration.getOptionValue("Input directory");
        String defaultBranchName = connectorConfiguration
                .getOptionValue("Default branch name");
        List<String> directoryNames =
                MultiVersionFileSystemRepositoryConnectorDescriptor.getRevisionDirectoryNames(new File(inputDirectory));
        if (directoryNames.isEmpty()) {
            return Optional.empty();
        }
        List<MultiVersionFileSystemCommit> allCommits = CollectionUtils.mapWithException(directoryNames,
                name -> new MultiVersionFileSystemCommit(name, defaultBranchName));
        List<MultiVersionFileSystemCommit> filteredCommits =
                CollectionUtils.filter(allCommits, commit -> defaultBranchName.equals(commit.getBranchName()));

        if (filteredCommits.isEmpty()) {
            return Optional.empty();
        }
        // The emptiness check above is required, because Collections.max throws
        // NoSuchElementException on an empty collection.
        MultiVersionFileSystemCommit latestCommit = Collections.max(filteredCommits);
        // ensureEndsWith adds a slash only when one is missing, so "/data/repo" with directory
        // "rev2" gives "/data/repo/rev2".
        return Optional.of(StringUtils.ensureEndsWith(inputDirectory, "/") + latestCommit.getDirectoryName());
    }

}
