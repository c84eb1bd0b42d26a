package org.solmerio.engine.sourcecode.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/**
 * A regular expression over the types of tokens. Token types are written in angle brackets, e.g.
 * "&lt;IDENTIFIER&gt;(&lt;DOT&gt;&lt;IDENTIFIER&gt;)*"; everything else is regular expression
 * syntax.
 */
public class TokenTypePattern {

	/** Matches a token type in the pattern. */
	private static final Pattern TOKEN_TYPE = Pattern.compile("<([A-Z_0-9]+)>");

	/** The compiled pattern on encoded token type sequences. */
	private final Pattern pattern;

	/** Constructor. */
	public TokenTypePattern(String tokenTypePattern) {
		Matcher typeMatcher = TOKEN_TYPE.matcher(tokenTypePattern);
		StringBuilder regex = new StringBuilder();
		int position = 0;
		while (typeMatcher.find()) {
			// Text between token types is copied unchanged as regular expression syntax.
			regex.append(tokenTypePattern, position, typeMatcher.start());
			// An unknown type name throws IllegalArgumentException.
			ETokenType type = ETokenType.valueOf(typeMatcher.group(1));
			// Quoting and a non-capturing group make a following quantifier apply to the whole
			// token: "<DOT>*" repeats "<DOT>", not ">".
			regex.append("(?:").append(Pattern.quote(EnumPatternMatcher.encode(type))).append(')');
			position = typeMatcher.end();
		}
		regex.append(tokenTypePattern.substring(position));
		this.pattern = Pattern.compile(regex.toString());
	}

	/** Returns a matcher of this pattern on the types of the tokens. */
	public EnumPatternMatcher matcher(List<IToken> tokens) {
		List<ETokenType> types = new ArrayList<>(tokens.size());
		for (IToken token : tokens) {
			types.add(token.getType());
		}
		return new EnumPatternMatcher(pattern, types);
	}
}
