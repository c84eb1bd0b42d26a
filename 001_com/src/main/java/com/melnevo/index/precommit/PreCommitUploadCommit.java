package com.melnevo.index.precommit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Holds all information about a pre-commit upload.
 */
public class PreCommitUploadCommit extends CommitAssociatedObjectBase {

	/** ID for serialisation */
	private static final long serialVersionUID = 1L;

	/** The name of the user that uploaded the files. */
	private final String username;

	/** The commit that was used as a base for the precommit. */
	private final CommitDescriptor parentCommit;

	/** Information about the files that were added to the repository. */
	private final PairList<String, String> newFiles;

	/** Information about the files that were changed for the repository. */
	private final PairList<String, String> changedFiles;

	/** Paths of the files that were deleted. */
	private final List<String> deletedFiles;

	/** Creates a new PreCommitUploadCommit. */
	public PreCommitUploadCommit(String username, ParentedCommitDescriptor parentCommit,
										PairList<String, String> newFiles, PairList<String, String> changedFiles,
										List<String> deletedFiles) {

		// The commit lives on a per-user pre-commit branch, timestamped when this object is built,
		// and has exactly one parent: the base commit.
		super(new ParentedCommitDescriptor(
				new CommitDescriptor(PreCommitUtils.createPrecommitBranchName(username), System.currentTimeMillis()),
				Arrays.asList(new CommitDescriptor[] { parentCommit })));
		this.username = username;
		this.parentCommit = parentCommit;

		// The inputs are copied and sorted by path, so the stored order does not depend on the
		// order the caller supplied, and later changes to the caller's lists do not reach this
		// object.
		this.newFiles = new PairList<>(newFiles);
		CollectionUtils.sortByFirst(this.newFiles);

		this.changedFiles = new PairList<>(changedFiles);
		CollectionUtils.sortByFirst(this.changedFiles);

		this.deletedFiles = new ArrayList<>(deletedFiles);
		Collections.sort(this.deletedFiles);
	}

	/** Returns {@link #username}. */
	public String getUsername() {
		return username;
	}

	/** Returns {@link #parentCommit} */
	public CommitDescriptor getParentCommit() {
		return parentCommit;
	}

	/** Returns {@link #newFiles}. */
	public PairList<String, String> getNewFiles() {
		return newFiles;
	}

	/** Returns {@link #changedFiles}. */
	public PairList<String, String> getChangedFiles() {
		return changedFiles;
	}

	/** Returns {@link #deletedFiles}. */
	public List<String> getDeletedFiles() {
		return deletedFiles;
	}

}
