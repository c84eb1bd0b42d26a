/*
 * Seeds the first work item of a method taint graph dataflow analysis with the references that
 * exist before the method body runs. initializeAnalysis first copies field references taken from
 * the results of initializer methods into that work item's input state. Each copy is renamed to
 * the "init" SSA name and located at the method header. Then, depending on the subtype of the
 * CFG's first entity, it parses the declared method, form or function parameters and stores one
 * reference per parameter. Every write goes to the work item at the top of the deque (peek()), so
 * the caller must push the initial work item before calling.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.DataflowAnalysisBase;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter.EParameterModifier;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.typetracker.TypedVariable;
import eu.cqse.check.framework.util.abap.AbapLanguageFeatureParser;

import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Initializes the method taint graph generation analysis
 *
 */
public class MethodTaintAnalysisInitializer {

	private EnumSet<ETaintAnalysisOptions> options;
	private TokenElementInfo element;
	private StringOffsetTransformer offsetTransformer;
	private LineOffsetConverter rawLineOffsetConverter;

	/**
	 * SSA name for fields if initialized by default (no SSA name from initializer methods available)
	 **/
	public static final String INITIAL_FIELD_SSA_NAME = "init";

	/**
	 * @param element the element with the control flow graph
	 * @param options the taint analysis options
	 */
	public MethodTaintAnalysisInitializer(TokenElementInfo element,
			EnumSet<ETaintAnalysisOptions> options) {
		this.options = options;
		this.element = element;

		// Both helpers are built once from the element's filter deletions and text and are shared
		// by every createLocationForTokens call in this class, so all locations created here use
		// the same offset mapping.
		offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		rawLineOffsetConverter = new LineOffsetConverter(element.getText());
	}

	/**
	 * Returns the same deque it was given, not a copy. Field references are put into the top work
	 * item's input first and parameter references after them, so both kinds are present when the
	 * dataflow analysis pops that item.
	 */
	Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initializeAnalysis(
			ControlFlowGraph cfg, Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack, Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> analyisResultForInitializerMethods) {
		this.initializeFileScopeVariables(cfg, initialWorkItemStack, analyisResultForInitializerMethods);

		// With no shallow entities there is no declaration to read, so only the field step above
		// runs.
		if (!cfg.getEntities().isEmpty()) {
			String entitySubtype = cfg.getEntities().get(0).getSubtype();
			// The subtype string picks the parameter syntax to parse; any other subtype leaves the
			// state with no parameter references at all.
			if (entitySubtype.equals("method implementation"))
				this.initializeMethodImplementationParameters(cfg, initialWorkItemStack);
			else if (entitySubtype.equals("form"))
				this.initializeFormParameters(cfg, initialWorkItemStack);
			else if (entitySubtype.equals("function")) {
				this.initializeFunctionParameters(cfg, initialWorkItemStack);
			}
		}
		return initialWorkItemStack;
	}

	private void initializeFunctionParameters(ControlFlowGraph cfg,
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack) {
		AbapLanguageFeatureParser featureParser = new AbapLanguageFeatureParser();
		// A function's parameters are read from the first entity's own start tokens, and the
		// location of every parameter reference spans exactly those tokens.
		List<IToken> functionDeclarationTokens = cfg.getEntities().get(0).ownStartTokens();
		List<TypedVariable> parameters = featureParser.getTypeInfoForMethodParameters(
				cfg.getEntities().get(0), functionDeclarationTokens);

		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(functionDeclarationTokens, element, offsetTransformer, rawLineOffsetConverter);
		String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(element.getUniformPath(),
				cfg.getMethodName());

		initializeParameters(initialWorkItemStack, parameters, location, methodIdentifier);
	}

	private void initializeFormParameters(ControlFlowGraph cfg,
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack) {
		AbapLanguageFeatureParser featureParser = new AbapLanguageFeatureParser();
		ShallowEntity formHeadEntity = cfg.getEntities().get(0);
		// A form header is also its declaration, so the same start tokens serve both for parsing
		// the parameters and for the shared location of all form parameters.
		List<TypedVariable> parameters = featureParser.getTypeInfoForMethodParameters(formHeadEntity, formHeadEntity.ownStartTokens());
		TextRegionLocation formHeadLocation = TaintAnalysisUtils.createLocationForTokens(formHeadEntity.ownStartTokens(), element, offsetTransformer, rawLineOffsetConverter);

		// The index counts every form parameter in list order, including those with neither USING
		// nor CHANGING, which get an empty modifier list. For example, USING a CHANGING b gives a
		// index 0 with USING and b index 1 with CHANGING.
		int parameterIndex = 0;
		for (TypedVariable parameter : parameters) {
			// Map the form parameter kind to the parameter modifier
			List<EParameterModifier> parameterModifiers = new ArrayList<>();
			if (parameter.hasModifier(ETokenType.USING)) {
				parameterModifiers.add(EParameterModifier.USING);
			} else if (parameter.hasModifier(ETokenType.CHANGING)) {
				parameterModifiers.add(EParameterModifier.CHANGING);
			}

			String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(element.getUniformPath(),
					cfg.getMethodName());
			// A parameter counts as optional if it carries either OPTIONAL or DEFAULT, which is
			// the same rule used for method parameters below.
			boolean isOptional = parameter.hasModifier(ETokenType.OPTIONAL) || parameter.hasModifier(ETokenType.DEFAULT);
			// Unlike createParameterFromTypedVariable, the TaintGraphParameter built here keeps
			// the declared spelling of the name; only the state key is lowercased.
			initialWorkItemStack.peek().getInput().putReferenceFor(parameter.getVariableName().toLowerCase(),
					new TaintGraphParameter(parameter.getVariableName(), parameterIndex, isOptional, "0", parameterModifiers, formHeadLocation, methodIdentifier));

			parameterIndex++;
		}
	}

	private void initializeMethodImplementationParameters(ControlFlowGraph cfg,
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack) {
		AbapLanguageFeatureParser featureParser = new AbapLanguageFeatureParser();
		List<IToken> methodDeclarationTokens = featureParser.getDeclarationTokensForMethod(
				element.getShallowEntitiesWithoutPreprocessorTokens(), cfg.getEntities().get(0));
		// If no declaration tokens are found for the implementation, the method is analysed
		// without any parameter or return-value references.
		if (methodDeclarationTokens != null) {
			List<TypedVariable> parameters = featureParser.getTypeInfoForMethodParameters(
					cfg.getEntities().get(0), methodDeclarationTokens);

			TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(methodDeclarationTokens, element, offsetTransformer, rawLineOffsetConverter);
			String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(element.getUniformPath(),
					cfg.getMethodName());

			initializeParameters(initialWorkItemStack, parameters, location, methodIdentifier);
		}
	}

	private static void initializeParameters(
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack,
			List<TypedVariable> parameters, TextRegionLocation location, String methodIdentifier) {
		// Only non-RETURNING parameters advance the index, so indices stay contiguous. For
		// IMPORTING a, RETURNING r, EXPORTING b, a gets index 0 and b gets index 1, while r
		// becomes a RETURN_VALUE reference with no index.
		int parameterIndex = 0;
		for (TypedVariable parameter: parameters) {
			if (parameter.hasModifier(ETokenType.RETURNING)) {
				// Return value
				VariableTaintGraphReference parameterRef =
						new VariableTaintGraphReference(parameter.getVariableName().toLowerCase(),
								"0",
								EReferenceType.RETURN_VALUE, location, methodIdentifier);
				// Names are lowercased here and in createParameterFromTypedVariable, so lookups in
				// the state must use lowercase names too. Form parameters in
				// initializeFormParameters are stored under lowercase names as well.
				initialWorkItemStack.peek().getInput().putReferenceFor(parameter.getVariableName().toLowerCase(), parameterRef);
			} else {
				TaintGraphParameter parameterRef = createParameterFromTypedVariable(location, parameterIndex, parameter, methodIdentifier);
				initialWorkItemStack.peek().getInput().putReferenceFor(parameter.getVariableName().toLowerCase(), parameterRef);
				parameterIndex++;
			}
		}
	}

	/**
	 * At most one modifier is recorded, chosen in the order IMPORTING, EXPORTING, CHANGING. A
	 * parameter with none of these gets an empty list.
	 */
	private static TaintGraphParameter createParameterFromTypedVariable(TextRegionLocation location, int parameterIndex,
			TypedVariable parameter, String methodIdentifier) {
		// Map the method parameter kind to the parameter modifier
		List<EParameterModifier> parameterModifiers = new ArrayList<>();
		if (parameter.hasModifier(ETokenType.IMPORTING)) {
			parameterModifiers.add(EParameterModifier.IMPORTING);
		} else if (parameter.hasModifier(ETokenType.EXPORTING)) {
			parameterModifiers.add(EParameterModifier.EXPORTING);
		} else if (parameter.hasModifier(ETokenType.CHANGING)) {
			parameterModifiers.add(EParameterModifier.CHANGING);
		}

		boolean isOptional = parameter.hasModifier(ETokenType.OPTIONAL) || parameter.hasModifier(ETokenType.DEFAULT);
		return new TaintGraphParameter(parameter.getVariableName().toLowerCase(),
				parameterIndex, isOptional, "0", parameterModifiers, location, methodIdentifier);
	}

	private void initializeFileScopeVariables(ControlFlowGraph cfg,
			Deque<DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>>.WorkItem> initialWorkItemStack, Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> analyisResultsOfInitializerMethods) {
		// By default no field is skipped. Without SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS, only
		// fields whose simple name is among the CFG's used global variables are seeded, so fields
		// that the method never touches stay out of its state.
		Predicate<String> skipGlobalVariable = (variableName) -> false;

		if (!this.options.contains(ETaintAnalysisOptions.SUPPORT_SIDEEFFECTS_ON_UNUSED_FIELDS)) {
			Set<String> globalVariableIdsUsedInMethod = cfg.getUsedGlobalVariables();
			skipGlobalVariable = (variableName) -> !globalVariableIdsUsedInMethod.contains(variableName);
		}
		// The set merges references that TaintGraphField equality treats as the same field, even
		// when several initializer results report them.
		Set<TaintGraphField> fieldReferences = new HashSet<>();
		//Merge field references of all initializer methods, if modeled
		for (DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result : analyisResultsOfInitializerMethods) {
			fieldReferences.addAll(getFieldReferencesFromTaintGraphAnalysisResult(result));
		}

		for (TaintGraphField field : fieldReferences) {
			String name = field.getSimpleFieldName();
			if (skipGlobalVariable.test(name)) {
				continue;
			} else {
				// The copy is relocated to the start tokens of this method's first entity, so its
				// origin points at the analysed method rather than at the initializer that
				// produced it.
				TextRegionLocation newLocation = TaintAnalysisUtils.createLocationForTokens(
						cfg.getEntities().get(0).ownStartTokens(), element,
						offsetTransformer, rawLineOffsetConverter);
				// cloneWithNewSSA is declared on the reference base type, so the cast restores the
				// field type; the original reference inside the initializer result is left as it
				// was.
				TaintGraphField clone = (TaintGraphField) field.cloneWithNewSSA(INITIAL_FIELD_SSA_NAME, newLocation);
				// Fields are keyed by their simple field name as returned, without the lowercasing
				// applied to parameter names.
				initialWorkItemStack.peek().getInput().putReferenceFor(name, clone);
			}
		}
	}

	/**
	 * Scans the facts of every control flow node and keeps only keys of type FIELD; the mapped
	 * value sets are ignored. A field that appears at several nodes is collected once, as far as
	 * its equality allows.
	 */
	private static Set<TaintGraphField> getFieldReferencesFromTaintGraphAnalysisResult(
			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result) {
		Set<TaintGraphField> fieldReferences = new HashSet<>();
		for (ControlFlowNode outNode : result.getFacts().getFirstKeys()) {
			for (Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> entry : result.getFacts().getSecondMap(outNode).entrySet()) {
				if (entry.getKey().getType() == EReferenceType.FIELD) {
					fieldReferences.add((TaintGraphField) entry.getKey());
				}
			}
		}
		// An empty result, or one that has no field keys, yields an empty set, which adds nothing
		// to the merged fields.
		return fieldReferences;
	}
}
