package eu.cqse.check.framework.util.cs;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.SetMap;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Utility methods for C# checks.
 */
public class CsCheckUtils {

	/** Token types after which an identifier may be a method reference (method group). */
	private static final Set<ETokenType> REFERENCE_PREDECESSORS = EnumSet.of(ETokenType.LPAREN, ETokenType.COMMA,
			ETokenType.EQ, ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.RETURN, ETokenType.QUESTION,
			ETokenType.COLON);

	/** Token types that may follow a method reference. */
	private static final Set<ETokenType> REFERENCE_SUCCESSORS = EnumSet.of(ETokenType.RPAREN, ETokenType.COMMA,
			ETokenType.SEMICOLON, ETokenType.COLON);

	/** Pattern of the identifiers in interpolation holes of a string. */
	private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z_@][A-Za-z0-9_]*");

	/**
	 * Returns the identifiers that may be references to methods (used as delegates, e.g.
	 * "list.ForEach(Print)" or "button.Click += OnClick;") with the indices of their tokens.
	 */
	public static SetMap<String, Integer> retrieveMethodReferences(List<IToken> tokens) {
		SetMap<String, Integer> references = new SetMap<>();
		// Starting at 1 and stopping before the last token keeps both neighbours in range, so the
		// first and last tokens are never reported.
		for (int i = 1; i + 1 < tokens.size(); i++) {
			IToken token = tokens.get(i);
			// For example, Print in ForEach(Print) sits between ( and ), and OnClick in Click +=
			// OnClick; sits between += and ;.
			if (token.getType() != ETokenType.IDENTIFIER
					|| !REFERENCE_SUCCESSORS.contains(tokens.get(i + 1).getType())) {
				continue;
			}
			ETokenType previous = tokens.get(i - 1).getType();
			// this.M and base.M also count. The check i >= 2 keeps i - 2 in range.
			boolean qualifiedByThis = previous == ETokenType.DOT && i >= 2
					&& (tokens.get(i - 2).getType() == ETokenType.THIS || tokens.get(i - 2).getType() == ETokenType.BASE);
			if (REFERENCE_PREDECESSORS.contains(previous) || qualifiedByThis) {
				references.add(token.getText(), i);
			}
		}
		return references;
	}

	/**
	 * Returns the interpolated string literals (such as $"{name}") among the tokens that use the
	 * variable in an interpolation hole.
	 */
	public static List<IToken> checkForVariableUseInStringInterpolation(List<IToken> tokens, String variable) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			String text = token.getText();
			if (token.getType() != ETokenType.STRING_LITERAL
					|| !(text.startsWith("$") || text.startsWith("@$"))) {
				continue;
			}
			for (String hole : getInterpolationHoles(text)) {
				Matcher matcher = IDENTIFIER_PATTERN.matcher(hole);
				boolean found = false;
				while (matcher.find()) {
					// A name after a dot is a member. So for variable name, {obj.name} does not
					// match, but {name.Length} does.
					boolean memberAccess = matcher.start() > 0 && hole.charAt(matcher.start() - 1) == '.';
					if (!memberAccess && matcher.group().equals(variable)) {
						found = true;
						break;
					}
				}
				if (found) {
					result.add(token);
					break;
				}
			}
		}
		return result;
	}

	/** Returns the contents of the interpolation holes ({...}, not {{) of an interpolated string. */
	private static List<String> getInterpolationHoles(String text) {
		List<String> holes = new ArrayList<>();
		int depth = 0;
		int start = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '{') {
				// At depth 0, {{ is an escaped brace and both characters are skipped. An unmatched
				// } outside a hole is ignored, so $"{{x}} {y}" yields only y. A hole without a
				// closing brace is dropped.
				if (depth == 0 && i + 1 < text.length() && text.charAt(i + 1) == '{') {
					i++;
					continue;
				}
				if (depth == 0) {
					start = i + 1;
				}
				// Nested braces inside a hole stay part of its content.
				depth++;
			} else if (c == '}' && depth > 0) {
				depth--;
				if (depth == 0) {
					holes.add(text.substring(start, i));
				}
			}
		}
		return holes;
	}
}
