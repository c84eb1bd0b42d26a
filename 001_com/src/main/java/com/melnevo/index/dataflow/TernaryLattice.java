/*
 * Joins enum values ordered bottom below middle below top.
 */
package com.melnevo.index.dataflow;

/**
 * Lattice with three values: bottom, middle and top.
 */
public class TernaryLattice<ValueT extends Enum<ValueT>> implements ILattice<ValueT> {

	private ValueT bottom;

	private ValueT middle;

	private ValueT top;

	public TernaryLattice(ValueT bottom, ValueT middle, ValueT top) {
		this.bottom = bottom;
		this.middle = middle;
		this.top = top;
	}

	/**
	 * Bottom acts as the identity and any top wins; otherwise both are middle, so middle joined
	 * with top gives top and middle joined with middle gives middle.
	 */
	@Override
	public ValueT leastUpperBound(ValueT value1, ValueT value2) {
		if (value1 == bottom) {
			return value2;
		}
		if (value2 == bottom) {
			return value1;
		}
		if (value1 == top || value2 == top) {
			return top;
		}
		return middle;
	}

	@Override
	public ValueT getBottom() {
		return bottom;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<ValueT> getValueType() {
		return (Class<ValueT>) bottom.getClass();
	}
}
