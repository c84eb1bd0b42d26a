/*
 * Lists the files under a repository's input directory as paths relative to that directory,
 * keeping only the files that the server's filesystem access option allows. fetchFiles reads the
 * access option, asks the overridable getInputDirectory for the base directory, and walks it
 * recursively to collect regular files. It then passes them through getAccessibleFilePaths for
 * filtering. An empty directory result gives an empty list, and storage or repository errors
 * surface as BadRequestException. Subclasses change only how the base directory is chosen.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.index.repository.IFilesRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** {@link IFilesRetriever} for filesystem repositories. */
public class FileSystemFilesRetriever implements IFilesRetriever {

    /**
     * Server-wide options, read again on each fetchFiles call to get the current filesystem access
     * option.
     */
    private final ServerOptionIndex serverOptionIndex;

    /** Constructor */
    public FileSystemFilesRetriever(ServerOptionIndex serverOptionIndex) {
        this.serverOptionIndex = serverOptionIndex;
    }

    @Override
    public Collection<String> fetchFiles(boolean projectExists, String username, ExternalCredentials credentials,
                                         ConnectorConfiguration connectorConfiguration, String projectId)
            throws ServiceException {
        try {
            FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
            Optional<String> inputDirectory = getInputDirectory(connectorConfiguration);
            // An empty value means no directory applies, so the result is an empty list rather
            // than an error; the multi-version subclass returns empty when no matching revision
            // exists.
            if (!inputDirectory.isPresent()) {
                return new ArrayList<>();
            }

            File baseDirectory = new File(inputDirectory.get());
            // The File::isFile filter keeps only regular files, so directories themselves never
            // appear in the result.
            List<File> systemFiles = FileSystemUtils.listFilesRecursively(baseDirectory, File::isFile);
            return getAccessibleFilePaths(systemFiles, filesystemAccessOption, baseDirectory);
        } catch (StorageException | RepositoryException e) {
            // Both checked exception types become one BadRequestException that keeps the original
            // message and cause.
            throw new BadRequestException(e.getMessage(), e);
        }

    }

    /**
     * Returns the input directory
     * @param connectorConfiguration The connector configuration (must contain a field with parameter name
     *                               "Input directory")
     * @throws RepositoryException If the input directory cannot be determined
     */
    protected Optional<String> getInputDirectory(ConnectorConfiguration connectorConfiguration) throws RepositoryException {
        // Optional.of requires a non-null value, so this base version never returns an empty
        // Optional; it is the hook that the multi-version subclass overrides.
        return Optional.of(connectorConfiguration.getOptionValue("Input directory"));
    }

    private static List<String> getAccessibleFilePaths(List<File> systemFiles,
                                                       FileSystemAccessOption filesystemAccessOption, File baseDirectory) {
        List<String> filePaths = new ArrayList<>();
        for (File file : systemFiles) {
            String filename = FileSystemRepositoryConnection.getRelativePath(file, baseDirectory);
            // The relative name is resolved back against the base directory, so the access check
            // sees a full path while the returned entry stays relative.
            Path filePath = baseDirectory.toPath().resolve(filename);
            try {
                filesystemAccessOption.validateRepositoryAccess(filePath);
            } catch (RepositoryException | IOException e) {
                // A file that fails the access check or raises an IOException is skipped, and the
                // listing continues with the next file.
                continue;
            }
            filePaths.add(filename);
        }
        return filePaths;
    }

}
