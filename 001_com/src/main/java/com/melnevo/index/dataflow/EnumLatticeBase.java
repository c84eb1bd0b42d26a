package com.melnevo.index.dataflow;

import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Base class for lattices that are finite and can therefore be based on Enums.
 */
public abstract class EnumLatticeBase<EnumT extends Enum<EnumT>> implements ILattice<EnumT> {

	/**
	 * The least upper bound of any two values in the lattice
	 */
	private final TwoDimHashMap<EnumT, EnumT, EnumT> leastUpperBound = new TwoDimHashMap<>();

	/** The enum of valid lattice values */
	private Class<EnumT> enumClass;

	/** The entry state of data flow steps */
	private EnumT bottom;

	/**
	 * Creates the lattice from an enum
	 * 
	 * @param enumClass
	 *            The enum class of lattice values
	 */
	public EnumLatticeBase(Class<EnumT> enumClass) {
		this.enumClass = enumClass;
		EnumT[] values = enumClass.getEnumConstants();
		// The first declared constant is taken as bottom and the last as top, so the declaration
		// order of the enum defines the lattice ends.
		this.bottom = values[0];
		EnumT top = values[values.length - 1];

		for (EnumT latticeValue : values) {
			// Entries are stored only with the lower ordinal first, because the lookup below
			// orders its key pair by ordinal before reading.
			this.leastUpperBound.putValue(latticeValue, latticeValue, latticeValue);
			this.leastUpperBound.putValue(bottom, latticeValue, latticeValue);
			this.leastUpperBound.putValue(latticeValue, top, top);
		}
		// Subclasses only have to add pairs that are neither equal nor involve bottom or top. A
		// pair left out yields whatever getValue returns for a missing key.
		addNonTrivialCombinations(leastUpperBound);
	}

	/**
	 * All non-trivial least upper bounds that are not covered by the general
	 * bottom or top cases.
	 */
	protected abstract void addNonTrivialCombinations(TwoDimHashMap<EnumT, EnumT, EnumT> leastUpperBound);

	@Override
	public EnumT leastUpperBound(EnumT value1, EnumT value2) {
		EnumT lower = value1;
		EnumT higher = value2;
		// The arguments are swapped so the lookup always uses the lower ordinal first, which makes
		// the result symmetric.
		if (value1.ordinal() > value2.ordinal()) {
			lower = value2;
			higher = value1;
		}
		return this.leastUpperBound.getValue(lower, higher);
	}

	@Override
	public EnumT getBottom() {
		return bottom;
	}

	@Override
	public Class<EnumT> getValueType() {
		return enumClass;
	}
}
