/*
 * Turns a call "currentUser()" into one literal token holding the username of the user given at
 * construction. The base class finds the keyword followed by "(", and this class checks the rest
 * of the call.
 */
package org.solmerio.engine.service.issue;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.service.shared.data.User;

/** Replaces calls of "currentUser()" in queries with the name of the user running the query. */
public class CurrentUserPreprocessor extends ReplacePreprocessorBase {

	/** The user running the query. */
	private final User currentUser;

	/** Constructor. */
	public CurrentUserPreprocessor(User currentUser) {
		this.currentUser = currentUser;
	}

	@Override
	protected String getKeyword() {
		return "currentUser";
	}

	@Override
	protected int insertReplacement(int startIndex, List<QueryToken> tokens, List<QueryToken> newTokens)
			throws QueryParsingException {
		// The base class has already checked the "(", so only a closing parenthesis right after it
		// makes a valid call. Anything else, or the end of the token list, is rejected.
		if (startIndex + 2 >= tokens.size() || tokens.get(startIndex + 2).getType() != EQueryTokenType.RIGHT_PAREN) {
			throw new QueryParsingException("Function currentUser expects no parameters.", tokens);
		}
		newTokens.add(new QueryToken(EQueryTokenType.LITERAL, currentUser.getUsername(),
				tokens.get(startIndex).getPosition()));
		// Two tokens, "(" and ")", are consumed after the keyword, so the base loop resumes just
		// after the call.
		return 2;
	}
}
