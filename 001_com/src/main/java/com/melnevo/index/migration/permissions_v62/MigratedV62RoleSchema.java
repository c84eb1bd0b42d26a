package com.melnevo.index.migration.permissions_v62;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A role schema contains all (global/project) roles of the roles relating
 * entities.
 */
public class MigratedV62RoleSchema implements Serializable {

	/** SVUID. */
	private static final long serialVersionUID = 1L;

	/** The project roles. */
	private Map<String, MigratedV62ProjectRole> projectRolesByName = new HashMap<>();

	/** The global roles. */
	private Map<String, MigratedV62GlobalRole> globalRolesByName = new HashMap<>();
}
