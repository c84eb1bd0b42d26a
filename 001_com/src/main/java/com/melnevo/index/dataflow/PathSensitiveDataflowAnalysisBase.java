package com.melnevo.index.dataflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Base class for analysis that are path sensitive. This means, multiple states
 * are stored per node.
 */
public abstract class PathSensitiveDataflowAnalysisBase<ValueT>
		extends DataflowAnalysisBase<Set<PathSensitiveAnalysisState<ValueT>>, PathSensitiveAnalysisState<ValueT>, DataflowAnalysisResult<String, ValueT>> {

	@Override
	protected Set<PathSensitiveAnalysisState<ValueT>> getDefaultState(ControlFlowNode node) {
		return new HashSet<>();
	}

	@Override
	protected boolean addToOutState(PathSensitiveAnalysisState<ValueT> transformationResult,
			Set<PathSensitiveAnalysisState<ValueT>> outputStates, ControlFlowNode outNode) {
		// Infeasible results are discarded. The return value is true only if a new state was
		// added, which is what drives the iteration onward.
		return isFeasible(transformationResult) && outputStates.add(transformationResult);
	}

	@Override
	protected PathSensitiveAnalysisState<ValueT> getStartingInput(ControlFlowGraph cfg) {
		Map<String, ValueT> valueState = new HashMap<>();

		Map<String, PathFeasibilityLattice.EFeasibility> feasibilityState = new HashMap<>();
		// Every defined variable starts at lattice bottom with UNKNOWN feasibility.
		for (String variable : cfg.getDefinedVariables()) {
			valueState.put(variable, getLattice().getBottom());
			feasibilityState.put(variable, PathFeasibilityLattice.EFeasibility.UNKNOWN);
		}

		return new PathSensitiveAnalysisState<>(valueState, feasibilityState);
	}

	@Override
	protected boolean isFeasible(PathSensitiveAnalysisState<ValueT> transformationResult) {
		// A path is pruned as soon as any variable becomes INFEASIBLE_VALUE.
		return !transformationResult.feasibilityState.values()
				.contains(PathFeasibilityLattice.EFeasibility.INFEASIBLE_VALUE);
	}

	/**
	 * Merges all inputs to a set of all possible inputs.
	 *
	 * @param inNode
	 *            The node that is the destination state for the operation
	 */
	@Override
	protected Set<PathSensitiveAnalysisState<ValueT>> join(List<Set<PathSensitiveAnalysisState<ValueT>>> inputs,
			ControlFlowNode inNode) {
		return CollectionUtils.unionSetAll(inputs);
	}

	@Override
	protected PathSensitiveAnalysisState<ValueT> transform(ControlFlowNode node,
			PathSensitiveAnalysisState<ValueT> input) throws SolmeRioException {

		// The input feasibility map is copied, so earlier states are never mutated.
		Map<String, PathFeasibilityLattice.EFeasibility> newFeasibilityState = new HashMap<>(input.feasibilityState);
		for (VariableWrite assignment : node.getReadWriteInfo().getAllWrites()) {
			// Writes are applied in order, so a VARIABLE write reads feasibility that earlier
			// writes of the same node may already have changed.
			processAssignmentFeasibilityValue(assignment, newFeasibilityState, node.isAssumeNode());
		}

		Map<String, ValueT> values = transformValues(node, input);
		return new PathSensitiveAnalysisState<>(values, newFeasibilityState);
	}

	/** Transforms the values. Derived classes have to implement this. */
	protected abstract Map<String, ValueT> transformValues(ControlFlowNode node, PathSensitiveAnalysisState<ValueT> input)
			throws SolmeRioException;

	/**
	 * Adds the feasibility of this assignment to the feasibility state.
	 * 
	 * @param isAssume
	 *            If true, then the method assumes the assignment is part of an
	 *            assume node
	 */
	private static void processAssignmentFeasibilityValue(VariableWrite assignment,
			Map<String, PathFeasibilityLattice.EFeasibility> newState, boolean isAssume) throws AssertionError {

		PathFeasibilityLattice.EFeasibility newValue;
		switch (assignment.getType()) {

		case NULL: {
			newValue = PathFeasibilityLattice.EFeasibility.NULL;
			break;
		}

		case EMPTY:
		case VALUE: {
			newValue = PathFeasibilityLattice.EFeasibility.NON_NULL;
			break;
		}

		case OTHER: {
			newValue = PathFeasibilityLattice.EFeasibility.UNKNOWN;
			break;
		}

		// Copying from a variable that is not yet tracked gives UNKNOWN.
		case VARIABLE: {
			newValue = newState.getOrDefault(assignment.getValueVariable(),
					PathFeasibilityLattice.EFeasibility.UNKNOWN);
			break;
		}

		default:
			CCSMAssert.fail("Unhandled assignment type: " + assignment.getType());
			return;
		}

		if (isAssume) {
			// When processing an if-condition, the feasibility can be increased, but not
			// decreased. Thus, it has to be read and combined with the current entry before
			// deciding on the right feasibility to be set.
			PathFeasibilityLattice.EFeasibility oldValue = newState.getOrDefault(assignment.getChangedVariable(),
					PathFeasibilityLattice.EFeasibility.UNKNOWN);
			// Joining with the old value means, for example, that a variable known NULL and
			// assumed NON_NULL becomes INFEASIBLE_VALUE, which prunes that path.
			newValue = PathFeasibilityLattice.INSTANCE.leastUpperBound(newValue, oldValue);
		}

		newState.put(assignment.getChangedVariable(), newValue);
	}

	@Override
	protected DataflowAnalysisResult<String, ValueT> getResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> outStates) {

		// Forward analyses report the in-states, backward analyses the out-states
		Map<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> states = outStates;
		// Forward analyses report in-states, and backward ones report out-states.
		if (getDirection() == EDirection.FORWARD) {
			states = computeInStates();
		}
		Map<ControlFlowNode, Map<String, ValueT>> results = new HashMap<>();
		for (Map.Entry<ControlFlowNode, Set<PathSensitiveAnalysisState<ValueT>>> entry : states.entrySet()) {
			// All path states of a node are collapsed into one map of variable to value.
			UnmodifiableMap<String, ValueT> mergedState = merge(entry.getValue(), cfg);
			results.put(entry.getKey(), mergedState);
		}

		return new DataflowAnalysisResult<>(cfg, results);
	}

	/** Builds merged state from the filtered states */
	private UnmodifiableMap<String, ValueT> merge(Set<PathSensitiveAnalysisState<ValueT>> states,
			ControlFlowGraph cfg) {
		Map<String, ValueT> mergedState = new HashMap<>();
		for (String variable : cfg.getDefinedVariables()) {
			ValueT value = getLattice().getBottom();
			for (PathSensitiveAnalysisState<ValueT> state : states) {
				ValueT valueToMerge = state.getValueState().get(variable);
				// States that lack the variable add nothing. If no state has the variable, or the
				// set is empty, the value stays at bottom.
				if (valueToMerge == null) {
					continue;
				} else {
					value = getLattice().leastUpperBound(value, valueToMerge);
				}
			}
			mergedState.put(variable, value);
		}

		return CollectionUtils.asUnmodifiable(mergedState);
	}

	/**
	 * The lattice to perform the data flow on.
	 */
	protected abstract ILattice<ValueT> getLattice();
}
