package com.melnevo.index.dataflow;

import java.util.Map;
import java.util.Objects;

/**
 * Represents the state of the analysis that is used as a value in the data flow
 * analysis states. It consists of a value state and a feasibility state.
 */
public class PathSensitiveAnalysisState<ValueT> {

	/** Represents this state's value state */
	private final Map<String, ValueT> valueState;

	/**
	 * Represents this state's feasibility state which is used to check if state is
	 * viable
	 */
	final Map<String, PathFeasibilityLattice.EFeasibility> feasibilityState;

	/** Constructor. */
	public PathSensitiveAnalysisState(Map<String, ValueT> valueState,
			Map<String, PathFeasibilityLattice.EFeasibility> feasibilityState) {
		// Both maps are stored without being copied, so the caller must not mutate them
		// afterwards.
		this.valueState = valueState;
		this.feasibilityState = feasibilityState;
	}

	@Override
	public String toString() {
		return "State [valueState=" + getValueState() + ", feasibilityState=" + feasibilityState + "]";
	}

	@Override
	public int hashCode() {
		// Hashing and equality use only the value state and ignore feasibility. Two states that
		// differ only in feasibility therefore count as duplicates in a set, and the second is
		// dropped.
		return Objects.hash(getValueState());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PathSensitiveAnalysisState<?> other = (PathSensitiveAnalysisState<?>) obj;
		if (!Objects.equals(getValueState(), other.getValueState()))
			return false;
		return true;
	}

	/** Returns the value state. */
	public Map<String, ValueT> getValueState() {
		return valueState;
	}

}
