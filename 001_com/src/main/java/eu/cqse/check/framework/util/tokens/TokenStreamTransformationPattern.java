package eu.cqse.check.framework.util.tokens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

/**
 * Rewrites token streams: every occurrence of the search pattern is replaced by the replacement
 * pattern. Both are source snippets of the language; placeholders such as {@code $a1} match a single
 * identifier in the search pattern and insert the matched token in the replacement. For example
 * the search pattern "$a1.HasValue" with replacement "($a1 != null && $a1.HasValue)" adds a null
 * check. Inserted tokens are placed at the position of the first replaced token.
 */
public class TokenStreamTransformationPattern {

	/** Pattern of placeholders in the snippets. */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$([A-Za-z]\\w*)");

	/** Prefix of the identifiers standing for placeholders while scanning the snippets. */
	private static final String PLACEHOLDER_IDENTIFIER_PREFIX = "placeholder__";

	/** The language. */
	private final ELanguage language;

	/** The search tokens (placeholders as identifiers with the placeholder prefix). */
	private final List<IToken> searchTokens;

	/** The replacement tokens (placeholders as identifiers with the placeholder prefix). */
	private final List<IToken> replacementTokens;

	/** Creates the pattern; fails for empty search patterns or unknown placeholders. */
	public TokenStreamTransformationPattern(String searchPattern, String replacementPattern, ELanguage language)
			throws CheckException {
		this.language = language;
		this.searchTokens = scan(searchPattern, language);
		this.replacementTokens = scan(replacementPattern, language);
		// An empty search pattern would match at every index without consuming tokens, so apply
		// would never advance.
		if (searchTokens.isEmpty()) {
			throw new CheckException("Empty search pattern in token transformation");
		}
		for (IToken token : replacementTokens) {
			// Without this check, an unbound placeholder would be emitted literally as its
			// prefixed identifier.
			if (isPlaceholder(token) && searchTokens.stream().noneMatch(search -> search.getText().equals(token.getText()))) {
				throw new CheckException("Placeholder " + placeholderName(token) + " of replacement pattern '"
						+ replacementPattern + "' does not occur in search pattern '" + searchPattern + "'");
			}
		}
	}

	/** Returns the language the pattern applies to. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Applies the patterns one after the other to the tokens and returns the result. */
	public static List<IToken> applyPatterns(List<IToken> tokens, List<TokenStreamTransformationPattern> patterns) {
		// Each pattern sees the output of the previous one, so the order of the list matters.
		List<IToken> result = tokens;
		for (TokenStreamTransformationPattern pattern : patterns) {
			result = pattern.apply(result);
		}
		return result;
	}

	/** Replaces all (non-overlapping) occurrences of the search pattern. */
	private List<IToken> apply(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		int i = 0;
		// After a replacement the scan resumes behind the match. Matches therefore never overlap,
		// and the same pattern never matches its own replacement output.
		while (i < tokens.size()) {
			Map<String, IToken> bindings = matchAt(tokens, i);
			if (bindings == null) {
				result.add(tokens.get(i));
				i++;
				continue;
			}
			IToken anchor = tokens.get(i);
			for (IToken replacement : replacementTokens) {
				IToken bound = bindings.get(replacement.getText());
				if (isPlaceholder(replacement) && bound != null) {
					result.add(bound);
				} else {
					// Inserted tokens take offset, line and origin of the first replaced token, so
					// their positions map back to the match.
					result.add(anchor.newToken(replacement.getType(), anchor.getOffset(), anchor.getLineNumber(),
							replacement.getText(), anchor.getOriginId()));
				}
			}
			i += searchTokens.size();
		}
		return result;
	}

	/** Returns the placeholder bindings if the search pattern matches at the index, else null. */
	private Map<String, IToken> matchAt(List<IToken> tokens, int index) {
		// Too few tokens remain for a match here.
		if (index + searchTokens.size() > tokens.size()) {
			return null;
		}
		Map<String, IToken> bindings = new HashMap<>();
		for (int i = 0; i < searchTokens.size(); i++) {
			IToken search = searchTokens.get(i);
			IToken token = tokens.get(index + i);
			if (isPlaceholder(search)) {
				IToken bound = bindings.get(search.getText());
				// A placeholder binds only identifiers, and a repeated placeholder must bind the
				// same text each time: "$a1 == $a1" matches "x == x" but not "x == y".
				if (token.getType() != ETokenType.IDENTIFIER
						|| bound != null && !bound.getText().equals(token.getText())) {
					return null;
				}
				bindings.put(search.getText(), token);
			} else if (search.getType() != token.getType() || !search.getText().equals(token.getText())) {
				return null;
			}
		}
		return bindings;
	}

	/** Scans a snippet with placeholders replaced by identifiers. */
	private static List<IToken> scan(String snippet, ELanguage language) {
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(snippet);
		// Placeholders become plain identifiers so the scanner yields one identifier token for
		// each; "$a1.HasValue" is scanned as "placeholder__a1.HasValue".
		return ScannerUtils.getTokens(matcher.replaceAll(PLACEHOLDER_IDENTIFIER_PREFIX + "$1"), language);
	}

	/** Returns whether the snippet token is a placeholder. */
	private static boolean isPlaceholder(IToken token) {
		return token.getType() == ETokenType.IDENTIFIER && token.getText().startsWith(PLACEHOLDER_IDENTIFIER_PREFIX);
	}

	/** Returns the name of a placeholder token as written in the snippet. */
	private static String placeholderName(IToken token) {
		return "$" + token.getText().substring(PLACEHOLDER_IDENTIFIER_PREFIX.length());
	}
}
