package org.solmerio.engine.index.analysis.comments;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Finds comments that contain code, heuristically: a comment (after merging consecutive single-line comments) is
 * code if one of its lines ends like a statement or block (";", "{", "}") or starts like a control statement.
 */
public class CommentedOutCodeAnalysis extends CommentClassificationAnalysisBase {

	/** The group of the findings. */
	public static final String FINDING_GROUP = "Commented Out Code";

	/** The category of the findings. */
	public static final String FINDING_CATEGORY = "Comments";

	/** Removes the comment markers at the start of a line. */
	private static final Pattern COMMENT_MARKER = Pattern.compile("^\\s*(//+|/\\*+|\\*+/?|#+)\\s?");

	/** Removes the comment markers of PL/SQL at the start of a line. */
	private static final Pattern SQL_COMMENT_MARKER = Pattern.compile("^\\s*(--+|/\\*+|\\*+/?)\\s?");

	/** Removes the comment markers of ABAP at the start of a line. */
	private static final Pattern ABAP_COMMENT_MARKER = Pattern.compile("^\\s*(\"+|\\*+)\\s?");

	/** Matches lines that look like code in languages whose statements end with a semicolon. */
	private static final Pattern CODE_LINE = codeLinePattern(";");

	/** Matches lines that look like code in languages whose statements end at the line end. */
	private static final Pattern LINE_END_CODE_LINE = codeLinePattern(";?");

	/** Matches lines that look like code in ABAP, whose statements end with a period. */
	private static final Pattern ABAP_CODE_LINE = codeLinePattern("\\.");

	/** The languages whose statements end at the line end (a semicolon is optional). */
	private static final Set<ELanguage> LINE_END_LANGUAGES = EnumSet.of(ELanguage.PYTHON, ELanguage.KOTLIN,
			ELanguage.GO, ELanguage.SWIFT, ELanguage.GROOVY, ELanguage.XTEND, ELanguage.OSCRIPT);

	/** Matches the end marker of block comments. */
	private static final Pattern BLOCK_END = Pattern.compile("\\s*\\*+/\\s*$");

	/** The findings by uniform path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Analyzes the comments of the elements. */
	public void performAnalysis(List<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			if (element == null) {
				continue;
			}
			// Merging first makes a block of single-line comments one finding instead of one per
			// line.
			for (IToken token : unifyMultipleSingleLineComments(element.getTokens())) {
				if (token.getType().getTokenClass() == ETokenClass.COMMENT
						&& isCommentedOutCode(token.getText(), element.getLanguage())) {
					// The end line adds the number of '\n' in the text, which merged comments join
					// with.
					int endLine = token.getLineNumber() + (int) token.getText().chars().filter(c -> c == '\n').count();
					TextRegionLocation location = new TextRegionLocation(element.getUniformPath(),
							element.getUniformPath(), token.getOffset(), token.getOffset() + token.getText().length() - 1,
							token.getLineNumber() + 1, endLine + 1);
					findings.add(element.getUniformPath(), new IndexFinding(FINDING_GROUP, FINDING_CATEGORY,
							"Commented-out code", location));
				}
			}
		}
	}

	/**
	 * Returns the pattern of lines that look like code: lines ending like a statement or block, starting like a
	 * control statement, calls and assignments, whose statements end with the given end (a regular expression).
	 */
	private static Pattern codeLinePattern(String statementEnd) {
		// Alternatives: a line ending in ';', '{' or '}' (in every language), a leading control
		// keyword, a call with an optional statement end, or an assignment (not '==') ending with
		// the statement end. statementEnd is inserted as regex text. Example: "x = 1" matches only
		// with ";?".
		return Pattern.compile("^(.*[;{}]\\s*|\\s*(if|for|while|switch|return|else)\\b.*|.*\\w\\s*\\(.*\\)\\s*("
				+ statementEnd + ")?\\s*|\\s*\\w+(\\.\\w+)*\\s*=[^=].*" + statementEnd + ")$");
	}

	/**
	 * Returns whether the comment text (with the comment markers of the language) contains a line that looks like
	 * code of the language.
	 */
	/* package */ static boolean isCommentedOutCode(String commentText, ELanguage language) {
		Pattern commentMarker = COMMENT_MARKER;
		Pattern codeLine = CODE_LINE;
		// PL/SQL changes only the markers and keeps the semicolon code pattern.
		if (language == ELanguage.ABAP) {
			commentMarker = ABAP_COMMENT_MARKER;
			codeLine = ABAP_CODE_LINE;
		} else if (language == ELanguage.PLSQL) {
			commentMarker = SQL_COMMENT_MARKER;
		} else if (LINE_END_LANGUAGES.contains(language)) {
			codeLine = LINE_END_CODE_LINE;
		}
		for (String line : commentText.split("\n")) {
			String content = BLOCK_END.matcher(commentMarker.matcher(line).replaceFirst("")).replaceFirst("").trim();
			// Lines starting with '@' and lines containing "://" are never taken as code.
			if (content.isEmpty() || content.startsWith("@") || content.contains("://")) {
				continue;
			}
			// One code-like line is enough to classify the whole comment as code.
			if (codeLine.matcher(content).matches() && !looksLikeProse(content)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the line is rather a sentence (several words without code characters except the end). */
	private static boolean looksLikeProse(String line) {
		String withoutEnd = line.replaceAll("[;{}.]\\s*$", "");
		// Example: "This is used when the cache is full;" has more than 6 words and no code
		// characters, so it is prose; "if (x) return;" is not.
		return withoutEnd.split("\\s+").length > 6 && !withoutEnd.matches(".*[=(){}\\[\\]<>].*");
	}

	/** Returns the findings by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		// Findings accumulate over all calls of performAnalysis; nothing here clears them.
		return findings;
	}
}
