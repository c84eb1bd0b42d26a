package org.solmerio.engine.service.permissions.roles;

import java.util.Set;

/** A role: a named set of permissions. */
public interface IRole<T> {

	/** Returns the name of the role shown to users (also its id). */
	String getReadableName();

	/** Returns the description of the role (may be {@code null}). */
	String getDescription();

	/** Returns the permissions the role grants. */
	Set<T> getPermissions();

	/** Returns whether the role may be changed at runtime. */
	boolean isMutable();
}
