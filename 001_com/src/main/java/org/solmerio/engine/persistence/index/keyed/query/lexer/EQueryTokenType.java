package org.solmerio.engine.persistence.index.keyed.query.lexer;

/**
 * Types of query tokens.
 */
public enum EQueryTokenType {

	/** A field name or function name. */
	IDENTIFIER,

	/** A quoted text value (the text is given without quotes). */
	LITERAL,

	/** A number. */
	NUMBER,

	/** Keyword "and". */
	AND,

	/** Keyword "or". */
	OR,

	/** Keyword "not". */
	NOT,

	/** Keyword "in". */
	IN,

	/** "=". */
	EQUAL,

	/** "!=". */
	NOT_EQUAL,

	/** "&lt;". */
	LESS,

	/** "&lt;=". */
	LESS_EQUAL,

	/** "&gt;". */
	GREATER,

	/** "&gt;=". */
	GREATER_EQUAL,

	/** "~" (contains, ignoring case). */
	CONTAINS,

	/** "(". */
	LEFT_PAREN,

	/** ")". */
	RIGHT_PAREN,

	/** ",". */
	COMMA
}
