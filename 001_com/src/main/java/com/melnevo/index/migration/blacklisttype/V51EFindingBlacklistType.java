package com.melnevo.index.migration.blacklisttype;

/**
 * Type of a finding blacklist info.
 */
public enum V51EFindingBlacklistType {

    /** Explicitly marked as false positive. */
    FALSE_POSITIVE,
    /** Accepted but not marked as false positive. */
    TOLERATION;

}
