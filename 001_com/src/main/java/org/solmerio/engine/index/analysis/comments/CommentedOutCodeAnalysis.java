package org.solmerio.engine.index.analysis.comments;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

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

	/** Matches lines that look like code. */
	private static final Pattern CODE_LINE = Pattern.compile(
			"^(.*[;{}]\\s*|\\s*(if|for|while|switch|return|else)\\b.*|.*\\w\\s*\\(.*\\)\\s*;?\\s*|\\s*\\w+(\\.\\w+)*\\s*=[^=].*;)$");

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
			for (IToken token : unifyMultipleSingleLineComments(element.getTokens())) {
				if (token.getType().getTokenClass() == ETokenClass.COMMENT && isCommentedOutCode(token.getText())) {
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

	/** Returns whether the comment text (with comment markers) contains a line that looks like code. */
	/* package */ static boolean isCommentedOutCode(String commentText) {
		for (String line : commentText.split("\n")) {
			String content = BLOCK_END.matcher(COMMENT_MARKER.matcher(line).replaceFirst("")).replaceFirst("").trim();
			if (content.isEmpty() || content.startsWith("@") || content.contains("://")) {
				continue;
			}
			if (CODE_LINE.matcher(content).matches() && !looksLikeProse(content)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the line is rather a sentence (several words without code characters except the end). */
	private static boolean looksLikeProse(String line) {
		String withoutEnd = line.replaceAll("[;{}.]\\s*$", "");
		return withoutEnd.split("\\s+").length > 6 && !withoutEnd.matches(".*[=(){}\\[\\]<>].*");
	}

	/** Returns the findings by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}
}
