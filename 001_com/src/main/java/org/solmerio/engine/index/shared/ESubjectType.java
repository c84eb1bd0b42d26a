package org.solmerio.engine.index.shared;

/** The type of a subject that roles are assigned to. */
public enum ESubjectType {

	/** The user subject type. */
	USER,

	/** The group subject type. */
	GROUP;
}
