package org.solmerio.engine.index.shared;

/** The kind of a commit in the repository log. */
public enum ECommitType {

	/** A commit that changes code (from a version control system or a pre-commit upload). */
	CODE_COMMIT,

	/** An upload of external analysis results. */
	EXTERNAL_ANALYSIS,

	/** A change of code review status. */
	CODE_REVIEW,

	/** A change of the finding blacklist. */
	BLACKLIST_COMMIT,

	/** A change of an architecture. */
	ARCHITECTURE_CHANGE
}
