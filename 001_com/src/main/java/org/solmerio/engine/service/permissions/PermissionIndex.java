package org.solmerio.engine.service.permissions;

import java.io.Serializable;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;

/**
 * Index of the role assignments of users and groups and of the (changed) global and project
 * roles. Roles that were never changed are the default roles.
 */
@Index(name = PermissionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class PermissionIndex extends SerializationBasedValueIndexBase<Serializable> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "permissions";

	/** Constructor. */
	public PermissionIndex(IStore store) {
		super(store);
	}

	/** Returns the role assignments of the user or group (empty if none are stored). */
	public SubjectRoleAssignments getRoleAssignments(ESubjectType subjectType, String subjectId)
			throws StorageException {
		// A missing key and a value of another type both yield an empty, non-null assignment
		// object, so callers can add roles and store it back directly.
		Serializable value = getValue(PermissionIndexKeyUtils.createRoleAssignmentKey(subjectType, subjectId));
		if (value instanceof SubjectRoleAssignments) {
			return (SubjectRoleAssignments) value;
		}
		return new SubjectRoleAssignments(subjectType, subjectId);
	}

	/** Stores the role assignments of their subject. */
	public void setRoleAssignments(SubjectRoleAssignments assignments) throws StorageException {
		// The key comes from the assignments' own subject, so storing overwrites that user's or
		// group's previous entry as a whole.
		setValue(PermissionIndexKeyUtils.createRoleAssignmentKey(assignments.getSubjectType(),
				assignments.getSubjectId()), assignments);
	}

	/** Assigns the roles of the changes on the object of the scope. */
	public void changeBasicRoleAssignments(EBasicPermissionScope scope, String instanceId, RoleChange... changes)
			throws StorageException {
		// Changes are read, extended and written one at a time; if a later one throws, the earlier
		// ones are already stored.
		for (RoleChange change : changes) {
			SubjectRoleAssignments assignments = getRoleAssignments(change.getSubjectType(), change.getSubjectId());
			assignments.addBasicRole(scope, instanceId, change.getRoleName());
			setRoleAssignments(assignments);
		}
	}

	/** Returns the global role with the given name, or {@code null} if there is none. */
	public GlobalRole getGlobalRole(String roleName) throws StorageException {
		Serializable value = getValue(PermissionIndexKeyUtils.createGlobalRoleKey(roleName));
		// A stored role overrides the default role of the same name, so an edited default takes
		// effect everywhere that name is assigned.
		if (value instanceof GlobalRole) {
			return (GlobalRole) value;
		}
		// Null results only when the name is neither stored nor one of DefaultGlobalRoles.
		return DefaultGlobalRoles.getRole(roleName);
	}

	/** Returns the project role with the given name, or {@code null} if there is none. */
	public ProjectRole getProjectRole(String roleName) throws StorageException {
		Serializable value = getValue(PermissionIndexKeyUtils.createProjectRoleKey(roleName));
		// A stored role takes precedence over the default role with the same name.
		if (value instanceof ProjectRole) {
			return (ProjectRole) value;
		}
		// Null results only when the name is neither stored nor one of DefaultProjectRoles.
		return DefaultProjectRoles.getRole(roleName);
	}
}
