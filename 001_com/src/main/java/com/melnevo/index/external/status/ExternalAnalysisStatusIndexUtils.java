package com.melnevo.index.external.status;

import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Helper class for often used methods regarding the {@link ExternalAnalysisStatusIndex}.
 */
public class ExternalAnalysisStatusIndexUtils {

	/**
	 * Checks if the status info corresponds to an upload that failed but is stored or uploaded and still waiting to be
	 * integrated into the respective project.
	 */
	public static boolean isFailedAndStoredOrUploadedStatusInfo(ExternalAnalysisStatusInfo statusInfo) {
		// A status with no steps never counts as failed.
		ExternalAnalysisProcessingStepInfo lastProcessingStep = CollectionUtils.getLast(statusInfo.getProcessingSteps());
		return lastProcessingStep != null && !lastProcessingStep.isSuccessful() && (lastProcessingStep.getStatus() == EExternalAnalysisProcessingStatus.STORED || lastProcessingStep.getStatus() == EExternalAnalysisProcessingStatus.UPLOADED);
	}

	/**
	 * Deletes the session of the given commit, if any. If there is a failed upload stored on the commit that is
	 * waiting to be integrated, its status is removed from the status index.
	 */
	public static void deleteStoredUnintegratedUploadCommit(CommitDescriptor commit,
			ExternalAnalysisStatusIndex statusIndex, ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException {
		// The session is deleted whether or not a status exists or has failed.
		String sessionId = sessionIndex.getSessionIdByCommit(commit);
		if (sessionId != null) {
			sessionIndex.deleteSession(sessionId);
		}

		ExternalAnalysisStatusInfo statusInfo = statusIndex.getStatus(commit);
		// Only a failed upload whose last step is STORED or UPLOADED loses its status; other
		// statuses stay.
		if (statusInfo != null && isFailedAndStoredOrUploadedStatusInfo(statusInfo)) {
			statusIndex.removeStatus(statusInfo);
		}
	}

	/**
	 * Applies {@link #deleteStoredUnintegratedUploadCommit} to all commits that have uploads in the given partition.
	 */
	public static void deleteStoredUnintegratedUploadCommits(String partition,
			ExternalAnalysisStatusIndex statusIndex,
			ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// Commits are found through the short infos, so only commits with an entry in this
		// partition are visited.
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsAndStatusInfos =
				statusIndex.getCommitsForPartition(partition);
		if (commitsAndStatusInfos.isEmpty()) {
			return;
		}

		for (CommitDescriptor commit : commitsAndStatusInfos.extractFirstList()) {
			deleteStoredUnintegratedUploadCommit(commit, statusIndex, sessionIndex);
		}
	}

}
