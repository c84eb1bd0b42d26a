package eu.cqse.check.framework.scanner;

/**
 * A token produced by a scanner: its type, its text, its position in the scanned text and the
 * language it was scanned in.
 */
public interface IToken {

	/** Returns the type of this token. */
	ETokenType getType();

	/** Returns the text of this token. */
	String getText();

	/** Returns the 0-based character offset of the first character of this token. */
	int getOffset();

	/** Returns the 0-based offset of the last character of this token (inclusive). */
	int getEndOffset();

	/** Returns the 0-based line number of the first character of this token. */
	int getLineNumber();

	/** Returns the language this token was scanned in. */
	ELanguage getLanguage();

	/** Returns the id of the origin (usually the uniform path) of this token. */
	String getOriginId();

	/** Creates a new token of the same language and origin with the given data. */
	IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId);
}
