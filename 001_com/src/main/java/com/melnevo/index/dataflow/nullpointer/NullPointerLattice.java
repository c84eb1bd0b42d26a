package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.EnumLatticeBase;

import org.solmerio.lib.commons.collections.TwoDimHashMap;

/**
 * Simple definite null pointer value analysis. It strives to differentiate all values into three categories. Unknown
 * for values that are equal to unknown variables or expressions, and any variable or expression can be assumed to be
 * potentially null (meaning Unknown is equal to MaybeNull). Then, it differentiates between variables and expressions
 * that definitely contain null or a non-null value(null and non-null category) or contain a value that cannot be proven
 * either to be null or non-null, i.e., a value that *may* be null(MaybeNull).
 */
public class NullPointerLattice extends EnumLatticeBase<NullPointerLattice.ENullness> {

	/** The single static instance of this singleton lattice */
	public static final NullPointerLattice INSTANCE = new NullPointerLattice();

	/**
	 * Private so INSTANCE stays the only lattice.
	 */
	private NullPointerLattice() {
		super(ENullness.class);
	}

	@Override
	protected void addNonTrivialCombinations(TwoDimHashMap<ENullness, ENullness, ENullness> leastUpperBound) {
		// The only explicit join: NON_NULL with MAYBE_NULL gives MAYBE_NULL. All other pairs, such
		// as NULL with NON_NULL, are left to EnumLatticeBase.
		leastUpperBound.putValue(ENullness.NON_NULL, ENullness.MAYBE_NULL, ENullness.MAYBE_NULL);
	}

	/**
	 * Values of the simple null pointer value analysis.
	 */
	public static enum ENullness {
		/** A variable or expression contains an unknown value */
		UNKNOWN,
		/** A variable or expression contains a value that is definitely not null. Equal to any non-null value. */
		NON_NULL,
		/** A variable or expression contains a definitely non-null or unknown(maybe null) value. */
		MAYBE_NULL,
		/** A variable or expression contains a null value */
		NULL,
	}

}
