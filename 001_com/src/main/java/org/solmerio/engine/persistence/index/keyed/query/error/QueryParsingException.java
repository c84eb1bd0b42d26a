package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * Thrown if a query is not well formed.
 */
public class QueryParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public QueryParsingException(String message) {
		super(message);
	}

	/** Constructor for an error in the given tokens; the message names the query they form. */
	public QueryParsingException(String message, List<QueryToken> tokens) {
		// The query is rebuilt from the tokens, so the message shows literals requoted with single
		// quotes and tokens separated by single spaces, not the original text.
		super(message + " (in query: " + QueryToken.toQueryString(tokens) + ")");
	}

	/** Constructor for an error at the given token. */
	public QueryParsingException(String message, QueryToken token) {
		// The position is the token's character offset in the query string.
		super(message + " (at position " + token.getPosition() + ": '" + token.getText() + "')");
	}
}
