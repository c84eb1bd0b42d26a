package org.solmerio.engine.commons.architecture;

/** The result of assessing a dependency policy against the actual dependencies. */
public enum EAssessmentType {

	/** The actual dependencies conform to the policy. */
	VALID,

	/** Some actual dependency violates the policy. */
	INVALID
}
