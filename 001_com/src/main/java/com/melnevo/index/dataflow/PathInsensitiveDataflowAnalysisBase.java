package com.melnevo.index.dataflow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Base class for a path insensitive analysis. All data belonging to one
 * variable is merged.
 * 
 * @param <KeyT>
 *            Type of variable name
 * @param <ValueT>
 *            Type of state value
 */
public abstract class PathInsensitiveDataflowAnalysisBase<KeyT, ValueT> extends
		DataflowAnalysisBase<Map<KeyT, ValueT>, UnmodifiableMap<KeyT, ValueT>, DataflowAnalysisResult<KeyT, ValueT>> {

	@Override
	protected boolean addToOutState(UnmodifiableMap<KeyT, ValueT> transformationResult,
			Map<KeyT, ValueT> outputStates, ControlFlowNode outNode) {
		// The join result is compared with the current state. Returning false when nothing changed
		// is what lets the fixpoint iteration stop.
		UnmodifiableMap<KeyT, ValueT> mergedState = join(Arrays.asList(transformationResult, outputStates), outNode);
		if (mergedState.equals(outputStates)) {
			return false;
		}

		// The state is updated in place because the caller's outputStates map may be shared.
		outputStates.clear();
		outputStates.putAll(mergedState);
		return true;
	}

	@Override
	protected boolean isFeasible(UnmodifiableMap<KeyT, ValueT> transformationResult) {
		// There is no feasibility tracking here, so every result is kept.
		return true;
	}

	@Override
	protected UnmodifiableMap<KeyT, ValueT> getStartingInput(ControlFlowGraph cfg) {
		// Wrap the value to assure nobody tries to modify this state
		return CollectionUtils.asUnmodifiable(getDefaultState(getStartNode()));
	}

	@Override
	protected DataflowAnalysisResult<KeyT, ValueT> getResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, Map<KeyT, ValueT>> outStates) {

		// Backward analyses report in-states, computed separately, while forward analyses report
		// the out-states.
		if (getDirection() == EDirection.BACKWARD) {
			return new DataflowAnalysisResult<>(cfg, computeInStates());
		}
		return new DataflowAnalysisResult<>(cfg, outStates);
	}

	/**
	 * Merges all path insensitive in-states to one.
	 *
	 * @param inNode
	 *            The node that is the destination state for the operation
	 */
	@Override
	protected UnmodifiableMap<KeyT, ValueT> join(List<Map<KeyT, ValueT>> inStates, ControlFlowNode inNode) {
		Map<KeyT, ValueT> outState = new HashMap<>();
		for (Map<KeyT, ValueT> inState : inStates) {
			for (Map.Entry<KeyT, ValueT> entry : inState.entrySet()) {
				KeyT variable = entry.getKey();
				ValueT oldValue = outState.get(variable);
				// A variable not yet seen starts from bottom, so a key present in only one input
				// keeps that input's value joined with bottom.
				if (oldValue == null) {
					oldValue = getLattice().getBottom();
				}
				ValueT newValue = getLattice().leastUpperBound(oldValue, entry.getValue());
				outState.put(variable, newValue);
			}
		}
		return CollectionUtils.asUnmodifiable(outState);
	}

	/**
	 * The lattice to perform the data flow on.
	 */
	protected abstract ILattice<ValueT> getLattice();
}
