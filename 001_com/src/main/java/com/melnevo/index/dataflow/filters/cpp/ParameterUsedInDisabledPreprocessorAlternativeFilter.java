package com.melnevo.index.dataflow.filters.cpp;

import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysisFindingsCreator;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This filter removes dead store findings about parameters, which are only used in
 * a preprocessor alternative, which is omitted by the preprocessor. This context
 * is not available during the analysis of Melnevo.
 */
public class ParameterUsedInDisabledPreprocessorAlternativeFilter implements IFalsePositiveFilter {

	/**
	 * Filters a finding when some reference to the parameter exists only in the unpreprocessed
	 * source and is not the target of an assignment.
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo element) throws SolmeRioException {
		// The innocent case is actually not a finding on a parameter
		if (!DeadStoreAnalysisFindingsCreator.isFindingOnParameter(statement, element.getLanguage())) {
			return false;
		}

		// The tokens always know the unpreprocessed tokens
		UnmodifiableList<IToken> unpreprocessedTokens = element.getTokens();

		// The control flow graph is always built from preprocessed tokens
		// one entity per method overload (if preprocessor alternatives are
		// present)
		for (ShallowEntity preprocessedMethodEntity : controlFlowGraph.getEntities()) {
			// Entity tokens are preprocessed. Need access to unpreprocessed
			// tokens as
			// well to be able to check side conditions about token types
			List<IToken> methodTokensUnpreprocessed = getUnpreprocessedMethodTokens(preprocessedMethodEntity,
					unpreprocessedTokens);
			// Collects every reference, so one reference inside a disabled branch is enough to
			// filter the finding.
			List<Integer> parameterReferenceIndices = getReferenceTokens(variable, methodTokensUnpreprocessed);
			for (int referenceIndex : parameterReferenceIndices) {
				IToken referenceToken = methodTokensUnpreprocessed.get(referenceIndex);

				// Check that reference is removed during preprocessing
				boolean isRemovedByPreprocessing = !CollectionUtils.anyMatch(
						preprocessedMethodEntity.includedTokens(),
						token -> token.getType() == referenceToken.getType() &&
								token.getOffset() == referenceToken.getOffset() &&
								token.getText().equals(referenceToken.getText()));

				// Check that reference is not followed by assignment
				boolean isFollowedByAssignment = referenceIndex + 1 < methodTokensUnpreprocessed.size()
						&& methodTokensUnpreprocessed.get(referenceIndex + 1).getType() == ETokenType.EQ;

				// A write that is dropped by preprocessing is not a read, so it must not suppress
				// the finding.
				if (isRemovedByPreprocessing && !isFollowedByAssignment) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Indices are positions in the unpreprocessed method tokens. Identifiers preceded by :: are
	 * skipped, because a qualified name refers to something other than the local parameter.
	 */
	private static List<Integer> getReferenceTokens(String variable, List<IToken> methodTokensUnpreprocessed) {
		List<Integer> referenceIndices = new ArrayList<>();
		for (int i = 0; i < methodTokensUnpreprocessed.size(); i++) {
			IToken currentToken = methodTokensUnpreprocessed.get(i);
			if (currentToken.getType() == ETokenType.IDENTIFIER && currentToken.getText().equals(variable)
					&& (i == 0 || methodTokensUnpreprocessed.get(i - 1).getType() != ETokenType.SCOPE)) {
				referenceIndices.add(i);
			}
		}
		return referenceIndices;
	}

	/**
	 * Returns a subset of <code>unpreprocessedTokens</code> included by the
	 * given <code>preprocessedMethodEntity</code>. This token stream has a 1:1
	 * correspondence with the unpreprocessed tokens of the method.
	 * <p>
	 * The entity is a shallow parsing entity and may contain preprocessor
	 * statements. The semantic control flow graph, however, is built on trimmed
	 * token streams, so all preprocessor statements are removed. They are also
	 * removed in <code>unpreprocessedTokens</code>. So the unpreprocessed
	 * tokens do not have one:one correspondence with the entity tokens (in case
	 * the preprocessor is involved).
	 * <p>
	 * The unpreprocessed tokens for the given method entity are therefore
	 * determined by the start and end offsets of the entity.
	 */
	private static List<IToken> getUnpreprocessedMethodTokens(ShallowEntity preprocessedMethodEntity,
			UnmodifiableList<IToken> unpreprocessedTokens) {
		// Those tokens are not available from the preprocessed ones (not
		// present in the control flow graph)
		int startOffset = preprocessedMethodEntity.getStartOffset();
		// The end offset belongs to the entity's last token, and subList excludes it, so the last
		// token of the method is left out of the result.
		int endOffset = preprocessedMethodEntity.getEndOffset();

		int startIndexUnpreprocessed = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, startOffset);
		// If an offset has no matching token, the index returned here determines the sublist; that
		// index must stay within bounds for subList.
		int endIndexUnpreprocessed = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, endOffset);

		return unpreprocessedTokens.subList(startIndexUnpreprocessed, endIndexUnpreprocessed);
	}

}
