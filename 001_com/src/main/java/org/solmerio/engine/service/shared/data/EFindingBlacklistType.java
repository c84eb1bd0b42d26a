package org.solmerio.engine.service.shared.data;

/** The ways a finding can be blacklisted (excluded from the findings of a project). */
public enum EFindingBlacklistType {

	/** The finding is a real problem that is tolerated. */
	TOLERATION("Tolerated"),

	/** The finding is not a real problem. */
	FALSE_POSITIVE("False Positive");

	/** The name shown to users. */
	private final String readableName;

	private EFindingBlacklistType(String readableName) {
		this.readableName = readableName;
	}

	/** @see #readableName */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the finding property that holds the time the finding was blacklisted this way. */
	public String getBlacklistDateFindingProperty() {
		// For TOLERATION this is "Tolerated date". The key comes from readableName, so renaming a
		// constant's label changes the property key.
		return readableName + " date";
	}

	/** Returns the finding property that holds the rationale for blacklisting the finding this way. */
	public String getBlacklistRationaleFindingProperty() {
		// For FALSE_POSITIVE this is "False Positive rationale".
		return readableName + " rationale";
	}
}
