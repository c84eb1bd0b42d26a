/*
 * Tracks, for each variable, whether it is null, non-null or maybe null as it moves forward
 * through a method's control flow graph. Each block starts from a copy of the incoming state. The
 * block's writes are applied first, and recognised non-null assertion calls are applied after
 * them. Assigned values are classified by the write's type, and C++ values get an extra
 * token-based check. The findings creator then runs a second pass,
 * NullPointerFindingCreationAnalysis, over this result and the enclosing analysis's
 * `controlFlowGraph` field. It returns that pass's findings under the file's uniform path.
 */
package com.melnevo.index.dataflow.nullpointer;

import static eu.cqse.check.framework.scanner.ETokenType.AND;
import static eu.cqse.check.framework.scanner.ETokenType.EQ;
import static eu.cqse.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.cqse.check.framework.scanner.ETokenType.LBRACE;
import static eu.cqse.check.framework.scanner.ETokenType.LPAREN;
import static eu.cqse.check.framework.scanner.ETokenType.RPAREN;
import static eu.cqse.check.framework.scanner.ETokenType.SEMICOLON;

import com.melnevo.index.dataflow.DataFlowGraph;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathSensitiveAnalysisState;
import com.melnevo.index.dataflow.PathSensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerLattice.ENullness;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

public class NullPointerAnalysis extends PathSensitiveDataflowAnalysisBase<ENullness> {

	/**
	 * In C++, an assigned value whose top-level tokens include one of these names, as in `p =
	 * malloc(n);`, is given NULL rather than MAYBE_NULL.
	 */
	private static final Set<String> CPP_NULL_POINTER_RETURNING_FUNCTIONS = CollectionUtils
			.asHashSet("malloc");

	/**
	 * A Java call `name(x)` with one of these names and a single bare identifier argument marks
	 * `x` as NON_NULL.
	 */
	public static final Set<String> JAVA_NON_NULL_ASSERTIONS = CollectionUtils.asHashSet("requireNonNull",
			"checkNotNull");

	public static final Set<String> CS_NON_NULL_ASSERTIONS = CollectionUtils.asHashSet("IsNullOrWhiteSpace",
			"IsNullOrEmpty", "IsNotNull");

	@Override
	public EDirection getDirection() {
		return EDirection.FORWARD;
	}

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
		return new DataFlowGraph(controlFlowGraph);
	}

	@Override
	protected Map<String, ENullness> transformValues(ControlFlowNode block,
			PathSensitiveAnalysisState<ENullness> state) {
		// The incoming state is copied so it stays unchanged. Writes are applied in the order
		// `getAllWrites` returns them, so a later write to the same variable replaces an earlier
		// one.
		Map<String, ENullness> newState = new HashMap<>(state.getValueState());
		for (VariableWrite assignment : block.getReadWriteInfo().getAllWrites()) {
			processAssignmentValueNullness(newState, assignment, block);
		}

		// Assertions run after all writes, so within one block an assertion call decides the
		// variable's nullness even if a write to it is listed later.
		processNullAssertionStatements(newState, block);

		return newState;
	}

	private void processAssignmentValueNullness(Map<String, ENullness> newState, VariableWrite assignment,
			ControlFlowNode block) throws AssertionError {
		ENullness newNullness;
		switch (assignment.getType()) {
		case EMPTY:
		case VALUE:
			newNullness = ENullness.NON_NULL;
			break;
		case NULL:
			newNullness = ENullness.NULL;
			break;
		case OTHER:
			newNullness = getNullnessValueOfAssignedValue(assignment, block);
			break;
		case VARIABLE:
			// This copies the source variable's current value. If the source has no entry, `get`
			// yields null, and null is stored for the changed variable.
			newNullness = newState.get(assignment.getValueVariable());
			break;
		default:
			CCSMAssert.fail("Unhandled assignment type " + assignment.getType());
			// The return is needed because `newNullness` is unassigned on this path and the put
			// below could not compile otherwise.
			return;
		}
		newState.put(assignment.getChangedVariable(), newNullness);
	}

	private ENullness getNullnessValueOfAssignedValue(VariableWrite assignment, ControlFlowNode block) {
		// For any language other than C++, a value of type OTHER is always MAYBE_NULL.
		if (element.getLanguage() != ELanguage.CPP) {
			return ENullness.MAYBE_NULL;
		}

		List<IToken> nodeTokens = block.getTokens();
		// This scans every `name =` pair in the block and acts on the first one whose name is the
		// written variable. For `p = &x;`, the value tokens start two past the name, at `&`, which
		// gives NON_NULL.
		for (Integer assignmentIndex : TokenStreamUtils.allStartingIndicesOfTypeSequence(nodeTokens, 0,
				nodeTokens.size(), IDENTIFIER, EQ)) {
			if (nodeTokens.get(assignmentIndex).getText().equals(assignment.getChangedVariable())) {
				// matched assignment
				if (nodeTokens.size() > assignmentIndex + 2) {
					List<IToken> assignmentValueTokens = nodeTokens.subList(assignmentIndex + 2,
							nodeTokens.size());
					if (TokenStreamUtils.startsWith(assignmentValueTokens, AND)) {
						// begins with AND -> taking a pointer to something that
						// exists -> cannot be nullptr
						return ENullness.NON_NULL;
					}

					if (isFunctionCallTo(assignmentValueTokens, CPP_NULL_POINTER_RETURNING_FUNCTIONS)) {
						return ENullness.NULL;
					}

					return ENullness.MAYBE_NULL;
				}
			}
		}
		return ENullness.MAYBE_NULL;
	}

	/**
	 * Walks the tokens at parenthesis depth zero until the first `{` or `;`. Any top-level
	 * identifier with one of the names counts. So `p = foo(malloc(n));` returns false, because
	 * `malloc` is nested inside the parentheses of `foo`.
	 */
	private static boolean isFunctionCallTo(List<IToken> tokens, Set<String> functionNames) {
		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(tokens, 0,
				Collections.singletonList(LPAREN), Collections.singletonList(RPAREN));

		while (iterator.hasNext()) {
			IToken token = iterator.next();
			if (!iterator.isTopLevel()) {
				// skip nested arguments
				continue;
			}

			if (token.getType() == IDENTIFIER && functionNames.contains(token.getText())) {
				return true;
			} else if (EnumSet.of(LBRACE, SEMICOLON).contains(token.getType())) {
				// left the assignment statement before function call was
				// found
				return false;
			}
		}

		return false;
	}

	private void processNullAssertionStatements(Map<String, ENullness> newState,
			ControlFlowNode block) {
		// Only Java and C# have assertion names. For other languages, such as C++, this step
		// leaves the state unchanged.
		if (element.getLanguage() == ELanguage.JAVA) {
			processNullAssertionMethod(newState, block, JAVA_NON_NULL_ASSERTIONS);
		}
		if (element.getLanguage() == ELanguage.CS) {
			processNullAssertionMethod(newState, block, CS_NON_NULL_ASSERTIONS);
		}
	}

	private void processNullAssertionMethod(Map<String, ENullness> newState, ControlFlowNode block,
			Set<String> requireNonNullMethodNames) {
		// The four-token pattern only fits a single identifier argument. `requireNonNull(x)`
		// matches, with `x` at index + 2, but `requireNonNull(x, "m")` does not, because a comma
		// follows `x`.
		for (int index : TokenStreamUtils.firstTokenOfTypeSequences(block.getTokens(), 0, IDENTIFIER, LPAREN,
				IDENTIFIER, RPAREN)) {
			if (requireNonNullMethodNames.contains(block.getTokens().get(index).getText())) {
				String variable = block.getTokens().get(index + 2).getText();
				// Names that are not among the graph's defined variables are never added to the
				// state.
				if (controlFlowGraph.getDefinedVariables().contains(variable)) {
					newState.put(variable, ENullness.NON_NULL);
				}
			}
		}
	}

	@Override
	protected ILattice<ENullness> getLattice() {
		return NullPointerLattice.INSTANCE;
	}

	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<String, ENullness>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		// The `element` parameter shadows the analysis's own field. The graph, filters and logger
		// passed on come from the enclosing analysis as they stand when `createFindings` is
		// called.
		return new IDataflowFindingsCreator<DataflowAnalysisResult<String, ENullness>>() {
			@Override
			public ListMap<String, IndexFinding> createFindings(TokenElementInfo element,
					DataflowAnalysisResult<String, ENullness> result, List<ShallowEntity> fileEntities,
					StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter)
					throws SolmeRioException {
				NullPointerFindingCreationAnalysis findingDuplicationAnalysis = new NullPointerFindingCreationAnalysis(
						result, fileEntities, filters);
				findingDuplicationAnalysis.analyze(element, controlFlowGraph, filters, logger, fileEntities);

				return ListMap.of(element.getUniformPath(), findingDuplicationAnalysis.findings);
			}
		};
	}

}
