package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base-class for references inside a {@link TaintGraph}. These references can
 * represent all kind of data: literals, IDs, etc. Each reference is uniquely
 * characterized by its identifier (the name of the variable, field name,...),
 * its <tt>ssaIndex</tt>, i.e. the number of assignments to the variable
 * with the given identifier, and the method containing it.
 */
public abstract class TaintGraphReferenceBase implements Serializable, Comparable<TaintGraphReferenceBase> {

	private static final long serialVersionUID = 1L;

	/** Index of the variable according to static single assignment. */
	private final String ssaIndex;

	/** The name of this reference. */
	private final String referenceName;

	/**
	 * MethodId of the method that contains the corresponding reference.
	 */
	protected final String referenceContainerMethodId;

	/** Location of the usage of this reference inside the method */
	private ElementLocation location;

	/** Specifies which type this representation has. */
	public enum EReferenceType {
		/**
		 * Subclasses report their kind through getType; only LOCAL and RETURN_VALUE may be passed
		 * into VariableTaintGraphReference.
		 */
		FIELD, LOCAL, PARAMETER, RETURN_VALUE, SOURCE, SINK, METHOD_CALL_INPUT, METHOD_CALL_RETURN
	}

	/** Lazily computed hash code. */
	protected transient Integer hashCodeCache = null;

	protected TaintGraphReferenceBase(String referenceName, String ssaIndex, ElementLocation location,
			String referenceContainerMethodId) {
		this.ssaIndex = ssaIndex;
		this.referenceName = referenceName;
		// The name is the primary identity field used by equals, hashCode and compareTo, so it
		// must never be null.
		CCSMAssert.isNotNull(referenceName);
		this.location = location;
		this.referenceContainerMethodId = referenceContainerMethodId;
	}

	public String getSsaIndex() {
		return ssaIndex;
	}

	/**
	 * Returns a textual representation of this parameter appropriate for findings.
	 */
	public abstract String toFindingDescription();

	/** Gets the identifier of this parameter. */
	public String getReferenceName() {
		return referenceName;
	}

	public ElementLocation getLocation() {
		return location;
	}

	/**
	 * Takes identifier, index and containing method into account for equality
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact class is required, not instanceof, so a field and a local with the same name,
		// SSA index and method never compare equal; subclasses depend on this before they cast.
		if (obj.getClass().equals(this.getClass())) {
			// This also requires ssaIndex and referenceContainerMethodId to be non-null, or a
			// NullPointerException is thrown here.
			return ((TaintGraphReferenceBase) obj).getReferenceName().equals(getReferenceName()) // name and index
					&& ((TaintGraphReferenceBase) obj).getSsaIndex().equals(getSsaIndex())
					&& ((TaintGraphReferenceBase) obj).referenceContainerMethodId.equals(referenceContainerMethodId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (hashCodeCache == null) {
			// The cache is never reset; this is correct only while every field that hashCode reads
			// stays fixed after construction. It is transient and is recomputed after
			// deserialisation.
			hashCodeCache = Objects.hash(getSsaIndex(), getReferenceName(), referenceContainerMethodId);
		}
		return hashCodeCache;
	}

	/** Returns a copy of this reference with a different ssa index and the given location. */
	public abstract TaintGraphReferenceBase cloneWithNewSSA(String ssaIndex, ElementLocation location);

	public abstract EReferenceType getType();

	@Override
	public int compareTo(TaintGraphReferenceBase other) {
		// Comparing hash codes first avoids the more expensive comparisons in most cases.
		if (hashCode() != other.hashCode()) {
			if (hashCode() > other.hashCode())
				return 1;
			else
				return -1;
		}
		if (this.equals(other)) {
			return 0;
		}
		int compareResult = getReferenceName().compareTo(other.getReferenceName());
		if (compareResult != 0) {
			return compareResult;
		}
		compareResult = getSsaIndex().compareTo(other.getSsaIndex());
		if (compareResult != 0) {
			return compareResult;
		}

		compareResult = referenceContainerMethodId.compareTo(other.referenceContainerMethodId);
		if (compareResult != 0) {
			return compareResult;
		}
		// This point is reached when the hashes match, the objects are not equal, and name, index
		// and method all match; that happens for different subclasses or for subclass-only fields
		// such as location or modifiers.
		CCSMAssert.fail("Mismatch between compareTo and equals method in TaintGraphReferenceBase.");
		return 0;
	}

}
