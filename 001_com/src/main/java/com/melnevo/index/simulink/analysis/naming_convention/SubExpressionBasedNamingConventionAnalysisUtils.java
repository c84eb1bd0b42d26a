package com.melnevo.index.simulink.analysis.naming_convention;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sub expression names are replaced by plain text substitution, with no regex escaping. Names
 * therefore need to be distinct enough that one name never occurs inside another name or inside a
 * pattern.
 */
public class SubExpressionBasedNamingConventionAnalysisUtils {
	private static final String MARKDOWN_HIGHLIGHT = "==";


	/** a subject pattern, with a human readable name and a regex */
	public static class SubjectNamePattern {
		public final String patternName;
		public final Pattern compiledCompleteRegex;
		public final PairList<String, Pattern> compiledRegexComponents;

		SubjectNamePattern(String patternName, Pattern compiledCompleteRegex,
				PairList<String, Pattern> compiledRegexComponents) {
			this.patternName = patternName;
			this.compiledCompleteRegex = compiledCompleteRegex;
			this.compiledRegexComponents = compiledRegexComponents;
		}
	}

	/**
	 * Splits the given regex into its top-level components at round brackets and compiles each non-empty
	 * component, with the sub expressions injected, into a pattern anchored at the start.
	 *
	 * @param pattern - a regex pattern
	 * @param subExpressions - the sub expressions to inject into each component
	 * @return a pairlist, with the key being a regex component, and the value a regex compiled from that component
	 */
	public static PairList<String, Pattern> compileRegexComponents(String pattern,
			Map<String, String> subExpressions) {
		// Splitting happens at top-level round brackets only. Example: "A(B)C" yields "A", "(B)"
		// and "C", and any empty pieces are skipped.
		List<String> regexComponents = StringUtils.splitTopLevel(pattern, '(', '(', ')');
		PairList<String, Pattern> compiledComponents = new PairList<>();
		for (String regexComponent : regexComponents) {
			if (regexComponent.isEmpty()) {
				continue;
			}
			String expandedRegexComponent = injectSubExpressions(regexComponent, subExpressions);
			// the raw component is kept for the message, the compiled one has the sub expressions injected
			compiledComponents.add(regexComponent, Pattern.compile("^" + expandedRegexComponent));
		}
		return compiledComponents;
	}

	/** Replaces all sub expression names in the regex by their patterns from the subExpressions map,
	 * each enclosed in parentheses */
	public static String injectSubExpressions(String regex, Map<String, String> subExpressions) {
		// Each replacement is wrapped in parentheses, so a quantifier after the name applies to
		// the whole pattern. Example: "$AlphaNum+" becomes "([a-z|A-Z|0-9])+".
		for (Map.Entry<String, String> subExpression : subExpressions.entrySet()) {
			// repeat until the regex no longer changes, as a replacement may form the name anew
			String newRegex = regex;
			// The loop repeats for a single entry until the regex no longer changes. If a value
			// contains its own key, the regex keeps growing and the loop never ends.
			do {
				regex = newRegex;
				// make sure the expression is enclosed in parentheses, so that it matches correctly
				newRegex = regex.replace(subExpression.getKey(), "(" + subExpression.getValue() + ")");
			} while (!newRegex.equals(regex));
		}
		return regex;
	}

	/**
	 * Creates a markdown message that highlights the unmatched part of the name and of the regex.
	 *
	 * @param name - the name which matched the pattern up to a certain point
	 * @param firstUnmatchedCharacterIndex - index of the first character of the name not matched by the pattern
	 *                                       components
	 * @param firstUnmatchedRegexComponentIndex - index of the first regex component that was not matched
	 * @param patternComponents - from compileRegexComponents ()
	 */
	public static String createFindingMessage(String name, int firstUnmatchedCharacterIndex,
			int firstUnmatchedRegexComponentIndex, PairList<String, Pattern> patternComponents, String patternName) {
		// Spaces are turned into "␣" before the offsets are applied. Because that is one character
		// for one character, the indices stay valid.
		name = name.replaceAll(" ", "␣");
		StringBuilder messageBuilder = new StringBuilder(escapeMarkdown(name));
		appendToStringBuilder(messageBuilder, " violates naming conventions for '", patternName, "'. ",
				"Marked parts don't match: ");
		// The matched prefix is shown plainly and the unmatched rest is wrapped in "==" markers,
		// which highlight text in Markdown.
		messageBuilder.append(escapeMarkdown(name.substring(0, firstUnmatchedCharacterIndex)));
		if (firstUnmatchedCharacterIndex < name.length()) {
			messageBuilder.append(MARKDOWN_HIGHLIGHT);
			messageBuilder.append(escapeMarkdown(name.substring(firstUnmatchedCharacterIndex)));
			messageBuilder.append(MARKDOWN_HIGHLIGHT);
		}
		messageBuilder.append(" Regular Expression: ");
		// The components up to the failing index are listed first, followed by the rest in
		// highlight. Joined together, they give back the raw, unexpanded regex.
		patternComponents.extractFirstList().subList(0, firstUnmatchedRegexComponentIndex)
				.forEach(regexComponent -> {
					messageBuilder.append(escapeMarkdown(regexComponent));
				});
		if (firstUnmatchedRegexComponentIndex < patternComponents.size()) {
			messageBuilder.append(MARKDOWN_HIGHLIGHT);
			patternComponents.extractFirstList().
					subList(firstUnmatchedRegexComponentIndex, patternComponents.size())
					.forEach(regexComponent -> {
						messageBuilder.append(escapeMarkdown(regexComponent));
					});
			messageBuilder.append(MARKDOWN_HIGHLIGHT);
		}
		return messageBuilder.toString();
	}


	private static String escapeMarkdown(String content) {
		return StringUtils.escapeChars(content, StringUtils.MARKDOWN_ESCAPE_CHARACTERS);
	}


	private static void appendToStringBuilder(StringBuilder stringBuilder, String... strings) {
		Arrays.stream(strings).forEach(stringBuilder::append);
	}

	/**
	 * Blank lines and lines starting with "//" are skipped, but the "//" check runs before
	 * trimming, so an indented comment line is parsed as a definition. For a duplicate name, the
	 * later line wins.
	 */
	public static Map<String, String> parseSubExpressions(String subExpressionsParameter) throws SolmeRioException {
		Map<String, String> subExpressions = new HashMap<>();
		// every line should consist of <expr_name>=<expression>
		// if it does not, something is screwed up in the config ...
		// => make a nice error message and quit
		for (String line : StringUtils.splitLines(subExpressionsParameter)) {
			if (line.trim().isEmpty() || line.startsWith("//")) {
				continue;
			}
			// split at the first '=' only (e.g. A=B=C => name="A", subExpr="B=C")
			String[] lineComponents = line.split("=", 2);
			// A line with no "=" at all fails this check, as does a line like "=x" with an empty
			// name.
			if (lineComponents.length != 2 || lineComponents[0].trim().isEmpty()) {
				throw new SolmeRioException("Syntax error in sub expression " + line
						+ ". Must have chars before and after a '='.");
			}
			subExpressions.put(lineComponents[0].trim(), lineComponents[1].trim());
		}
		return subExpressions;
	}

	/**
	 * Builds a pattern from the given regex, compiled once completely and once per top-level component,
	 * both with the sub expressions injected.
	 *
	 * @param patternName - appears in the finding message when checking fails
	 * @param regex - the regex the subject name must match
	 */
	public static SubExpressionBasedNamingConventionAnalysisUtils.SubjectNamePattern buildPattern(String patternName,
			String regex,
			Map<String, String> subExpressionMap) {
		// The complete regex uses find-all matches() semantics. The components are used only to
		// locate the mismatch after a failure.
		CCSMAssert.isNotNull(regex, () -> "No regex pattern for " + patternName + " was given.");
		return new SubExpressionBasedNamingConventionAnalysisUtils.SubjectNamePattern(
				patternName,
				Pattern.compile(injectSubExpressions(regex, subExpressionMap)),
				// components are split at top level only, so a nested group such as B(C+) forms one component
				compileRegexComponents(regex, subExpressionMap)
		);
	}

	/**
	 * Checks if a subject name matches subjectNamePattern, if it does, returns an empty optional,
	 * if it doesn't returns a finding message describing the mismatch.
	 * The name is first matched against the complete regex; if that fails, the regex components are matched
	 * one after another to locate the mismatch.
	 *
	 * @param subjectName - the subject's name to check
	 * @param subjectNamePattern - the pattern the subject must match
	 *
	 * @return Optional.empty() on match, otherwise an optional containing the finding message
	 */
	public static Optional<String> checkName(String subjectName,
			SubExpressionBasedNamingConventionAnalysisUtils.SubjectNamePattern subjectNamePattern) {
		// A full match returns at once. The component walk below runs only for names that fail.
		if (subjectNamePattern.compiledCompleteRegex.matcher(subjectName).matches()) {

			return Optional.empty();
		}
		// matching the complete name failed => try all patterns individually
		PairList<String, Pattern> patternComponents = subjectNamePattern.compiledRegexComponents;
		// startIndex counts the characters eaten so far. Example: components "A", "B" against "AC"
		// eat "A", then "B" fails at index 1, and the finding marks "C" and "B".
		int startIndex = 0;
		int lastMatchedComponentIndex = -1;
		boolean success = true;
		// match by progressively "eating" the pattern:
		for (int i = 0; i < patternComponents.size(); i++) {
			Pattern pattern = patternComponents.getSecond(i);
			// match against eaten name
			Matcher matcher = pattern.matcher(subjectName.substring(startIndex));
			// check which portion of the name still needs to be eaten
			success = matcher.find();
			if (!success) {
				// since this regex component does not match, this is the regex component the name failed at
				return Optional.of(createFindingMessage(subjectName, startIndex, i, patternComponents,
						subjectNamePattern.patternName));
			}
			// matcher.end() is relative to the substring, so it is added to the running offset.
			startIndex += matcher.end();
			lastMatchedComponentIndex = i;
		}
		// All components matched but characters are left over. The highlight then starts after the
		// last matched component, which may be past the end of the list, and in that case no regex
		// part is marked.
		if (startIndex < subjectName.length()) {
			return Optional.of(createFindingMessage(subjectName, startIndex, lastMatchedComponentIndex + 1,
					patternComponents, subjectNamePattern.patternName));
		}
		// This is reached when the component-wise walk consumes the whole name even though the
		// complete regex failed; the whole name and regex are then marked.
		return Optional.of(createFindingMessage(subjectName, 0, 0, patternComponents,
				subjectNamePattern.patternName));
	}
}
