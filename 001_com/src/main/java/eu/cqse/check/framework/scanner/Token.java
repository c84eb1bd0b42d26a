/*
 * Holds one scanned token as an immutable value: its type, text, start offset, 0-based line,
 * language and origin id. Equality and hashing use all six fields, and newToken derives a sibling
 * token that keeps this token's language.
 */
package eu.cqse.check.framework.scanner;

import java.util.Objects;

/**
 * Immutable default implementation of {@link IToken}.
 */
public class Token implements IToken {

	/** The type. */
	private final ETokenType type;

	/** The text. */
	private final String text;

	/** The start offset. */
	private final int offset;

	/** The 0-based line number. */
	private final int lineNumber;

	/** The language. */
	private final ELanguage language;

	/** The origin id. */
	private final String originId;

	/** Constructor. */
	public Token(ETokenType type, String text, int offset, int lineNumber, ELanguage language, String originId) {
		// Type and text are rejected when null because equals and getEndOffset dereference text;
		// language and originId may stay null.
		this.type = Objects.requireNonNull(type);
		this.text = Objects.requireNonNull(text);
		this.offset = offset;
		this.lineNumber = lineNumber;
		this.language = language;
		this.originId = originId;
	}

	/** {@inheritDoc} */
	@Override
	public ETokenType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public String getText() {
		return text;
	}

	/** {@inheritDoc} */
	@Override
	public int getOffset() {
		return offset;
	}

	/** {@inheritDoc} */
	@Override
	public int getEndOffset() {
		// The end offset is inclusive: offset 10 with text "abc" gives 12. For empty text,
		// Math.max keeps the end at the start offset 10 instead of 9.
		return offset + Math.max(0, text.length() - 1);
	}

	/** {@inheritDoc} */
	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** {@inheritDoc} */
	@Override
	public String getOriginId() {
		return originId;
	}

	/** {@inheritDoc} */
	@Override
	public IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		// The new token always inherits this token's language; callers cannot set another one.
		return new Token(type, text, offset, lineNumber, language, originId);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Token)) {
			return false;
		}
		Token token = (Token) other;
		// originId is compared with Objects.equals because it may be null.
		return type == token.type && offset == token.offset && lineNumber == token.lineNumber
				&& text.equals(token.text) && language == token.language
				&& Objects.equals(originId, token.originId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(type, text, offset, lineNumber, language, originId);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + " '" + text + "' @" + lineNumber + ":" + offset;
	}
}
