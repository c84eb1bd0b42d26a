package eu.cqse.check.framework.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

/**
 * Language features of C/C++: aliases introduced by object-like macros (e.g. macros for calling
 * conventions or export declarations).
 */
public class CppLanguageFeatureParser {

	/** Pattern of an object-like macro definition; group 1 is the name, group 2 the replacement. */
	private static final Pattern OBJECT_MACRO_PATTERN = Pattern
			.compile("#\\s*define\\s+([A-Za-z_]\\w*)(?:[ \\t]+(.*))?$", Pattern.DOTALL);

	/** Maximum depth of nested alias resolution. */
	private static final int MAX_RESOLUTION_DEPTH = 10;

	/**
	 * Returns the aliases defined by object-like macros in the tokens: macro name to replacement
	 * tokens (empty for macros without replacement).
	 */
	public static Map<String, List<IToken>> getAliasMapping(List<IToken> tokens) {
		// A name must be followed by whitespace or the end, so function-like macros such as "F(x)"
		// do not match. DOTALL lets the replacement span continued lines.
		Map<String, List<IToken>> aliases = new HashMap<>();
		for (IToken token : tokens) {
			if (token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE) {
				continue;
			}
			Matcher matcher = OBJECT_MACRO_PATTERN.matcher(token.getText().trim());
			if (!matcher.matches()) {
				continue;
			}
			String replacement = matcher.group(2);
			// A macro without replacement maps to no tokens, so resolving it removes the
			// identifier, as for "#define EXPORT".
			if (replacement == null) {
				replacement = "";
			}
			// Backslash line continuations become spaces before the replacement is scanned.
			replacement = replacement.replaceAll("\\\\\\r?\\n", " ");
			// A later definition of the same name replaces an earlier one.
			aliases.put(matcher.group(1), ScannerUtils.getTokens(replacement, ELanguage.CPP, token.getOriginId()));
		}
		return aliases;
	}

	/** Returns the tokens with identifiers that are aliases replaced by their resolved tokens. */
	public static List<IToken> resolveAliases(List<IToken> tokens, Map<String, List<IToken>> aliases) {
		// Without aliases, the given list itself is returned.
		if (aliases.isEmpty()) {
			return tokens;
		}
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			resolve(token, aliases, result, new HashSet<>(), 0);
		}
		return result;
	}

	/** Appends the resolution of the token (placed at the token's position) to the result. */
	private static void resolve(IToken token, Map<String, List<IToken>> aliases, List<IToken> result,
			Set<String> active, int depth) {
		List<IToken> replacement = null;
		// A name being expanded is not expanded again, and nesting stops at MAX_RESOLUTION_DEPTH,
		// so "#define A A" or mutual aliases end.
		if (token.getType() == ETokenType.IDENTIFIER && depth < MAX_RESOLUTION_DEPTH
				&& !active.contains(token.getText())) {
			replacement = aliases.get(token.getText());
		}
		if (replacement == null) {
			result.add(token);
			return;
		}
		active.add(token.getText());
		for (IToken replacementToken : replacement) {
			// Replacement tokens take the position and origin of the alias use, so results point
			// to where the alias was written.
			IToken placed = replacementToken.newToken(replacementToken.getType(), token.getOffset(),
					token.getLineNumber(), replacementToken.getText(), token.getOriginId());
			resolve(placed, aliases, result, active, depth + 1);
		}
		// The name is released after its expansion, so a later occurrence of it is expanded again.
		active.remove(token.getText());
	}
}
