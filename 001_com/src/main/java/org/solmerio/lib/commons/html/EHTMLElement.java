package org.solmerio.lib.commons.html;

import java.util.Locale;

/**
 * HTML elements.
 */
public enum EHTMLElement {

	/** Document root. */
	HTML,

	/** Document body. */
	BODY,

	/** Document title. */
	TITLE,

	/** Second-level heading. */
	H2,

	/** Third-level heading. */
	H3,

	/** Paragraph. */
	P,

	/** Line break (has no content). */
	BR(true),

	/** Bold text. */
	B,

	/** Code text. */
	CODE,

	/** Preformatted text. */
	PRE,

	/** Link. */
	A,

	/** Unordered list. */
	UL,

	/** List item. */
	LI,

	/** Table. */
	TABLE,

	/** Table row. */
	TR,

	/** Table header cell. */
	TH,

	/** Table data cell. */
	TD,

	/** Block container. */
	DIV,

	/** Inline container. */
	SPAN;

	/** Whether the element never has content (and no closing tag). */
	private final boolean empty;

	/**
	 * All elements except BR have content and an end tag.
	 */
	EHTMLElement() {
		this(false);
	}

	EHTMLElement(boolean empty) {
		// Decides whether closeElement writes an end tag; only BR sets it.
		this.empty = empty;
	}

	/** Returns the tag name (lower case). */
	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Returns whether the element never has content (and no closing tag). */
	public boolean isEmpty() {
		return empty;
	}
}
