/*
 * Represents plain variables, either locals or return values, as graph references that are
 * versioned by SSA index. The constructor asserts that the type is one of these two. toString and
 * cloning both keep that type. Equality and hashing are inherited, so they use name, SSA index and
 * containing method, and the type does not take part.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.EnumSet;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A {@link TaintGraphReferenceBase} representing a simple variable. These are
 * either {@link TaintGraphReferenceBase.EReferenceType#LOCAL}: a local variable, or
 * {@link TaintGraphReferenceBase.EReferenceType#RETURN_VALUE}: The goal value of a return statement
 */
public class VariableTaintGraphReference extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;
	/**
	 * These are the only types the constructor accepts.
	 */
	private static final EnumSet<EReferenceType> ALLOWED_SIMPLE_TYPES = EnumSet.of(EReferenceType.LOCAL, EReferenceType.RETURN_VALUE);

	/** Type of the reference */
	private final EReferenceType type;

	public VariableTaintGraphReference(String referenceName, String ssaIndex, EReferenceType type, ElementLocation location, String referenceContainerMethodId) {
		super(referenceName, ssaIndex, location, referenceContainerMethodId);
		CCSMAssert.isTrue(ALLOWED_SIMPLE_TYPES.contains(type),
				"Can't construct a TaintGraphReferenceSimple of type " + type);
		CCSMAssert.isNotNull(referenceName);
		this.type = type;
	}

	@Override
	public EReferenceType getType() {
		return type;
	}

	@Override
	public String toString() {
		// For a local named x at SSA index 2 this yields "L_x^2"; the constructor check limits the
		// type to the two prefixed cases.
		switch (getType()) {
		case LOCAL:
			return "L_" + getReferenceName() + "^" + getSsaIndex();
		case RETURN_VALUE:
			return "R_" + getReferenceName() + "^" + getSsaIndex();
		default:
			CCSMAssert.fail("Type " + getType() + " not allowed in TaintGraphReferenceSimple.");
			return "";
		}
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssaIndex, ElementLocation location) {
		// The clone keeps the name, type and containing method, so it passes the same type check;
		// only the SSA index and location change.
		return new VariableTaintGraphReference(getReferenceName(), ssaIndex, getType(), location, referenceContainerMethodId);
	}

	@Override
	public String toFindingDescription() {
		return "Variable '" + this.getReferenceName() + "' may be tainted.";
	}
}
