package org.solmerio.engine.text.comments.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;

/** Utility methods for comments. */
public class CommentUtils {

	/** Matches comment start markers at the beginning of a line (after white space). */
	private static final Pattern LINE_START_MARKER = Pattern.compile("^\\s*(/\\*+!?|//+[/!]?|\\*+(?!/)|#+|'+|--+|%+|;+|\\(\\*)");

	/** Matches comment end markers at the end of a line (before white space). */
	private static final Pattern LINE_END_MARKER = Pattern.compile("(\\*+/|\\*\\))\\s*$");

	/** Returns the comment tokens of the token list. */
	public static List<IToken> getCommentTokens(List<IToken> tokens) {
		List<IToken> comments = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				comments.add(token);
			}
		}
		return comments;
	}

	/**
	 * Returns the lines of the comment's text without the comment markers (e.g. "//", "/*",
	 * leading "*" of block comment lines and the closing marker), trimmed.
	 */
	public static List<String> getCommentTextLines(IToken commentToken) {
		List<String> lines = new ArrayList<>();
		// A limit of -1 keeps trailing empty lines, so the count matches the comment's lines. CRLF
		// is listed first to count as one break.
		for (String line : commentToken.getText().split("\\r\\n|\\r|\\n", -1)) {
			String text = LINE_END_MARKER.matcher(line).replaceFirst("");
			text = LINE_START_MARKER.matcher(text).replaceFirst("");
			lines.add(text.trim());
		}
		return lines;
	}
}
