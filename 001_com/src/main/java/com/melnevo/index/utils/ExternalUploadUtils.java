package com.melnevo.index.utils;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Utils related to external uploads.
 */
public class ExternalUploadUtils {

	/**
	 * The offset in ms used to upload an external analysis result before or after a code commit.
	 */
	public static final int UPLOAD_TO_CODE_COMMIT_OFFSET = 20;

	/**
	 * Adjusts the given commit (upload) based on the uploadBranchingLayer such that timestamp is unique for
	 * this branch, and so that it specifies the head commit and uploadToCodeCommit is needed.
	 * 
	 * @param uploadCommit
	 *            The commit received from the upload.
	 * @param uploadBranchingLayer
	 *            The branching layer for the upload index
	 * @param useCodeCommitOffset
	 *            Whether or not to use the code commit offset
	 * @return The adjusted commit
	 * @throws StorageException
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit,
			CommitLayeringBranchingLayer uploadBranchingLayer, boolean useCodeCommitOffset) throws StorageException {
		// Non-head commits keep their timestamp, which the offset and the collision loop may still
		// raise.
		long adjustedTimestamp = uploadCommit.getTimestamp();

		if (uploadCommit.isHeadCommit()) {
			// Head uploads are pinned to the current time rather than the sentinel timestamp they
			// carry.
			adjustedTimestamp = DateUtils.getNow().getTime();
		}

		if (useCodeCommitOffset) {
			// Shifts the upload 20 ms past the code commit, e.g. 1000 becomes 1020, so the two
			// never share a timestamp.
			adjustedTimestamp += UPLOAD_TO_CODE_COMMIT_OFFSET;
		}

		// Collects only the timestamp parts of the existing commit keys on this branch, for
		// collision checking.
		Set<Long> commitKeys = uploadBranchingLayer.getCommitKeysForBranch(uploadCommit.getBranchName()).stream()
				.map(BranchCommitInfoBasedBranchingLayerBase::parseCommitKey).map(ImmutablePair::getSecond)
				.collect(Collectors.toSet());

		// Moves forward 1 ms at a time until the timestamp is free, e.g. if 1020 and 1021 are
		// taken, 1022 is chosen. The result is always at or after the requested time.
		while (commitKeys.contains(adjustedTimestamp)) {
			adjustedTimestamp++;
		}

		return new CommitDescriptor(uploadCommit.getBranchName(), adjustedTimestamp);
	}

	/**
	 * Returns true if the given repository identifier denotes a code repository.
	 * Excludes external analysis, finding blacklist uploads and architecture uploads, as they are
	 * not code based.
	 */
	public static boolean isCodeRepository(String repositoryIdentifier) {
		// Exact, case-sensitive comparison; a null identifier throws NullPointerException.
		return !repositoryIdentifier.equals("external analysis") && !repositoryIdentifier.equals("architecture upload")
				&& !repositoryIdentifier.equals("Finding blacklist uploads");
	}
}
