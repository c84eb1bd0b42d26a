/*
 * Loads the elements of all added or changed files, keeps only those in languages that the comment
 * classification supports, and runs the commented-out code analysis on them. Its findings are
 * gathered in a shared per-instance map and then synchronized into the "general-findings"
 * partition.
 */
package com.melnevo.index.findings;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.comments.CommentClassificationAnalysisBase;
import org.solmerio.engine.index.analysis.comments.CommentedOutCodeAnalysis;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * This index generates findings for common checks, currently code that is commented out.
 */
@ASolmeRioProcessor(description = "Checks for commented out code, empty blocks and missing code.")
public class GeneralFindingsSynchronizer extends FindingsSynchronizerBase {
	/** Partition in the finding index */
	private static final String FINDING_INDEX_PARTITION = "general-findings";

	/** The collected general findings */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());

		findCommentedOutCode(elements);

		// Must run after findCommentedOutCode, because it writes what that step collected into the
		// findings field.
		synchronizeFindings(findings, FINDING_INDEX_PARTITION);
		return null;
	}

	/** Find commented out code and add to findings */
	private void findCommentedOutCode(List<TokenElementInfo> elements) {
		CommentedOutCodeAnalysis commentedOutCodeAnalysis = new CommentedOutCodeAnalysis();
		// The parameter is replaced by the filtered list, so the analysis never sees files in
		// unsupported languages.
		elements = CollectionUtils.filter(elements,
				element -> CommentClassificationAnalysisBase.isSupportedLanguage(element.getLanguage()));
		commentedOutCodeAnalysis.performAnalysis(elements);
		// Merges the analysis results into the findings field that process synchronizes.
		findings.addAll(commentedOutCodeAnalysis.getFindings());
	}
}
