package com.melnevo.index.repository.git.labeling;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Interface for a branch labeling algorithm, run on a commit graph.
 */
public interface IBranchLabeler {
	
	/**
	 * Sets the branch label for the commits by visiting them.
	 */
	void setBranchLabelsForCommits() throws RepositoryException;
	
	/**
	 * Returns the branch name affected by this labeler interface for the given branch name.
	 */
	default String lookupBranchName(String branchName) {
		// By default a name is passed through unchanged; labelers override this to map names.
		return branchName;
	}
}
