package com.melnevo.index.dashboard;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Specifies the access rights for a dashboard access entry. */
@ExportToTypeScript
public enum EDashboardAccessRight {

	/**
	 * Allows read access to the dashboard, including all options in the web
	 * interface that do not modify the dashboard.
	 */
	READ,

	/**
	 * Allows read/write access to the dashboard, i.e. all options available in
	 * the web interface.
	 */
	READ_WRITE;

	/**
	 * Returns whether this access right includes the requested access right.
	 * {@link #READ_WRITE} includes every access right.
	 */
	public boolean includes(EDashboardAccessRight previouslyRequestedAccessRight) {
        // Only two rights exist, so READ includes exactly READ while READ_WRITE includes both.
        return switch (this) {
            case READ_WRITE -> true;
            default -> this == previouslyRequestedAccessRight;
        };

    }
}
