package org.solmerio.engine.index.run.progress;

/** States of the analysis of a branch. */
public enum EAnalysisState {

	/** The history of the branch is analysed for the first time. */
	HISTORY_ANALYSIS,

	/** The analysis catches up with new commits that arrived while it was busy. */
	CATCHUP_LIVE_ANALYSIS,

	/** Each new commit is analysed as it arrives. */
	LIVE_ANALYSIS,

	/** Commits are analysed again after a rollback. */
	ROLLBACK_ANALYSIS;
}
