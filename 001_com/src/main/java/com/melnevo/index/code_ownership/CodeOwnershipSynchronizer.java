package com.melnevo.index.code_ownership;

import com.melnevo.index.utils.ExternalUploadUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This processor stores which author has committed or merged which file.
 * It distinguishes between merging and committing commits.
 */
@ASolmeRioProcessor(description = "Updates code ownership data whenever a commit is made. Distinguishes merge commits from " + "normal commits.")
public class CodeOwnershipSynchronizer extends SolmeRioProcessorBase {

    /** Committed revision. */
    @ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently " + "processed.")
    public CommitDescriptor commit;

    /** Commit descriptor index. */
    @ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit " + "descriptor index.")
    public CommitDescriptorIndex commitDescriptorIndex;

    /** Element history index. */
    @ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "The element history index.")
    public ElementHistoryIndex historyIndex;

    /** Repository log index. */
    @ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log index.")
    public RepositoryLogIndex repositoryLogIndex;

    /** Repository log file index */
    public RepositoryLogFileIndex repositoryLogFileIndex;

    /** Ownership index */
    public CodeOwnershipIndex currentOwnershipIndex, oldOwnershipIndex;

    /**
     * Sets the repository log file indexes
     */
    @ASolmeRioParameter(name = "repository-log-file", minOccurrences = 1, maxOccurrences = 1, description = "The "
            + "repository log file entry index.")
    public void setRepositoryLogFileIndexes(
            @ASolmeRioAttribute(name = "r-index", description = "The index containing the repository log file entries.") RepositoryLogFileIndex newIndex,
            @ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
        // The delta is accepted but not stored; only the index is used.
        repositoryLogFileIndex = newIndex;
    }

    /**
     * Sets the current and previous code ownership indexes
     */
    @ASolmeRioParameter(name = "code-ownership", minOccurrences = 1, maxOccurrences = 1, description = "The "
            + "repository log file entry index.")
    public void setOwnershipIndexes(
            @ASolmeRioAttribute(name = "rw-index", description = "The index containing the repository log file entries.") CodeOwnershipIndex newIndex,
            @ASolmeRioAttribute(name = "r-prev-index", description = "The index containing the previous version of the "
                    + "repository log file entries.") CodeOwnershipIndex oldIndex) {
        currentOwnershipIndex = newIndex;
        oldOwnershipIndex = oldIndex;
    }

    /** If the commit descriptor of the commit is a merge commit */
    private boolean isMergeCommit = false;
    /** The current log entry which contains the relevant information */
    private RepositoryLogEntry logEntry = null;

    /** {@inheritDoc} */
    @Override
    public Object process() throws SolmeRioException {
        // Both lookups must run first because the repository check and every ownership value below
        // read the merge flag and log entry.
        determineMergeCommit();
        determineLogEntry();

        // Only relevant for code repositories
        if (!ExternalUploadUtils.isCodeRepository(logEntry.getRepositoryIdentifier())) {
            // Non-code repositories leave the ownership index untouched.
            return null;
        }

        // Get all the files changed in this commit and their histories
        List<RepositoryLogFileEntry> entries = repositoryLogFileIndex.getEntriesByCommit(commit);

        // History information is needed so moved or copied entries carry their origin path.
        List<RepositoryLogFileHistoryEntry> augmentedRepositoryLogFiles = RepositoryLogFileUtils
                .augmentWithHistoryInformation(entries, historyIndex);

        // Collect changes added/edited, removed and moved/copied files
        List<String> pathsToDelete = new ArrayList<>();
        PairList<String, CodeOwnershipData> updatedValues = new PairList<>();
        List<RepositoryLogFileHistoryEntry> movedOrcopiedEntries = new ArrayList<>();

        for (RepositoryLogFileHistoryEntry entry : augmentedRepositoryLogFiles) {
            switch (entry.getChangeType()) {
                // Added and edited files share the same handling.
                case ADD:
                case EDIT: {
                    // New files or edited files are owned by the current author
                    updatedValues.add(entry.getUniformPath(), handleAddedOrEditedFile());
                    break;
                }
                // Moved or copied entries are gathered first so their origin data can be fetched
                // in a single batch lookup.
                case ORIGIN_CHANGE: {
                    // Moved/copied entries have a prior author. If this author's changed file
                    // was moved/copied that author still 'owns' the changed file. The entries
                    // are collected and processed later.
                    movedOrcopiedEntries.add(entry);
                    break;
                }
                case DELETE: {
                    pathsToDelete.add(entry.getUniformPath());
                    break;
                }
                // Other change types do not affect ownership.
                default:
                    break;
            }
        }

        // Moved or copied entries are appended after added and edited ones, so both kinds are
        // written in the same merge call.
        updatedValues.addAll(collectOwnerShipsForCopiedOrMovedFiles(movedOrcopiedEntries));

        // Remove the ownership data of deleted files
        currentOwnershipIndex.removeValues(pathsToDelete);
        // Set or update the ownership index
        currentOwnershipIndex.setOrMergeValues(updatedValues, CodeOwnershipData::merge);

        return null;
    }

    /** Determines the {@link RepositoryLogEntry} for the current commit */
    private void determineLogEntry() throws StorageException {
        // The log entry must exist for this commit; a missing entry would fail at the repository
        // check.
        logEntry = repositoryLogIndex.getEntry(commit);
    }

    /** Determines if the current commit is a merge commit */
    private void determineMergeCommit() throws StorageException {
        // Requires the commit to be present in the commit descriptor index.
        isMergeCommit = commitDescriptorIndex.getCommit(commit).isMergeCommit();
    }

    /** Creates {@link CodeOwnershipData} indicating the current author added/edited a file */
    private CodeOwnershipData handleAddedOrEditedFile() {
        return CodeOwnershipData.fromAuthor(logEntry.getAuthor(), logEntry.getTimestamp(), isMergeCommit);
    }

    /**
     * Merges the previous ownership data for moved or copied files with the current author's ownership.
     */
    private PairList<String, CodeOwnershipData> collectOwnerShipsForCopiedOrMovedFiles(
            List<RepositoryLogFileHistoryEntry> movedEntries) throws StorageException {
        PairList<String, CodeOwnershipData> uniformPathsAndOwnership = new PairList<>();

        List<String> originPaths = CollectionUtils.map(movedEntries, RepositoryLogFileHistoryEntry::getOriginPath);
        // Get the ownership data for the origin paths
        List<CodeOwnershipData> ownershipDataForOrigin = oldOwnershipIndex.getValues(originPaths);

        // Create the ownership data of the current author
        CodeOwnershipData ownershipDataForCurrentCommit = CodeOwnershipData.fromAuthor(logEntry.getAuthor(), logEntry
                .getTimestamp(), isMergeCommit);

        // Origin values are read by position, so the returned list is expected to align one to one
        // with the moved entries, with null where no origin data is stored.
        for (int i = 0; i < ownershipDataForOrigin.size(); i++) {
            CodeOwnershipData codeOwnershipData = ownershipDataForOrigin.get(i);
            String uniformPath = movedEntries.get(i).getUniformPath();
            if (codeOwnershipData == null) {
                // No previous ownership data, so only the current author owns the file
                uniformPathsAndOwnership.add(uniformPath, handleAddedOrEditedFile());
            } else {
                // Merge the old ownership and the current author
                uniformPathsAndOwnership.add(uniformPath, CodeOwnershipData.merge(codeOwnershipData,
                        ownershipDataForCurrentCommit));
            }
        }

        return uniformPathsAndOwnership;
    }
}
