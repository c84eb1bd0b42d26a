package com.melnevo.index.dataflow;

/**
 * Represents the mathematical abstraction of a complete lattice as can be used
 * in dataflow analyses.
 */
public interface ILattice<ValueT> {

	/**
	 * Returns the smallest value in the lattice that is greater than or equal to
	 * <code>input1</code> and <code>input2</code>. An implementation should fulfill
	 * <code>leastUpperBound(a,b) == leastUpperBound(b,a)</code>
	 */
	ValueT leastUpperBound(ValueT input1, ValueT input2);

	/**
	 * Returns the lattice's bottom value
	 */
	ValueT getBottom();

	/**
	 * Returns the type of values in the lattice.
	 */
	Class<ValueT> getValueType();

}
