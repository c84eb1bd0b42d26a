package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysis.ELiveness;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * {@link IDataflowFindingsCreator} for findings of {@link DeadStoreAnalysis}.
 */
public class DeadStoreAnalysisFindingsCreator extends DataflowFindingsCreatorBase<DataflowAnalysisResult<String, ELiveness>> {

	/**
	 * Group name of the findings.
	 */
	public static final String FINDINGS_GROUP = "Unused variable or parameter";

	/**
	 * Creates a new instance with the specified filters.
	 *
	 * @param filters Filters that will be executed for new findings
	 */
	public DeadStoreAnalysisFindingsCreator(List<IFalsePositiveFilter> filters) {
		super(filters, FINDINGS_GROUP);
	}

	@Override
	protected void createFindingsInGroup(TokenElementInfo element, DataflowAnalysisResult<String,
			ELiveness> result, List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		ControlFlowGraph cfg = result.getControlFlowGraph();
		createFindingsForControlFlowGraph(element, result, cfg, fileEntities, offsetTransformer, rawLineOffsetConverter);
	}

	private void createFindingsForControlFlowGraph(TokenElementInfo element, DataflowAnalysisResult<String, ELiveness> result, ControlFlowGraph cfg, List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		for (ControlFlowNode node : cfg.listDepthFirst()) {
			// Lambda CFGs are walked recursively so stores inside lambdas are reported as well,
			// but still against the same result facts.
			for (ControlFlowGraph lambdaCfg : node.getLambdas()) {
				createFindingsForControlFlowGraph(element, result, lambdaCfg, fileEntities, offsetTransformer, rawLineOffsetConverter);
			}
			createFindingsForNode(element, result, cfg, node, fileEntities, offsetTransformer, rawLineOffsetConverter);
		}
	}

	private void createFindingsForNode(TokenElementInfo element, DataflowAnalysisResult<String, ELiveness> result, ControlFlowGraph cfg, ControlFlowNode node, List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {
		// Synthetic nodes have no source tokens to report on.
		if (node.isSynthetic()) {
			return;
		}
		for (VariableWrite write : node.getReadWriteInfo().getAllWrites()) {
			String variable = write.getChangedVariable();
			// The fact at the writing node is the liveness after the write, since the analysis
			// runs backward.
			ELiveness liveness = result.getFacts().getValue(node, variable);
			// The extra token check keeps writes such as x = ++x from being reported when the
			// incremented variable is read within the same node.
			if (liveness == ELiveness.DEAD && !variableIsReadAfterWrite(node, variable)) {
				IndexFinding finding = createFinding(element, cfg, node, variable, fileEntities, offsetTransformer,
						rawLineOffsetConverter);
				// No location tweak is possible when createFinding returned null.
				if (finding != null) {
					checkLinesForUnusedParameter(finding, element, node, variable, element.getLanguage(),
							offsetTransformer, rawLineOffsetConverter);
				}
			}
		}
	}


	/**
	 * For some findings, the location has to be restricted to the variable name in the method signature. This is for the
	 * dead store detector need to be done only for unused parameters in function signatures spanning several lines.
	 */
	private void checkLinesForUnusedParameter(IndexFinding finding, TokenElementInfo element, ControlFlowNode node, String variable, ELanguage language, StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
		List<IToken> tokens = node.getTokens();
		// Assumes the node has at least one token.
		int firstTokenLine = tokens.get(0).getLineNumber();
		int lastTokenLine = tokens.get(tokens.size() - 1).getLineNumber();
		// Only multi-line parameter nodes are narrowed; on a single line the node location already
		// points at the right line.
		if (isFindingOnParameter(node, language) && firstTokenLine != lastTokenLine) {

			// Split parameters of a function signature
			List<List<IToken>> parameterTokens = TokenStreamUtils.split(tokens, ETokenType.COMMA);
			// If no parameter matches, the location is built from an empty token list.
			List<IToken> variableTokens = CollectionUtils.emptyList();
			boolean isCaseSensitive = language.isCaseSensitive();

			// Find parameter that corresponds to the variable of the current finding
			for (List<IToken> parameter : parameterTokens) {
				// Check if current variable is the current parameter
				int result;
				if (isCaseSensitive) {
					result = TokenStreamTextUtils.findFirst(parameter, variable);
				} else {
					result = TokenStreamTextUtils.findFirstCaseInsensitive(parameter, variable);
				}
				// The first parameter containing the variable name wins, so a name also used
				// inside an earlier parameter's type would match that one instead.
				if (result != TokenStreamTextUtils.NOT_FOUND) {
					variableTokens = parameter;
					break;
				}
			}

			TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(variableTokens, element, offsetTransformer, rawLineOffsetConverter);
			finding.setLocation(location);
		}
	}

	private static boolean variableIsReadAfterWrite(ControlFlowNode node, String variable) {
		List<IToken> nodeTokens = node.getTokens();
		// Nodes of three or fewer tokens are never checked for a pre-increment.
		if (nodeTokens.size() <= 3) {
			return false;
		}
		List<Integer> positions = TokenStreamUtils.firstTokenOfTypeSequences(nodeTokens, 0, ETokenType.PLUSPLUS, ETokenType.IDENTIFIER);
		// Each match position starts a ++ followed by an identifier, so position + 1 is always
		// inside the list.
		return positions.stream().anyMatch(position -> nodeTokens.get(position + 1).getText().equals(variable));
	}

	@Override
	protected String getMessage(String name, ControlFlowNode node, ELanguage language) {
		if (isFindingOnParameter(node, language)) {
			return createParameterMessage(name);
		} else {
			return createMessage(name);
		}
	}

	/**
	 * ABAP does not declare parameters in a separate declaration section from the body, so we have to treat all findings
	 * as non-parameter findings for ABAP.
	 */
	public static boolean isFindingOnParameter(ControlFlowNode node, ELanguage language) {
		// A node without predecessors is the entry of the graph, which holds the parameter
		// declarations.
		return language != ELanguage.ABAP && node.getPredecessors().isEmpty();
	}

	/**
	 * Returns the message of the finding for the given dead variable.
	 */
	/* package */static String createMessage(String unusedVariable) {
		return "The value assigned to variable `" + unusedVariable + "` is never read";
	}

	/**
	 * Returns the message of the finding for the given dead parameter.
	 */
	/* package */ static String createParameterMessage(String unusedParameter) {
		return "The value of parameter `" + unusedParameter + "` is never used";
	}
}
