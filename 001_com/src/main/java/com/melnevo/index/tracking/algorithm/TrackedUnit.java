package com.melnevo.index.tracking.algorithm;

import eu.cqse.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Unit of tokens that is tracked or compared.
 */
public class TrackedUnit {

	private final int startOffset;
	private final int endOffset;
	/** Contains the concatenated representation of all tokens in the unit. Used for equality checks. */
	private final String content;
	private final List<String> contentFragments = new ArrayList<>();

	/** Creates a new instance from the given tokens (see {@link TrackedUnitUtils#splitElementIntoUnits}). */
	public TrackedUnit(List<IToken> tokens) {
		// Offsets come from the first and last token, so at least one token is required.
		CCSMAssert.isFalse(tokens.isEmpty(), "Must provide non-empty token list.");
		startOffset = tokens.get(0).getOffset();
		endOffset = CollectionUtils.getLast(tokens).getEndOffset();
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			builder.append(token.getText());
			contentFragments.add(token.getText());
		}
		content = builder.toString();
	}

	/**
	 * Creates a new instance from a single comment word.
	 */
	TrackedUnit(String commentText, int startOffset, int endOffset) {
		// Also used with empty text as a binary-search probe, where only the offsets matter.
		this.content = commentText;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.contentFragments.add(commentText);
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public String getContent() {
		return content;
	}

	List<String> getContentFragments() {
		return contentFragments;
	}

	/**
	 * Two instances are considered identical if they contain the same token contents.
	 */
	@Override
	public boolean equals(Object other) {
		// Only the concatenated text is compared: offsets and fragments are ignored, so equal text
		// at different positions is equal, and tokens "a","bc" equal "ab","c".
		return other instanceof TrackedUnit && content.equals(((TrackedUnit) other).content);
	}

	@Override
	public int hashCode() {
		return content.hashCode();
	}

	/** Returns the offsets and the token content. */
	@Override
	public String toString() {
		return startOffset + "-" + endOffset + ": " + content;
	}

}
