package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference.EInputParameterType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference.EReturnParameterType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import eu.cqse.check.framework.util.abap.AbapLanguageFeatureParser;
import eu.cqse.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Processes a subroutine call (method, function, form or constructor call) for the taint graph
 * generation. The call is recorded as a {@link MethodCallReference}: each value passed in (named
 * parameters, fields and the called object) becomes a {@link MethodCallInputValueReference}
 * influenced by the passed variable, and each variable the call may change (actual parameters,
 * fields and the assignee of a functional call) gets a new SSA version influenced by the
 * corresponding {@link MethodCallReturnValueReference}. Since the call recognizer does not tell
 * passing directions apart, every actual parameter that is a variable is treated as possibly
 * changed.
 */
class MethodTaintAnalysisCallHandler {

	/**
	 * Parameter id of the input value for the called object, i.e. the object the callee refers to
	 * as "me".
	 */
	private static final String CALLED_OBJECT_PARAMETER_ID = "me";

	private final AbapMethodCallRecognizer.MethodCallInfo callInfo;
	private final MethodTaintGraphGenerationAnalysisState outState;
	private final ControlFlowNode cfgNode;
	private final ControlFlowGraph currentCFG;
	private final TokenElementInfo element;
	private final StringOffsetTransformer offsetTransformer;
	private final LineOffsetConverter rawLineOffsetConverter;
	private final MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode;
	private final TaintInfluenceMap influenceMap;

	MethodTaintAnalysisCallHandler(AbapMethodCallRecognizer.MethodCallInfo callInfo,
			MethodTaintGraphGenerationAnalysisState outState, ControlFlowNode cfgNode, ControlFlowGraph currentCFG,
			TokenElementInfo element, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter, MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode,
			TaintInfluenceMap influenceMap) {
		this.callInfo = callInfo;
		this.outState = outState;
		this.cfgNode = cfgNode;
		this.currentCFG = currentCFG;
		this.element = element;
		this.offsetTransformer = offsetTransformer;
		this.rawLineOffsetConverter = rawLineOffsetConverter;
		this.ssaCreatorForNode = ssaCreatorForNode;
		this.influenceMap = influenceMap;
	}

	/**
	 * Records the call with its input values in the influence map and the out state, and replaces
	 * the variables the call may change by the values returned from the call.
	 */
	void processMethodCall() {
		MethodCallReference call = new MethodCallReference();
		call.setMethodName(callInfo.getMethodName());
		// An empty container name is left unset on the call.
		if (!StringUtils.isEmpty(callInfo.getMethodContainerName())) {
			call.setMethodContainerName(callInfo.getMethodContainerName());
		}
		call.setStaticCall(callInfo.isStaticCall());
		// The call site is the method of the current control flow graph, not the called method.
		call.setCallsiteMethodName(currentCFG.getMethodName());
		call.setCfgNodeId(cfgNode.getId());

		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(), element,
				offsetTransformer, rawLineOffsetConverter);
		String methodIdentifier = outState.getMethodIdentifier();
		// variable name -> value after the call; later entries replace earlier ones
		Map<String, MethodCallReturnValueReference> changedVariables = new LinkedHashMap<>();

		// Order matters: fields are put into the changed variables before named parameters and the
		// assignee. A variable that is both a field and an actual parameter or assignee therefore
		// ends with the later value.
		processCalledObject(call, location, methodIdentifier);
		processFields(call, location, methodIdentifier, changedVariables);
		processNamedParameters(call, location, methodIdentifier, changedVariables);

		String assignee = callInfo.getAssignee();
		if (!StringUtils.isEmpty(assignee)) {
			MethodCallReturnValueReference assigneeValue = new MethodCallReturnValueReference(call,
					EReturnParameterType.ASSIGNEE, "", location, methodIdentifier);
			call.setUnnamedAssignee(assigneeValue);
			// Put last, so it overrides a field or actual parameter of the same name. The map
			// entry keeps its first position, though.
			changedVariables.put(assignee, assigneeValue);
		}

		// Runs only after all inputs are recorded, so each input sees the value its variable had
		// before the call, even if the same call changes that variable.
		for (Map.Entry<String, MethodCallReturnValueReference> changedVariable : changedVariables.entrySet()) {
			setValueAfterCall(changedVariable.getKey(), changedVariable.getValue(), location, methodIdentifier);
		}
	}

	/**
	 * Gives the variable a new SSA version (a new local if it is unknown) that is influenced by
	 * the value returned from the call.
	 */
	private void setValueAfterCall(String variableName, MethodCallReturnValueReference returnValue,
			TextRegionLocation location, String methodIdentifier) {
		TaintGraphReferenceBase previousReference = outState.getReferenceFor(variableName);
		TaintGraphReferenceBase newReference;
		// A variable not known in the state yet becomes a local.
		if (previousReference == null) {
			newReference = new VariableTaintGraphReference(variableName, ssaCreatorForNode.getNextSSA(),
					TaintGraphReferenceBase.EReferenceType.LOCAL, location, methodIdentifier);
		} else {
			newReference = previousReference.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), location);
		}
		// Only the returned value influences the new version. The previous version is not kept as
		// an influence, so the call fully replaces the value.
		influenceMap.addInfluenceOn(newReference, CollectionUtils.asHashSet(returnValue));
		outState.putReferenceFor(variableName, newReference);
	}

	/** Adds the input value for the object whose method is called, if it is a known variable. */
	private void processCalledObject(MethodCallReference call, TextRegionLocation location, String methodIdentifier) {
		// Static calls and form calls have no called object, and without a container name there is
		// nothing to pass.
		if (callInfo.isStaticCall() || callInfo.isFormCall() || StringUtils.isEmpty(callInfo.getMethodContainerName())) {
			return;
		}
		String objectName = AbapLanguageFeatureParser.normalizeVariable(callInfo.getMethodContainerName());
		// An object unknown in the state adds no input, and the call then has no container object
		// reference.
		if (!outState.containsReferenceFor(objectName)) {
			return;
		}
		// Recorded as a named input with id "me", so in the callee it is matched like a parameter
		// of that name.
		MethodCallInputValueReference objectInput = new MethodCallInputValueReference(call, EInputParameterType.NAMED,
				CALLED_OBJECT_PARAMETER_ID, location, methodIdentifier);
		addInput(objectInput, outState.getReferenceFor(objectName));
		call.setMethodContainerObjectReference(objectInput);
	}

	/**
	 * Adds an input and a returned value for each field known in the state, since the callee may
	 * read and change fields.
	 */
	private void processFields(MethodCallReference call, TextRegionLocation location, String methodIdentifier,
			Map<String, MethodCallReturnValueReference> changedVariables) {
		// copied, since the state is changed while the call is processed
		Map<String, TaintGraphReferenceBase> references = new LinkedHashMap<>(outState.getUnmodifiableReferenceMap());
		// Several variable names may stand for the same field id. They share one input and one
		// returned value per call.
		references.forEach((variableName, reference) -> {
			if (reference.getType() != TaintGraphReferenceBase.EReferenceType.FIELD) {
				return;
			}
			String fieldId = reference.getReferenceName();
			Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAndAfterCall = call
					.getFieldReferences().get(fieldId);
			// Only the first variable met for a field id, in the order of the state's reference
			// map, influences its input.
			if (beforeAndAfterCall == null) {
				MethodCallInputValueReference input = new MethodCallInputValueReference(call, EInputParameterType.FIELD,
						fieldId, location, methodIdentifier);
				addInput(input, reference);
				beforeAndAfterCall = new Pair<>(input, new MethodCallReturnValueReference(call,
						EReturnParameterType.FIELD, fieldId, location, methodIdentifier));
				call.getFieldReferences().put(fieldId, beforeAndAfterCall);
			}
			// Every known field counts as changed by the call, whether or not the callee writes
			// it.
			changedVariables.put(variableName, beforeAndAfterCall.getSecond());
		});
	}

	/**
	 * Adds an input value for each named parameter and, for actual parameters that are variables,
	 * the value of the variable after the call.
	 */
	private void processNamedParameters(MethodCallReference call, TextRegionLocation location, String methodIdentifier,
			Map<String, MethodCallReturnValueReference> changedVariables) {
		for (Map.Entry<String, String> parameter : callInfo.getNamedParameters().entrySet()) {
			String formalName = parameter.getKey();
			MethodCallInputValueReference input = new MethodCallInputValueReference(call, EInputParameterType.NAMED,
					formalName, location, methodIdentifier);
			MethodCallReturnValueReference output = new MethodCallReturnValueReference(call,
					EReturnParameterType.NAMED, formalName, location, methodIdentifier);
			// Each named parameter gets both an input and a returned value, even if the actual
			// parameter is a literal.
			call.getNamedParameters().put(formalName, new Pair<>(input, output));

			String actual = parameter.getValue();
			if (!isVariable(actual)) {
				// literals pass no taint
				addInput(input, null);
				continue;
			}
			String actualName = AbapLanguageFeatureParser.normalizeVariable(actual);
			addInput(input, MethodTaintGraphGenerationAnalysis.getReference(actualName, outState, ssaCreatorForNode));
			// Keyed by the normalized name. A variable passed to two parameters keeps the output
			// of the later one, and this entry replaces a field entry of the same name.
			changedVariables.put(actualName, output);
		}
	}

	/**
	 * Records the input value as influenced by the passed reference (if any) and keeps it in the
	 * state, so the call is part of the method's taint graph.
	 */
	private void addInput(MethodCallInputValueReference input, TaintGraphReferenceBase passedReference) {
		if (passedReference == null) {
			influenceMap.addInfluenceOn(input, new HashSet<>());
		} else {
			influenceMap.addInfluenceOn(input, influenceMap.getInfluencesRecursiveOn(passedReference));
		}
		outState.putReferenceFor(input.getReferenceName(), input);
	}

	/** Returns whether the text of an actual parameter names a variable (and is no literal). */
	private static boolean isVariable(String actual) {
		if (StringUtils.isEmpty(actual)) {
			return false;
		}
		char first = actual.charAt(0);
		// Only the first character is checked. For example lv_x, _tmp and !name count as
		// variables, while 'abc', `abc` and 42 do not.
		return Character.isLetter(first) || first == '_' || first == '!';
	}
}
