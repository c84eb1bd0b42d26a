package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Processes all types of statements that are not subroutine calls. Parameterized subroutine calls are processed by
 * {@link MethodTaintAnalysisCallHandler}.
 */
public class MethodTaintAnalysisNodeHandler {

	private final TaintInfluenceMap influenceMap;
	private EnumSet<ETaintAnalysisOptions> options;
	private final MethodTaintGraphGenerationAnalysisState infeasibleState;
	private TokenElementInfo element;
	private StringOffsetTransformer offsetTransformer;
	private LineOffsetConverter rawLineOffsetConverter;
	private MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode;
	private ISolmeRioLogger logger;
	private ControlFlowGraph currentCFG;

	public MethodTaintAnalysisNodeHandler(EnumSet<ETaintAnalysisOptions> options,
			MethodTaintGraphGenerationAnalysisState infeasibleState, TokenElementInfo element,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode, ISolmeRioLogger logger,
			ControlFlowGraph currentCFG, TaintInfluenceMap influenceMap) {
		this.options = options;
		this.infeasibleState = infeasibleState;
		this.element = element;
		this.offsetTransformer = offsetTransformer;
		this.rawLineOffsetConverter = rawLineOffsetConverter;
		this.ssaCreatorForNode = ssaCreatorForNode;
		this.logger = logger;
		this.currentCFG = currentCFG;
		this.influenceMap = influenceMap;
	}

	/**
	 * Processes the state before the execution of cfgNode (inState) and returns the state after its execution.
	 */
	MethodTaintGraphGenerationAnalysisState processNode(ControlFlowNode cfgNode,
			MethodTaintGraphGenerationAnalysisState inState) {

		// The out state is always a fresh clone, so edits below never touch the in state that
		// other successors of the predecessor may share.
		MethodTaintGraphGenerationAnalysisState outState = MethodTaintGraphGenerationAnalysisState.cloneFrom(inState,
				cfgNode);

		// Assume nodes, synthetic nodes and token-less nodes change no taint; the clone still
		// gives the node its own out state. The empty-token check also guards the get(0) calls
		// further down.
		if (cfgNode.isAssumeNode() || cfgNode.isSynthetic() || cfgNode.getTokens().isEmpty()) {
			return outState;
		}

		// A node that continues with a loop return edge yields the shared infeasible state instead
		// of a clone, so nothing learned in this node flows back around the loop.
		if (cfgNode.continuesWithLoopReturnEdge()) {
			return infeasibleState;
		}

		PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelationsInNode = TaintSourceRecognizer
				.getSourceRelations(
						cfgNode, outState, ssaCreatorForNode,
						getElement(), offsetTransformer, rawLineOffsetConverter);
		// Each source becomes a one-element influence set on the reference it taints.
		sourceRelationsInNode.forEach((source, influencedRef) -> influenceMap.addInfluenceOn(influencedRef,
				CollectionUtils.asHashSet(source)));

		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelationsInNode = TaintSinkRecognizer.getSinkRelations(
				cfgNode, outState, getElement(), offsetTransformer, rawLineOffsetConverter);
		// A sink records the full transitive influence set of the reference it reads, not just its
		// direct influences, so the sink links straight to the reaching sources.
		sinkRelationsInNode.forEach((influenceRef, sink) -> influenceMap.addInfluenceOn(sink,
				influenceMap.getInfluencesRecursiveOn(influenceRef)));

		Optional<AbapMethodCallRecognizer.MethodCallInfo> methodInvocationDetails = AbapMethodCallRecognizer
				.parse(cfgNode.getTokens());
		// Source and sink nodes skip all further processing, so a statement that is also a call or
		// assignment never propagates taint through its writes.
		if (!sourceRelationsInNode.isEmpty() || !sinkRelationsInNode.isEmpty()) {
			// This node is a source or a sink,
			// nothing can be done about that except build the taint graph,
			// so we skip the expensive processing of this statement.
		} else if (methodInvocationDetails.isPresent()) {
			// With this option set, a call judged to target an SAP library does no taint
			// propagation; its assignee only gets a fresh untainted reference.
			if (options.contains(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY)
					&& isCallToSapLibrary(methodInvocationDetails.get())) {
				clearTaintOnAssignee(methodInvocationDetails.get(), outState);
			} else {
				new MethodTaintAnalysisCallHandler(methodInvocationDetails.get(), outState, cfgNode, currentCFG,
						element, offsetTransformer, rawLineOffsetConverter, ssaCreatorForNode, influenceMap)
								.processMethodCall();
			}
		} else if (cfgNode.getTokens().get(0).getType() == ETokenType.DATA) {
			processVariableInitialization(cfgNode, outState);
		} else if (cfgNode.getTokens().get(0).getType() == ETokenType.CLEAR) {
			processVariableCleaning(cfgNode, outState);
		} else {
			processOtherStatement(cfgNode, outState);
		}

		return outState;
	}

	/**
	 * Statements of these kinds are not supported by the abap grammar of solmerio. <br>
	 * CLEAR SPRAS_TMP_GVC. <br>
	 * IF IT_HEADER IS NOT INITIAL.<br>
	 * CALL METHOD IR_GATEWAY->ENROLL<br>
	 * EXPORTING IV_SRC = SPACE IV_LOGSYS = SRC_Settings-susr04-logsys<br>
	 * EXCEPTIONS OTHERS = 0.<br>
	 * These methods mimic the pattern of {@link MethodTaintAnalysisCallHandler#processMethodCall()}.
	 */
	private void processVariableCleaning(ControlFlowNode cfgNode, MethodTaintGraphGenerationAnalysisState outState) {
		List<IToken> tokens = cfgNode.getTokens();
		CCSMAssert.isTrue(tokens.get(0).getType() == ETokenType.CLEAR,
				"Only call this function with statements starting with 'CLEAR'.");
		// A bare CLEAR names no variable, so there is nothing to reset.
		if (tokens.size() < 2) {
			return;
		}

		String variableName = tokens.get(1).getText();
		// An existing reference is cleared by a new SSA version of itself.
		if (outState.containsReferenceFor(variableName)) {
			clearTaintOnReference(outState, variableName, outState.getReferenceFor(variableName));
			return;
		}
		String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(),
				currentCFG.getMethodName());
		// A variable without a reference gets a fresh, untainted LOCAL reference.
		clearTaintOnReference(outState, variableName,
				new VariableTaintGraphReference(variableName, ssaCreatorForNode.getNextSSA(),
						TaintGraphReferenceBase.EReferenceType.LOCAL, null, methodIdentifier)
			);
	}

	public TokenElementInfo getElement() {
		return element;
	}

	/**
	 * Determines whether it is a call to a SAP library by looking at the first letter of the called object and compare
	 * it to ranges known to contain SAP libraries.
	 */
	private static boolean isCallToSapLibrary(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo) {

		String containerTypeName = null;
		if (methodCallInfo.isStaticCall()) {
			// CALL FUNCTION 'LIBRARY_FUNC'.
			// CALL TRANSACTION 'LIBRARY_TRANSACTION'.
			containerTypeName = methodCallInfo.getMethodContainerName();
		}

		// Non-static calls leave the name null, so they are never treated as library calls.
		if (containerTypeName == null || containerTypeName.isEmpty()) {
			return false;
		}
		// Only the first character counts, upper-cased: "zcl_x" gives 'Z' and is not treated as a
		// library, while "BAPI_X" gives 'B' and is.
		char firstLetter = containerTypeName.toUpperCase().charAt(0);
		// Library names are assumed to start with a letter in A-Z
		// and the range A-X excludes names other than libraries.
		return 'A' <= firstLetter && firstLetter <= 'X';
	}

	/**
	 * Resets the variable's taint, i.e. any source influencing it, by adding a new reference with no influences.
	 */
	private void clearTaintOnAssignee(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo,
			MethodTaintGraphGenerationAnalysisState outState) {
		String assignee = methodCallInfo.getAssignee();
		if (assignee == null || assignee.isEmpty()) {
			return;
		}
		TaintGraphReferenceBase assigneeReference = MethodTaintGraphGenerationAnalysis.getReference(assignee, outState,
				ssaCreatorForNode);
		clearTaintOnReference(outState, assignee, assigneeReference);
	}

	private void clearTaintOnReference(MethodTaintGraphGenerationAnalysisState outState, String variableName,
			TaintGraphReferenceBase variableReference) {
		// When the variable already has a reference, a new SSA version is made so earlier uses
		// keep their own influences; a first reference is stored as given.
		boolean needToClone = outState.containsReferenceFor(variableName);
		if (needToClone) {
			variableReference = variableReference.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), null);
		}
		outState.putReferenceFor(variableName, variableReference);
		// An empty influence set marks the reference as untainted from this point on.
		influenceMap.addInfluenceOn(variableReference, new HashSet<>());
	}

	/**
	 * Adds a new reference to outState for each variable that is written. Existing references must be overwritten
	 * because due to monomorphic scoping (everything is flattened to method level) abap has many duplicate variable
	 * declarations. The taint influencing such a duplicate declaration is the taint of all read variables in cfgNode.
	 */
	private void processVariableInitialization(ControlFlowNode cfgNode,
			MethodTaintGraphGenerationAnalysisState outState) {
		/*
		 * The variables initialized in DATA statements are FIELD type if the declaration happens at class level or
		 * global-/procedure-level. Hence it can be accessed from other methods. They should be put in the global
		 * members table. Distinction between method level, global and class level is not done yet.
		 */
		VariableReadWriteInfo rwInfo = cfgNode.getReadWriteInfo();
		// All writes of this declaration share the same read set, resolved down to its transitive
		// influences.
		Set<TaintGraphReferenceBase> readReferences = influenceMap.getInfluencesRecursiveOn(
				MethodTaintGraphGenerationAnalysis.getReferences(
						rwInfo.getReads(), outState, ssaCreatorForNode));

		// rwInfo.getAllWrites() is wrong: It contains writes for data declarations without initialization (otherwise,
		// DATA(myName) = "Hallo" would produce a new taint reference from "Hallo" for myName, although the taint
		// reference for the initialization must not be equal to the reference for the local variable myName).
		Set<String> writtenVariables = rwInfo.getAllWrites().stream().map(VariableWrite::getChangedVariable)
				.collect(Collectors.toSet());

		for (String declaredVariableName : writtenVariables) {
			// A repeated declaration is only logged; the new reference below still replaces the
			// old one.
			if (outState.containsReferenceFor(declaredVariableName)) {
				logger.warn("duplicate variable declaration? " + declaredVariableName + " in "
						+ currentCFG.getMethodName());
			}

			TaintGraphReferenceBase variableReference;
			// Declarations in a START-OF-SELECTION block become fields bound to the element's
			// uniform path, so other methods can refer to them; elsewhere they stay LOCAL.
			if (currentCFG.getMethodName().endsWith("START-OF-SELECTION")) {
				TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(),
						getElement(), offsetTransformer, rawLineOffsetConverter);
				variableReference = new TaintGraphField(getElement().getUniformPath(), declaredVariableName, location,
						ssaCreatorForNode.getNextSSA(),
						outState.getMethodIdentifier());
			} else {
				variableReference = new VariableTaintGraphReference(declaredVariableName, ssaCreatorForNode.getNextSSA(),
						TaintGraphReferenceBase.EReferenceType.LOCAL, null, outState.getMethodIdentifier());
			}
			// The new reference must be added to the list of references
			// even if the variable is not read from other existing, tainted variables.
			// Since the ssa is set to ssaCreatorForNode.getNextSSA() as above,
			// outState.containsReferenceFor(variableName) holds for the new reference.
			outState.putReferenceFor(declaredVariableName, variableReference);
			// overwriting of existing taint influence graph edges is correct since due to monomorphic scoping we
			// flatten everything to method level.
			influenceMap.addInfluenceOn(variableReference, readReferences);
		}
	}

	/**
	 * Statements of these kinds are not supported by the abap grammar of solmerio: <br>
	 * PERFORM BUILD_BUFFER IN PROGRAM SAPLSGXB USING LV_SORME CHANGING BUFFER IF_FIRST CHANGING BUFFER.<br>
	 * CALL TRANSFORMATION DXC_DATA SOURCE XML RESULTN_TAB('5') RESULT XML M_XML.<br>
	 * wait_for(mi_owner = me mi_vinst = iv_vinst) must be put in the taint graph (look at false positive in
	 * ut_output_lists_compare) wait_for is not a DATA or CALL so it should not be skipped.
	 */
	private void processOtherStatement(ControlFlowNode cfgNode, MethodTaintGraphGenerationAnalysisState outState) {
		// All writes of this statement share one location covering its tokens.
		VariableReadWriteInfo rwInfo = cfgNode.getReadWriteInfo();
		// createFor would be incorrect because it would find the line of a token's indentation in the FileScope
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(), element,
				offsetTransformer, rawLineOffsetConverter);
		// TODO Check: strings and numbers are captured as variables because VariableReadWriteInfo
		// either expects solmerio to treat them as variables (which is not done) or to throw them away.
		// Because rwInfo uses the package private RWInfoProvider.getName(start, end, sourceElement) :/
		Set<TaintGraphReferenceBase> writtenReferences = MethodTaintGraphGenerationAnalysis.getReferences(
				rwInfo.getAllWrites().stream()
				.map(assignment -> assignment.getChangedVariable())
				.filter(variable -> variable != null)
				.collect(Collectors.toSet()),
				outState, ssaCreatorForNode);
		// Reads are resolved to their transitive influences before being attached, so each written
		// reference links straight to the sources reaching it.
		Set<TaintGraphReferenceBase> readReferences = influenceMap.getInfluencesRecursiveOn(
				MethodTaintGraphGenerationAnalysis.getReferences(rwInfo.getReads(), outState, ssaCreatorForNode));

		// Every written variable gets a new SSA version at this statement's location, so reads
		// before the statement keep the old influences.
		for (TaintGraphReferenceBase reference : writtenReferences) {
			TaintGraphReferenceBase newSSA = reference.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), location);
			// Fields are stored under their simple name, the key under which reads of that name
			// look them up in the state.
			if (reference.getType() == TaintGraphReferenceBase.EReferenceType.FIELD) {
				outState.putReferenceFor(((TaintGraphField) reference).getSimpleFieldName(), newSSA);
			} else {
				outState.putReferenceFor(reference.getReferenceName(), newSSA);
			}
			// Writes with no tainted reads still get an entry, with an empty influence set, which
			// overwrites any earlier taint of that variable.
			influenceMap.addInfluenceOn(newSSA, readReferences);
		}
	}

}
