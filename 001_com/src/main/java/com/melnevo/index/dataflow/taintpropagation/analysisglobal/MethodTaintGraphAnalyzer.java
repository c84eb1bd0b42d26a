package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphParameter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Executes taint propagation and path analysis for one method taint graph at a time.
 */
public class MethodTaintGraphAnalyzer {

	/** maps identifier of a method to the set of methods it calls */
	private Map<String, Set<String>> calledMethodsMap;
	private ISolmeRioLogger logger;
	private CommitDescriptor commit;

	private EnumSet<ETaintAnalysisOptions> options;
	/**
	 * This is the upper bound on paths kept between two statements. It is passed to every
	 * TaintPathsMap.
	 */
	private final int maxPathsBetweenStatements;

	public MethodTaintGraphAnalyzer(Map<String, Set<String>> calledMethodsMap, ISolmeRioLogger logger,
			CommitDescriptor commit, EnumSet<ETaintAnalysisOptions> options, int maxPathsBetweenStatements) {
		this.maxPathsBetweenStatements = maxPathsBetweenStatements;
		this.calledMethodsMap = calledMethodsMap;
		this.logger = logger;
		this.commit = commit;
		this.options = options;
	}

	public void processMethodTaintGraph(MethodTaintGraph currentMethodTaintGraph, Map<String,
			MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) {

		String methodId = currentMethodTaintGraph.getMethodIdentifier();

		try {
			// The out references are copied into a TreeSet so they are visited in a fixed order.
			// The copy is also mutable: handleMethodCallInputs removes entries from it, and this
			// must not change the key set of the influence graph itself.
			Set<TaintGraphReferenceBase> methodOutReferences = new TreeSet<>(
					currentMethodTaintGraph.getInfluenceGraph().keySet());

			assertMethodOutReferenceTypes(
					methodOutReferences,
					TaintGraphReferenceBase.EReferenceType.SINK,
					TaintGraphReferenceBase.EReferenceType.METHOD_CALL_INPUT,
					TaintGraphReferenceBase.EReferenceType.RETURN_VALUE,
					TaintGraphReferenceBase.EReferenceType.FIELD,
					TaintGraphReferenceBase.EReferenceType.PARAMETER
			);

			// Paths beyond maxPathsBetweenStatements are ignored by the map. This is reported
			// after processing.
			TaintPathsMap pathsFromToMap = new TaintPathsMap(this.maxPathsBetweenStatements);
			// This must run before the loop below. It removes call inputs that reach no sink in
			// any callee from the out references. It also records the call input to sink paths,
			// which containsPathsTo later sees as already computed.
			handleMethodCallInputs(currentMethodTaintGraph, enrichedMethodTaintGraphs, methodOutReferences,
					pathsFromToMap);

			HashMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap = new HashMap<>();

			for (TaintGraphReferenceBase outReference : methodOutReferences) {
				handleMethodOutReference(
						outReference, currentMethodTaintGraph, enrichedMethodTaintGraphs, pathsFromToMap);

				// A reference with no paths to it must still appear in the influence map, with an
				// empty set.
				if (!pathsFromToMap.containsPathsTo(outReference)) {
					// out reference not influenced, so record it without influences
					influenceMap.put(outReference, Collections.emptySet());
				}
			}

			// This runs after the empty entries are recorded. putAll overwrites them, so any
			// reference that gained paths ends up with its real influences instead of an empty
			// set.
			influenceMap.putAll(pathsFromToMap.getInfluenceMap());

			enrichedMethodTaintGraphs.put(
					methodId,
					new MethodTaintGraphWithPaths(
							methodId, influenceMap, pathsFromToMap.finalizeAndGetCleanedUnmodifiableMap(),
							commit.getTimestamp()
					)
			);

			if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
				getLogger().debug("\tfinished processing of " + methodId);
			}

			if (pathsFromToMap.isPathsThresholdReached()) {
				getLogger().info("Ignored paths during analysis of method taint graph " + methodId + " (more than "
						+ maxPathsBetweenStatements + " paths)");
			}
		} catch (Exception e) {
			getLogger().error("Exception while analyzing " + methodId, e);
		}
	}

	/**
	 * Asserts that all method out references are of one of the allowed types.
	 *
	 * @throws AssertionError if one out reference was not of one of the allowed types.
	 */
	private static void assertMethodOutReferenceTypes(Set<TaintGraphReferenceBase> references,
			TaintGraphReferenceBase.EReferenceType... allowedTypes) throws AssertionError {
		EnumSet<TaintGraphReferenceBase.EReferenceType> allowedTypesSet = EnumSet.noneOf(
				TaintGraphReferenceBase.EReferenceType.class);
		allowedTypesSet.addAll(Arrays.asList(allowedTypes));

		// An out reference of any other type would not be handled by the propagation below.
		CCSMAssert.isFalse(
				references.stream()
						.filter(entry -> !allowedTypesSet.contains(entry.getType()))
						.findAny()
						.isPresent(),
				"found some unexpected taint graph reference type in TaintGraph\n " + references.toString()
		);
	}

	/**
	 * Handle one out reference.
	 */
	private void handleMethodOutReference(
			TaintGraphReferenceBase outReference,
			MethodTaintGraph currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			TaintPathsMap pathsFromToMap) {

		// A sorted set is used as the worklist so that processing order is deterministic.
		TreeSet<PropagationState> states = new TreeSet<>();

		if (currentMethodTaintGraph.getInfluenceGraph().containsKey(outReference)) {
			states.addAll(PropagationState.generateStates(
					currentMethodTaintGraph.getInfluenceGraph().get(outReference),
					outReference
					)
			);
		}

		Set<PropagationState> processedStates = new HashSet<>();

		while (!states.isEmpty()) {
			PropagationState currentState = states.pollFirst();

			// pollFirst has already removed the state. Finding it still in the set would mean
			// compareTo does not give a consistent order.
			if (states.contains(currentState)) {
				CCSMAssert.fail("states still contains the currently processed state!");
			}

			// This reuses work already done. Once paths to this influence exist, an empty path
			// only links the pair to those paths. Propagating again would redo the work and could
			// loop forever on cyclic influences.
			if (pathsFromToMap.containsPathsTo(currentState.influence)) {
				// the paths to the current state's influence already exist, so for this state
				// only an empty path is added instead of propagating further

				pathsFromToMap.addPath(currentState.toPair(), Collections.emptyList());

				processedStates.add(currentState);

				continue;
			}

			Set<PropagationState> newStates = processInfluence(
					currentMethodTaintGraph, enrichedMethodTaintGraphs, pathsFromToMap, currentState);

			for (PropagationState newState : newStates) {
				// States that were already processed are not queued again. This check and the
				// TreeSet together keep the worklist finite.
				if (!processedStates.contains(newState)) {
					states.add(newState);
				}
			}

			processedStates.add(currentState);
		}
	}

	/**
	 * Represents the state of influence propagation.
	 */
	static class PropagationState implements Comparable<PropagationState> {

		// note that direction of the edges in graph is reversed here!
		/** the node influencing influencedReference*/
		private TaintGraphReferenceBase influence;

		/** the influenced node */
		private TaintGraphReferenceBase influencedReference;

		/**
		 * Constructor. Note that direction of the edges in graph is reversed here!
		 *
		 * @param influence           the node influencing influencedReference
		 * @param influencedReference the influenced node
		 */
		public PropagationState(TaintGraphReferenceBase influence, TaintGraphReferenceBase influencedReference) {
			this.influence = influence;
			this.influencedReference = influencedReference;
		}

		public TaintGraphReferenceBase getInfluence() {
			return influence;
		}

		public TaintGraphReferenceBase getInfluencedReference() {
			return influencedReference;
		}

		/**
		 * Generates all states that consist of the influence and influencedReference, for each of the given influences.
		 */
		static Set<PropagationState> generateStates(Collection<? extends TaintGraphReferenceBase> influences,
				TaintGraphReferenceBase influencedReference) {
			HashSet<PropagationState> states = new HashSet<>();
			for (TaintGraphReferenceBase influence : influences) {
				states.add(new PropagationState(influence, influencedReference));
			}
			return states;
		}

		@Override
		public String toString() {
			return toPair().toString();
		}

		private Pair<TaintGraphReferenceBase, TaintGraphReferenceBase> toPair() {
			return new Pair<>(influence, influencedReference);
		}

		@Override
		public int compareTo(PropagationState other) {

			// States are ordered first by the influenced reference, then by the influence.
			// pollFirst therefore handles the states of one influenced node together, in a
			// deterministic order.
			int influencedRefComparison = influencedReference.compareTo(other.influencedReference);
			if (influencedRefComparison != 0) {
				return influencedRefComparison;
			}

			return influence.compareTo(other.influence);
		}
	}

	/**
	 * Process a {@link PropagationState}.
	 *
	 * @param currentMethodTaintGraph     the TaintGraph of the visited Method
	 * @param enrichedMethodTaintGraphs   the already existing enriched TaintGraphs of analyzed Methods
	 * @param propagationState            the visited {@link PropagationState}
	 * @param pathsFromToMap              sub-paths between influence propagations are saved in this map
	 * @return the new propagation states from this influence
	 */
	private Set<PropagationState> processInfluence(
			MethodTaintGraph currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			TaintPathsMap pathsFromToMap,
			PropagationState propagationState) {

		switch (propagationState.getInfluence().getType()) {
			case METHOD_CALL_RETURN:
				return handleCallReturnReference(
						propagationState, currentMethodTaintGraph, enrichedMethodTaintGraphs, pathsFromToMap);

			case SOURCE:
			case PARAMETER:
				// The initial empty path is added only once, so revisiting a pair does not add
				// duplicate empty paths.
				if (!pathsFromToMap.containsKey(propagationState.toPair())) {
					pathsFromToMap.addPath(propagationState.toPair(), Collections.emptyList());
				}
				break;

			case FIELD:
				return handleField(
						propagationState, currentMethodTaintGraph, pathsFromToMap);

			case SINK:
			case RETURN_VALUE:
				// nothing to propagate for sinks and return values
				break;

			case METHOD_CALL_INPUT:
				return handleMethodCallInputReference(
						propagationState, currentMethodTaintGraph, pathsFromToMap);

			default:
				if (TaintAnalysisUtils.detailedTaintAnalysisLoggingEnabled()) {
					getLogger().warn("missed some possible type in TaintAnalysisRunner loop: " +
							propagationState.getClass().getSimpleName());
				}
				break;
		}

		return CollectionUtils.emptySet();
	}

	/**
	 * handle references of type {@link MethodCallInputValueReference}
	 */
	private static Set<PropagationState> handleMethodCallInputReference(
			PropagationState currentState, MethodTaintGraph currentMethodTaintGraph, TaintPathsMap pathsFromToMap) {

		CCSMAssert.isInstanceOf(currentState.getInfluence(), MethodCallInputValueReference.class);

		Set<TaintGraphReferenceBase> influencesOnCallInput =
				currentMethodTaintGraph.getInfluenceGraph().get(currentState.getInfluence());

		if (!pathsFromToMap.containsKey(currentState.toPair())) {
			// initial influence path out of currentState.influence
			pathsFromToMap.addPath(currentState.toPair(), Collections.emptyList());
		}

		// The result is null when the call input has no recorded influences in this graph. In that
		// case there is nothing further to propagate.
		if (influencesOnCallInput != null) {
			return PropagationState.generateStates(influencesOnCallInput, currentState.getInfluence());
		}

		return CollectionUtils.emptySet();
	}

	/**
	 * handle references of type {@link TaintGraphField}
	 */
	private static Set<PropagationState> handleField(
			PropagationState currentState, MethodTaintGraph currentMethodTaintGraph, TaintPathsMap pathsFromToMap) {

		CCSMAssert.isInstanceOf(currentState.getInfluence(), TaintGraphField.class);

		// handle field `this.value` in `this.value = 5`
		Set<TaintGraphReferenceBase> influencesOnField =
				currentMethodTaintGraph.getInfluenceGraph().get(currentState.getInfluence());

		if (!pathsFromToMap.containsKey(currentState.toPair())) {
			// initial influence path out of field
			pathsFromToMap.addPath(currentState.toPair(), Collections.emptyList());
		}

		if (influencesOnField != null && !influencesOnField.isEmpty()) {
			return PropagationState.generateStates(influencesOnField, currentState.getInfluence());
		}

		return CollectionUtils.emptySet();
	}

	/**
	 * handle references of type {@link MethodCallReturnValueReference} by
	 * 1) computing propagation paths between method call argument and return value
	 * 2) adding influence paths to method out reference
	 * 3) computing propagation paths to each of the handled call arguments and adding these paths to the propagationMap
	 * 4) generating the set of new states caused from the influences of each handled method call argument
	 */
	private Set<PropagationState> handleCallReturnReference(
			PropagationState currentState,
			MethodTaintGraph currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			TaintPathsMap pathsFromToMap) {

		CCSMAssert.isInstanceOf(currentState.getInfluence(), MethodCallReturnValueReference.class);

		// 1) compute the influences on the method call return value and keep references to the call parameters'
		// influence paths.
		// 2) also add the influence paths to the method out reference
		Set<List<TaintGraphReferenceBase>> influencePathsOnMethodCallReturn =
				getInfluencesOnMethodCallReturn(
						(MethodCallReturnValueReference) currentState.getInfluence(),
						currentMethodTaintGraph.getMethodIdentifier(),
						pathsFromToMap,
						enrichedMethodTaintGraphs
				);

		// 3) create propagation states for further propagation inside the current method
		Set<PropagationState> newStates = new HashSet<>();

		for (List<TaintGraphReferenceBase> influencePathOnMethodCallReturn : influencePathsOnMethodCallReturn) {
			// Every path here is non-empty: the unknown-callee branch adds singleton lists, and
			// collectInfluencePathsFromCalleeGraph drops empty paths. Only paths starting at a
			// call input lead to further propagation inside this method.
			TaintGraphReferenceBase pathStart = influencePathOnMethodCallReturn.get(0);
			if (pathStart.getType() == TaintGraphReferenceBase.EReferenceType.METHOD_CALL_INPUT) {
				Set<TaintGraphReferenceBase> influencesOnInput =
						currentMethodTaintGraph.getInfluenceGraph().get(pathStart);
				if (influencesOnInput != null && !influencesOnInput.isEmpty()) {
					newStates.addAll(PropagationState.generateStates(influencesOnInput, pathStart));
				}
			}
		}

		// The empty path connects the out reference pair to the paths just recorded for the return
		// value. If no influence paths exist, no link is added.
		if (!influencePathsOnMethodCallReturn.isEmpty()) {
			// add initial propagation path from out reference to call return value influence path:
			pathsFromToMap.addPath(currentState.toPair(), Collections.emptyList());
		}

		return newStates;
	}

	/**
	 * Process all method call inputs of the given method taint graph by
	 * 1) Computing the influence paths on the method call inputs inside the called graphs
	 * (this can produce multiple sink paths, so also paths to methodOutReferences)
	 * 2) Adding these influence paths to the method out reference
	 * 3) Adding the influence paths on the method call input to the propagation path map
	 */
	private void handleMethodCallInputs(
			MethodTaintGraph currentMethodTaintGraph,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs,
			Set<TaintGraphReferenceBase> methodOutReferences,
			TaintPathsMap pathsFromToMap) {

		Set<MethodCallInputValueReference> callInputs = new TreeSet<>(methodOutReferences
				.stream()
				.filter(ref -> ref.getType() == TaintGraphReferenceBase.EReferenceType.METHOD_CALL_INPUT)
				.map(ref -> (MethodCallInputValueReference) ref)
				.collect(Collectors.toSet()));

		for (MethodCallInputValueReference callInput : callInputs) {
			Set<List<TaintGraphReferenceBase>> sinkPaths = getSinkPathsInfluencedBy(
					callInput, currentMethodTaintGraph.getMethodIdentifier(), enrichedMethodTaintGraphs);

			// deterministic processing order:
			for (List<TaintGraphReferenceBase> sinkPath :
					sinkPaths.stream()
							.sorted(CollectionUtils.getListComparator())
							.collect(Collectors.toList())) {

				// The last element of a sink path is always the sink. The path before it is stored
				// as the intermediate steps. For example, [a, b, sink] is stored from callInput to
				// the sink with steps [a, b].
				TaintGraphSink sink = (TaintGraphSink) CollectionUtils.getLast(sinkPath);

				// add transitive path (call input -> sink)
				pathsFromToMap.addPath(callInput, sink, sinkPath.subList(0, sinkPath.size() - 1));
			}

			// Removing from methodOutReferences is safe here only because the caller's loop over
			// that set has not started yet.
			if (sinkPaths.isEmpty()) {
				// the method call argument does not reach a sink in any known callee graph,
				// so the method call argument is no out reference.
				methodOutReferences.remove(callInput);
			}
		}
	}

	/**
	 * Collects the sink paths in the possible callee graphs that are directly influenced by the given
	 * {@link MethodCallInputValueReference}.
	 *
	 * @param callInputReference   the previously created {@link MethodCallInputValueReference}
	 * @param currentMethodId      the current Method identifier
	 * @param enrichedTaintGraphs  the already enriched taint graphs for lookup
	 */
	private Set<List<TaintGraphReferenceBase>> getSinkPathsInfluencedBy(
			MethodCallInputValueReference callInputReference,
			String currentMethodId,
			Map<String, MethodTaintGraphWithPaths> enrichedTaintGraphs) {

		HashSet<List<TaintGraphReferenceBase>> sinkPaths = new HashSet<>();

		Set<MethodTaintGraph> calleeGraphs =
				getPossibleCallTargetGraphs(callInputReference.getMethodCallReference(), currentMethodId,
						enrichedTaintGraphs);

		for (MethodTaintGraph calleeGraph : calleeGraphs) {
			// A null callee graph is skipped.
			if (calleeGraph == null) {
				continue;
			}

			// A graph with paths can return full sink paths. A plain graph knows only which sinks
			// are reached, so each sink becomes a path of length one.
			if (calleeGraph instanceof MethodTaintGraphWithPaths) {
				// calleeGraph is taint-graph with paths: ask it for the sink paths influenced by callInputReference
				Set<List<TaintGraphReferenceBase>> influencedCalleeSinkPaths =
						((MethodTaintGraphWithPaths) calleeGraph).getSinkPathsDirectlyInfluencedBy(
								callInputReference);

				sinkPaths.addAll(influencedCalleeSinkPaths);
			} else {
				Set<TaintGraphSink> influencedCalleeSinks =
						calleeGraph.getSinksDirectlyInfluencedBy(callInputReference);

				for (TaintGraphSink sink : influencedCalleeSinks) {
					sinkPaths.add(Collections.singletonList(sink));
				}
			}
		}

		return sinkPaths;
	}

	/**
	 * Find all influence paths on a call return value.
	 * We need to look at every possible callee for paths starting in a parameter or a source that influence the return
	 * value.
	 */
	private Set<List<TaintGraphReferenceBase>> getInfluencesOnMethodCallReturn(
			MethodCallReturnValueReference returnValue,
			String currentMethodId,
			TaintPathsMap pathsFromToMap,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) {

		// paths from parameter/source to method call return
		TreeSet<List<TaintGraphReferenceBase>> influencePaths = new TreeSet<>(CollectionUtils.getListComparator());

		Set<MethodTaintGraph> calleeGraphs = getPossibleCallTargetGraphs(
				returnValue.getMethodCallReference(), currentMethodId, enrichedMethodTaintGraphs);

		// This applies only when no callee graph is found and unknown methods are not assumed to
		// clear taint. In that case the return value is treated as influenced by the call's
		// parameters. Call inputs are flagged so it stays visible that the callee was unknown.
		if (!options.contains(ETaintAnalysisOptions.ASSUME_UNKNOWN_METHODS_CLEAR_TAINTS) && calleeGraphs.isEmpty()) {
			// handle edge case for no known callee methods:
			for (TaintGraphReferenceBase influence : returnValue
					.getInfluencingParametersIfNoImplementingMethodKnown()) {

				if (influence.getType() == TaintGraphReferenceBase.EReferenceType.METHOD_CALL_INPUT) {
					((MethodCallInputValueReference) influence).setCalleeUnknown(true);
				}
				pathsFromToMap.addPath(influence, returnValue, CollectionUtils.emptyList());

				influencePaths.add(Collections.singletonList(influence));
			}
		}

		// deterministic processing order:
		List<MethodTaintGraph> sortedCallees = calleeGraphs.stream().sorted(
				(callee1, callee2) -> callee1.getMethodIdentifier().compareTo(callee2.getMethodIdentifier()))
				.collect(Collectors.toList());

		for (MethodTaintGraph calleeGraph : sortedCallees) {
			for (List<TaintGraphReferenceBase> path :
					collectInfluencePathsFromCalleeGraph(returnValue, calleeGraph)) {

				// The first element is the start of the path. The rest, including the return
				// value, is stored as the steps from that start to returnValue.
				pathsFromToMap.addPath(path.get(0), returnValue, CollectionUtils.getRest(path));

				influencePaths.add(path);
			}
		}

		return influencePaths;
	}

	private List<List<TaintGraphReferenceBase>> collectInfluencePathsFromCalleeGraph(
			MethodCallReturnValueReference returnValue, MethodTaintGraph calleeGraph) {

		HashSet<List<TaintGraphReferenceBase>> influencePaths = new HashSet<>();
		Set<List<TaintGraphReferenceBase>> localInputPaths = computeLocalInputPaths(returnValue, calleeGraph);

		for (List<TaintGraphReferenceBase> localInputPath : localInputPaths) {
			// An empty path only marks a return value with no known inputs. It has no start
			// element, so it is skipped.
			if (localInputPath.isEmpty()) {
				continue;
			}
			influencePaths.add(localInputPath);
		}

		// deterministic processing order:
		return influencePaths.stream().sorted(CollectionUtils.getListComparator()).collect(Collectors.toList());
	}

	/**
	 * Compute paths from call inputs to the given method call return value. The result may contain an empty list,
	 * in which case the return value has no known inputs at all.
	 */
	private Set<List<TaintGraphReferenceBase>> computeLocalInputPaths(
			MethodCallReturnValueReference returnValue, MethodTaintGraph calleeGraph) {

		Optional<Set<TaintGraphReferenceBase>> optionalCalleeInfluences =
				calleeGraph.getDirectReturnValueInfluences(returnValue);

		Set<List<TaintGraphReferenceBase>> localInputPaths = new HashSet<>();

		if (!optionalCalleeInfluences.isPresent()) {
			// the callee knows no influences on the return value: fall back to the caller's
			// input reference before the call, if there is one
			Optional<MethodCallInputValueReference> optionalCallerInputBeforeCall =
					returnValue.getCallerInputReferenceBeforeCall();

			if (optionalCallerInputBeforeCall.isPresent()) {
				localInputPaths.add(Collections.singletonList(optionalCallerInputBeforeCall.get()));
			} else {
				// An empty list means the return value has no known input.
				// collectInfluencePathsFromCalleeGraph later discards it.
				localInputPaths.add(Collections.emptyList());
			}

		} else if (optionalCalleeInfluences.get().isEmpty()) {
			// edge case: return value is not connected to any call parameter (e.g. is constant), so it
			// has no relevant inputs that would need to be reported!
			localInputPaths.add(Collections.emptyList());
		} else {
			localInputPaths.addAll(getCalleePathFromInputsToReturnValue(
					returnValue, calleeGraph, optionalCalleeInfluences));

			// sanity check: every local path starts with an input or a source
			CCSMAssert.isTrue(
					localInputPaths.stream().allMatch(path -> EnumSet.of(
							TaintGraphReferenceBase.EReferenceType.METHOD_CALL_INPUT,
							TaintGraphReferenceBase.EReferenceType.SOURCE
					).contains(path.get(0).getType())),
					"local path does not start with an Input or a Source."
			);
		}

		return localInputPaths;
	}

	/**
	 * Compute absolute influence paths for the given return value. If the given calleeGraph contains paths, these are
	 * used; otherwise only paths from the caller inputs directly to the {@code returnValue} are created.
	 */
	private Set<List<TaintGraphReferenceBase>> getCalleePathFromInputsToReturnValue(
			MethodCallReturnValueReference returnValue,
			MethodTaintGraph calleeGraph,
			Optional<Set<TaintGraphReferenceBase>> optionalCalleeInfluences) {

		Set<List<TaintGraphReferenceBase>> localInputPaths = new HashSet<>();

		// The choice between using stored paths and direct mapping depends on whether the callee
		// graph has already been enriched with paths.
		if (calleeGraph instanceof MethodTaintGraphWithPaths) {
			getCalleePathFromInputsToReturnValue(returnValue, (MethodTaintGraphWithPaths) calleeGraph,
					optionalCalleeInfluences, localInputPaths);
		} else {
			// map the callee influences to the caller's inputs
			List<TaintGraphReferenceBase> callerInputs =
					returnValue.getMethodCallReference().getCallerInputParametersFor(
							new ArrayList<TaintGraphReferenceBase>(optionalCalleeInfluences.get()));
			for (TaintGraphReferenceBase input : callerInputs) {
				// Without callee paths, each path is just [callerInput, returnValue].
				List<TaintGraphReferenceBase> inputPath = new ArrayList<TaintGraphReferenceBase>();
				inputPath.add(input);
				inputPath.add(returnValue);
				localInputPaths.add(inputPath);
			}
		}

		return localInputPaths;
	}

	private void getCalleePathFromInputsToReturnValue(
			MethodCallReturnValueReference returnValue, MethodTaintGraphWithPaths calleeGraph,
			Optional<Set<TaintGraphReferenceBase>> optionalCalleeInfluences,
			Set<List<TaintGraphReferenceBase>> localInputPaths) {

		// fetch the callee's local reference to the return value, as the paths in the callee end there
		Optional<TaintGraphReferenceBase> calleeReferenceToReturnValue =
				calleeGraph.getLocalReferenceToCallReturnValue(returnValue);

		// If the callee has no local reference for this return value, there is no end point for
		// its paths, so nothing is added.
		if (!calleeReferenceToReturnValue.isPresent()) {
			return;
		}

		// join each callee path from an influence to the return value reference with the matching caller input
		for (TaintGraphReferenceBase calleeInfluence : optionalCalleeInfluences.get()) {

			for (List<TaintGraphReferenceBase> calleePath :
					calleeGraph.getPathsFromTo(calleeInfluence, calleeReferenceToReturnValue.get())) {

				// query the caller input for the callee influence
				List<TaintGraphReferenceBase> callerInputs =
						returnValue.getMethodCallReference().getCallerInputParametersFor(
								Collections.singletonList(calleeInfluence));

				if (!callerInputs.isEmpty()) {
					List<TaintGraphReferenceBase> inputPath = new ArrayList<TaintGraphReferenceBase>();
					// Only the first matching caller input is joined with the callee path.
					inputPath.add(callerInputs.get(0));
					inputPath.addAll(calleePath);

					localInputPaths.add(inputPath);

				} else {
					// A missing caller input is expected for an optional parameter that was not
					// passed, so no warning is logged for it.
					if (calleeInfluence.getType() == TaintGraphReferenceBase.EReferenceType.PARAMETER &&
							((TaintGraphParameter) calleeInfluence).isOptional()) {

						// i.e. just ignore the optional parameter
						continue;
					}
					logger.warn("Did not find input reference for " + calleeInfluence + " at call " +
							returnValue.getMethodCallReference());
				}
			}
		}
	}

	/**
	 * Returns the graphs that might be the target of the invoked method.
	 *
	 * @param enrichedMethodTaintGraphs the already enriched taint graphs for lookup
	 * @return the possible target graphs (might be empty)
	 */
	private Set<MethodTaintGraph> getPossibleCallTargetGraphs(
			MethodCallReference methodCallReference, String currentMethodId,
			Map<String, MethodTaintGraphWithPaths> enrichedMethodTaintGraphs) {

		// Targets are matched by identifier suffix: first by the called method identifier,
		// then by the method name only.

		Set<String> calledMethods = calledMethodsMap.get(currentMethodId);

		if (calledMethods == null) {
			getLogger().debug("found no called methods for " + currentMethodId);
			return Collections.emptySet();
		}

		// The called method identifier is lowercased and matched as a suffix of the identifiers in
		// calledMethodsMap.
		List<String> targets = calledMethods.stream()
				.filter(calledIdentifier -> calledIdentifier.endsWith(
						methodCallReference.getCalledMethodIdentifier().toLowerCase()))
				.collect(Collectors.toList());

		// The fallback matches by method name only. The leading dot means "foo" matches "a.b.foo"
		// but not "a.b.barfoo". Because of this, several overloads can match.
		if (targets.isEmpty()) {
			targets = calledMethods.stream()
					.filter(calledIdentifier -> calledIdentifier.endsWith(
							"." + methodCallReference.getMethodName().toLowerCase()))
					.collect(Collectors.toList());
		}

		// Targets without an enriched graph are dropped, for example methods not analyzed yet.
		// This is why the result can be empty even when matching identifiers exist.
		return targets.stream()
				.map(targetId -> enrichedMethodTaintGraphs.get(targetId))
				.filter(graph -> graph != null)
				.collect(Collectors.toSet());
	}

	private ISolmeRioLogger getLogger() {
		return logger;
	}

}
