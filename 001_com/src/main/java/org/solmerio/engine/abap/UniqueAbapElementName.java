package org.solmerio.engine.abap;

import java.util.Objects;

/** Identifies an ABAP repository object by its name and type. */
public class UniqueAbapElementName {

	/** The object name. */
	private final String objectName;

	/** The object type. */
	private final EAbapObjectType objectType;

	/** Constructor. */
	public UniqueAbapElementName(String objectName, EAbapObjectType objectType) {
		this.objectName = objectName;
		this.objectType = objectType;
	}

	/** @see #objectName */
	public String getObjectName() {
		return objectName;
	}

	/** @see #objectType */
	public EAbapObjectType getObjectType() {
		return objectType;
	}

	@Override
	public boolean equals(Object other) {
		// instanceof also rejects null.
		if (!(other instanceof UniqueAbapElementName)) {
			return false;
		}
		UniqueAbapElementName otherName = (UniqueAbapElementName) other;
		// Names compare case-sensitively, and a null name equals only another null name.
		return Objects.equals(objectName, otherName.objectName) && objectType == otherName.objectType;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal names hash alike in sets and maps.
		return Objects.hash(objectName, objectType);
	}

	@Override
	public String toString() {
		return objectType + " " + objectName;
	}
}
