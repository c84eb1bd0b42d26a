package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.List;

/**
 * A token of a query with its type, text and position (offset in the query string).
 */
public class QueryToken {

	/** The type. */
	private final EQueryTokenType type;

	/** The text (for literals without quotes). */
	private final String text;

	/** The offset in the query. */
	private final int position;

	/** Constructor. */
	public QueryToken(EQueryTokenType type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}

	/** Returns the type. */
	public EQueryTokenType getType() {
		return type;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the offset in the query. */
	public int getPosition() {
		return position;
	}

	/** Returns the token as it would appear in a query (literals quoted). */
	public String toQueryText() {
		if (type == EQueryTokenType.LITERAL) {
			// Backslashes are escaped before quotes. In the other order, the backslash added
			// before each quote would be doubled. The lexer reads the result back to the same
			// text.
			return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
		}
		return text;
	}

	/** Joins the tokens to a query string. */
	public static String toQueryString(List<QueryToken> tokens) {
		StringBuilder builder = new StringBuilder();
		for (QueryToken token : tokens) {
			// Tokens are always separated by one space, whatever the original spacing was.
			if (builder.length() > 0) {
				builder.append(' ');
			}
			builder.append(token.toQueryText());
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return type + " " + toQueryText() + " @" + position;
	}
}
