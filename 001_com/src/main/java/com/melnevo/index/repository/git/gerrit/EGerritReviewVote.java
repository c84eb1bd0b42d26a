package com.melnevo.index.repository.git.gerrit;

/**
 * Represents the different values that can be given on a label defined by a Gerrit change review.
 */
public enum EGerritReviewVote {

	/** The maximal positive vote, e.g. 'Looks good to me, approved' */
	APPROVE("+2"),

	/** The lower positive vote, e.g. 'Looks good to me, but someone else must approve' */
	RECOMMEND("+1"),

	/** No vote, e.g. 'I have a verdict, but I cannot judge whether the verdict is correct' */
	NO_SCORE(" 0"),

	/** The lower negative vote, e.g. 'I would prefer that you didn't submit this' */
	DISLIKE("-1"),

	/** The maximal negative vote, e.g. 'Do not submit' */
	REJECT("-2");

	/**
	 * The label keeps Gerrit's signed form, so the neutral vote is " 0" with a leading space
	 * rather than "0"; callers comparing or building label strings must keep that width.
	 */
	private final String label;

	EGerritReviewVote(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
