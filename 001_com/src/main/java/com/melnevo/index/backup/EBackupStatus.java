/*
 * The three states of a backup run: running, succeeded or failed.
 */
package com.melnevo.index.backup;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum EBackupStatus {
    IN_PROGRESS, SUCCESS, FAILURE
}
