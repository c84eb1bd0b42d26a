package com.melnevo.index.dataflow;

import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Lattice of {@link EFeasibility}.
 * <p>
 * Instances must be obtained from {@link #INSTANCE}.
 */
public class PathFeasibilityLattice extends EnumLatticeBase<PathFeasibilityLattice.EFeasibility> {

	/** Instance to use */
	public static final PathFeasibilityLattice INSTANCE = new PathFeasibilityLattice();

	/** Constructor */
	private PathFeasibilityLattice() {
		// The constant order UNKNOWN, NULL, NON_NULL, INFEASIBLE_VALUE makes UNKNOWN the bottom
		// and INFEASIBLE_VALUE the top.
		super(EFeasibility.class);
	}

	@Override
	protected void addNonTrivialCombinations(TwoDimHashMap<EFeasibility, EFeasibility, EFeasibility> leastUpperBound) {
		// Joining NULL with NON_NULL gives INFEASIBLE_VALUE. NULL is listed first because its
		// ordinal is lower, as the lookup requires.
		leastUpperBound.putValue(EFeasibility.NULL, EFeasibility.NON_NULL, EFeasibility.INFEASIBLE_VALUE);
	}

	/**
	 * Possible feasibility values of one variable on one path. Here, feasibility
	 * means that at the point in the source code represented by this node, this
	 * variable might contain the given value. NULL means it can contain null
	 * values, NON_NULL means it can not contain a null value. INFEASIBLE_VALUE
	 * means that there exists a path on which the value is feasible to be null and
	 * one on which it is not feasible to be null.
	 */
	public static enum EFeasibility {

		/**
		 * Means that at this point, the path can contain any kind of value for this
		 * variable.
		 */
		UNKNOWN,

		/**
		 * Means that at this point, there is one feasible path that contains only null
		 * values for this variable.
		 */
		NULL,

		/**
		 * Means that at this point, there is one feasible path that only contains
		 * non-null-values for this variable.
		 */
		NON_NULL,

		/**
		 * If this occurs, it means that the value cannot be determined because there
		 * was a NULL and a NON_NULL path merging.
		 */
		INFEASIBLE_VALUE
	}
}
