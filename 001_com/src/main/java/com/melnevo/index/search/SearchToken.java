package com.melnevo.index.search;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Class representing an individual search token.
 */
public class SearchToken {

	/** Minimal significance value. */
	private static final int MIN_SIGNIFICANCE = 0;
	/** Maximal significance value. */
	private static final int MAX_SIGNIFICANCE = 100;

	/**
	 * Significance for tokens that occur in text with low relevance, e.g. issue
	 * description text.
	 */
	public static final byte SIGNIFICANCE_LOW = 1;

	/**
	 * Significance for tokens that occur in text with normal relevance, e.g. code.
	 */
	public static final byte SIGNIFICANCE_NORMAL = 5;

	/**
	 * Significance for data with high relevance, e.g. paths and issue IDs.
	 */
	public static final byte SIGNIFICANCE_HIGH = 10;

	/** The token text. Case is the given case. */
	private final String text;

	/** The type of the token source. */
	private final ESearchTokenSourceType sourceType;

	/** Name of the source including the token. */
	private final String sourceName;

	/** Offset relative to the beginning of the token source. */
	private final int offset;

	/** Significance. */
	private final byte significance;

	/** Constructor. */
	public SearchToken(String text, ESearchTokenSourceType sourceType, String sourceName, int offset,
			byte significance) {
		this.text = text;
		this.sourceType = sourceType;
		this.sourceName = sourceName;
		this.offset = offset;

		// Significance must be within 0 to 100; the three constants 1, 5 and 10 all satisfy this.
		CCSMAssert.isTrue(MIN_SIGNIFICANCE <= significance && significance <= MAX_SIGNIFICANCE,
				"Significance out of bounds!");

		this.significance = significance;
	}

	/** Returns the text of the token. Case is the one originally used. */
	public String getText() {
		return text;
	}

	/** Returns the source type of the token. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/** Returns the source name of the token. */
	public String getSourceName() {
		return sourceName;
	}

	/** Returns the search source from which this token has come. */
	public SearchSource getSearchSource() {
		// Each call builds a new instance; equality is by value, so it works as a map or set key.
		return new SearchSource(sourceType, sourceName);
	}

	/**
	 * Returns the offset in the source (in characters relative to the beginning).
	 */
	public int getOffset() {
		return offset;
	}

	/** Returns the token significance in range 0 to 100. */
	public int getSignificance() {
		return significance;
	}
}
