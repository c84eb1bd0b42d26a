package com.melnevo.index.migration.permissions_v69;

import java.util.Set;

/**
 * A global role, which consists of a number of global permissions. Can also be
 * used to assign global permissions such that none of the "real" global roles
 * need to be used.
 */
public class MigrateVersion69GlobalRole extends MigrateVersion69RoleBase<MigrateVersion69EGlobalPermission> {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * 
     * @param readableName
     *            the readableName
     * @param description
     *            the description
     * @param permissions
     *            the permissions
     */
    public MigrateVersion69GlobalRole(String readableName, String description,
            Set<MigrateVersion69EGlobalPermission> permissions) {
        // Goes through the three-argument base constructor, so these roles are always mutable.
        super(readableName, description, permissions);
    }
}
