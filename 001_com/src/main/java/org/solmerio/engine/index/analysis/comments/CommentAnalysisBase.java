package org.solmerio.engine.index.analysis.comments;

import java.util.ArrayList;
import java.util.List;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/** Base class of analyses of the comments of code. */
public abstract class CommentAnalysisBase {

	/**
	 * Returns the tokens with each run of single-line comments on consecutive lines merged into one comment token
	 * (whose text joins the comments with line breaks). Other tokens are kept as they are.
	 */
	public static List<IToken> unifyMultipleSingleLineComments(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		IToken current = null;
		StringBuilder text = null;
		int lastLine = -1;
		for (IToken token : tokens) {
			boolean singleLineComment = token.getType() == ETokenType.END_OF_LINE_COMMENT
					|| token.getType() == ETokenType.HASH_COMMENT;
			// Only comments of the same type on directly following lines join a run; a code token
			// or a skipped line ends it.
			if (singleLineComment && current != null && current.getType() == token.getType()
					&& token.getLineNumber() == lastLine + 1) {
				text.append('\n').append(token.getText());
				lastLine = token.getLineNumber();
				continue;
			}
			if (current != null) {
				result.add(merge(current, text));
				current = null;
			}
			if (singleLineComment) {
				current = token;
				text = new StringBuilder(token.getText());
				lastLine = token.getLineNumber();
			} else {
				result.add(token);
			}
		}
		// The last run would be lost without this, because runs are only flushed when a later
		// token breaks them.
		if (current != null) {
			result.add(merge(current, text));
		}
		return result;
	}

	private static IToken merge(IToken first, StringBuilder text) {
		// An unchanged length means nothing was appended (a run of one), so the original token is
		// returned as it is.
		if (text.length() == first.getText().length()) {
			return first;
		}
		// The merged token keeps the first comment's offset and line number.
		return first.newToken(first.getType(), first.getOffset(), first.getLineNumber(), text.toString(),
				first.getOriginId());
	}
}
