package com.melnevo.index.migration.permissions_v62;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;

/** Changes the roles of a stored V62 role schema. */
class UnmigratedV62RoleSchemaTest {

	/** Renaming a role to the fixed project administrator name fails and keeps the role. */
	@Test
	void renameToReservedNameKeepsRole() throws Exception {
		UnmigratedV62RoleSchema schema = new UnmigratedV62RoleSchema();
		schema.setProjectRole(null, UnmigratedV62DefaultProjectRoles.DEVELOPER);
		UnmigratedV62ProjectRole renamed = new UnmigratedV62ProjectRole(
				UnmigratedV62DefaultProjectRoles.PROJECT_ADMIN_ROLE_NAME, "Renamed developer",
				UnmigratedV62DefaultProjectRoles.DEVELOPER.getPermissions());

		assertThrows(StorageException.class, () -> schema.setProjectRole("Developer", renamed));
		assertTrue(schema.getProjectRoles().contains(UnmigratedV62DefaultProjectRoles.DEVELOPER));
	}
}
