package com.melnevo.index.migration.permissions_v45;

import org.solmerio.engine.index.shared.ESubjectType;

/**
 * Interface for objects that can be subjects, i.e. that may have roles assigned.
 * 
 * @see MigratedV45SubjectRoleAssignments
 */
public interface MigratedV45ISubject {

	/** Returns the subjectId associated with this subject. */
	public String getSubjectId();

	/** Returns the subject type. */
	public ESubjectType getSubjectType();
}
