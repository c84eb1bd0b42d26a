package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;

/**
 * Stores some additional information about the session, such as the user who
 * started it and a status message.
 */
public class ExternalAnalysisSessionInfo implements Serializable {

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The session ID for this session.
     */
    private final String sessionId;

    /**
     * The commit for which this session was created.
     */
    private final CommitDescriptor commit;

    /**
     * The user who started the session.
     */
    private final String username;

    /**
     * The status message for the session.
     */
    private final String message;

    /**
     * The partition that all external analysis artifacts should be added to.
     */
    private final String partition;

    /**
     * Whether this session is still open for uploads.
     */
    private boolean open = true;

    /**
     * Whether the upload should be moved to the last commit.
     */
    private final boolean moveUploadToLastCommit;

    /**
     * Stores the maximal report size in characters.
     */
    private long maxReportSize = 0L;

    /** Constructor. */
    public ExternalAnalysisSessionInfo(String sessionId,
                                       CommitDescriptor commit, String username,
                                       String message, String partition, boolean moveUploadToLastCommit) throws StorageException {
        // The partition is validated before assignment, so an invalid name fails construction with
        // a StorageException and no instance exists.
        this.sessionId = sessionId;
        this.commit = commit;
        this.username = username;
        this.message = message;
        // Checked here so an invalid partition is rejected when the session is created rather than
        // when its data is committed.
        ExternalAnalysisPartitionIndex.validatePartitionName(partition);
        this.partition = partition;
        this.moveUploadToLastCommit = moveUploadToLastCommit;
    }

    /**
     * Returns the session ID.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the commit for this session.
     */
    public CommitDescriptor getCommit() {
        return commit;
    }

    /**
     * Returns the username who started this session.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the status message for this session.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the partition name to which all artifacts of this session should
     * be added.
     */
    public String getPartition() {
        return partition;
    }

    /**
     * Indicates whether this session can still be contributed to. I.e. data
     * import (but not really deletion!) can still occur.
     */
    public boolean isOpen() {
        return open;
    }

    /**
     * Indicates that this session has been committed and can no longer be
     * contributed to.
     */
    public void setCommitted() {
        // One-way: no method reopens a session.
        open = false;
    }

    /**
     * Whether this session should move to the last commit if the commit in the
     * session is older than the last commit present in the store?
     */
    public boolean shouldMoveUploadToLastCommit() {
        return moveUploadToLastCommit;
    }

    /**
     * The maximal report size for one upload.
     */
    public long getMaxReportSize() {
        return maxReportSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // open and maxReportSize are not included.
        return "ExternalAnalysisSessionInfo [sessionId=" + sessionId
                + ", commit=" + commit + ", username=" + username
                + ", message=" + message + ", partition=" + partition + "]";
    }

    /**
     * Updates the maximal report size if one of the new imports exceed the size.
     */
    public void updateMaxReportSize(ExternalAnalysisImportInfos value) {
        for (ExternalAnalysisImportInfoReport reportInfo : value
                .filterByType(ExternalAnalysisImportInfoReport.class)) {
            // Sizes are summed in long so that many large report strings cannot overflow int; e.g.
            // strings of 3 and 5 characters give 8.
            long overallReportSize = reportInfo.getData().stream()
                    .mapToInt(String::length).asLongStream().sum();
            // Only ever grows; it holds the largest single report's total across all calls, not a
            // running total.
            maxReportSize = Math.max(maxReportSize, overallReportSize);
        }
    }
}
