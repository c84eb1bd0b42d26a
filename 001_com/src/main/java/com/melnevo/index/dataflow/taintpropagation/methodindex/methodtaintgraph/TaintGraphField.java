package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Objects;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A {@link TaintGraphReferenceBase} that represents a field access. Fields are
 * named by the uniform path of their container and the field name, joined by
 * {@link #DELIMITER}.
 */
public class TaintGraphField extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Separates the container path from the field name, so getSimpleFieldName returns whatever
	 * follows this delimiter.
	 */
	private static final String DELIMITER = "##";

	public TaintGraphField(String uniformPathToContainer, String fieldName, TextRegionLocation location,
			String ssaIndex, String referenceContainerMethodId) {
		// Worked example: container "src/A.java" and field "x" produce the reference name
		// "src/A.java##x".
		super(uniformPathToContainer + DELIMITER + fieldName, ssaIndex, location, referenceContainerMethodId);
		CCSMAssert.isNotNull(getReferenceName());
	}

	/**
	 * Creates a field from an already composed reference name.
	 */
	private TaintGraphField(String referenceName, String ssaIndex, ElementLocation location,
			String referenceContainerMethodId) {
		super(referenceName, ssaIndex, location, referenceContainerMethodId);
	}

	@Override
	public EReferenceType getType() {
		return EReferenceType.FIELD;
	}

	@Override
	public String toString() {
		return "F_" + getReferenceName() + "^" + getSsaIndex();
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssaIndex, ElementLocation location) {
		// Passes the already composed name through the private constructor, because the public one
		// would prepend the container path a second time.
		return new TaintGraphField(getReferenceName(), ssaIndex, location, referenceContainerMethodId);
	}

	/** Returns just the name of the field, without containing class */
	public String getSimpleFieldName() {
		return StringUtils.getLastPart(this.getReferenceName(), DELIMITER);
	}

	@Override
	public String toFindingDescription() {
		return "Field `" + this.getSimpleFieldName() + "` may contain tainted data";
	}

	/**
	 * Takes the location into account for equality.
	 */
	@Override
	public boolean equals(Object obj) {
		// The superclass check guarantees obj has the same runtime class, which is what makes the
		// cast below valid.
		if (super.equals(obj)) {
			if (getLocation() == null) {
				return ((TaintGraphField) obj).getLocation() == null;
			}
			// Locations are compared by their string form, so two distinct location objects that
			// render the same text count as equal.
			return ((TaintGraphField) obj).getLocation().toString().equals(getLocation().toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The cache must mix in the location the same way equals does, otherwise fields that
		// differ only in location would hash alike while being unequal.
		if (hashCodeCache == null) {
			if(getLocation() == null) {
				hashCodeCache = super.hashCode();
			}else {
				hashCodeCache = Objects.hash(super.hashCode(), getLocation().toString());
			}
		}
		return hashCodeCache;
	}
}
