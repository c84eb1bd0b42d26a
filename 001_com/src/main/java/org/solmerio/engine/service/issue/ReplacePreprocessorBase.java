package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of query preprocessors that replace calls of a function (a keyword followed by
 * parameters in parentheses, e.g. "baseline('release')") with tokens computed by the subclass.
 */
public abstract class ReplacePreprocessorBase implements IQueryPreprocessor {

	/** Returns the (case-insensitive) name of the function to replace. */
	protected abstract String getKeyword();

	/**
	 * Adds the replacement of the call starting at the start index (the keyword) to the new
	 * tokens and returns the index of the call's last token relative to the start index (e.g. 3 for
	 * "keyword ( parameter )").
	 */
	protected abstract int insertReplacement(int startIndex, List<QueryToken> tokens, List<QueryToken> newTokens)
			throws QueryParsingException, StorageException;

	@Override
	public List<QueryToken> preprocess(List<QueryToken> tokens) throws QueryParsingException, StorageException {
		List<QueryToken> newTokens = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			QueryToken token = tokens.get(i);
			if (isCall(tokens, i)) {
				// The loop's own i++ then steps past the call's last token; for example, a return
				// of 3 at i = 5 resumes at 9, so the parameter and parentheses are not copied.
				i += insertReplacement(i, tokens, newTokens);
			} else {
				// Tokens that do not start a call are copied unchanged and in their original
				// order.
				newTokens.add(token);
			}
		}
		return newTokens;
	}

	/** Returns whether a call of the function starts at the index (the keyword followed by "("). */
	private boolean isCall(List<QueryToken> tokens, int index) {
		QueryToken token = tokens.get(index);
		// The size check comes before get(index + 1), so a keyword as the very last token, or one
		// not followed by "(", stays a plain identifier.
		return token.getType() == EQueryTokenType.IDENTIFIER && token.getText().equalsIgnoreCase(getKeyword())
				&& index + 1 < tokens.size() && tokens.get(index + 1).getType() == EQueryTokenType.LEFT_PAREN;
	}

	/**
	 * Returns the single literal parameter of the call whose opening parenthesis is at the index
	 * ("(" literal ")").
	 */
	protected String extractParameterName(List<QueryToken> tokens, int openingParenthesisIndex)
			throws QueryParsingException {
		// The size is checked first, so a truncated call such as "group ( 'x'" gives a parse error
		// instead of an index exception.
		if (openingParenthesisIndex + 2 >= tokens.size()
				|| tokens.get(openingParenthesisIndex).getType() != EQueryTokenType.LEFT_PAREN
				|| tokens.get(openingParenthesisIndex + 1).getType() != EQueryTokenType.LITERAL
				|| tokens.get(openingParenthesisIndex + 2).getType() != EQueryTokenType.RIGHT_PAREN) {
			throw new QueryParsingException("Function " + getKeyword() + " expects one quoted parameter.", tokens);
		}
		return tokens.get(openingParenthesisIndex + 1).getText();
	}
}
