package eu.cqse.check.framework.core.phase;

/**
 * The views on the code of an element: with or without the filtered regions, and before or after
 * local preprocessing.
 */
public enum ECodeViewOption {

	/** All tokens including those in filtered regions. */
	UNFILTERED,

	/** The tokens outside filtered regions. */
	FILTERED,

	/** The tokens outside filtered regions after local preprocessing. */
	FILTERED_PREPROCESSED,

	/** All tokens after local preprocessing. */
	UNFILTERED_PREPROCESSED;

	/** The views on the text of an element. */
	public enum ETextViewOption {

		/** The text without filtered regions. */
		FILTERED_CONTENT,

		/** The complete text. */
		UNFILTERED_CONTENT
	}
}
