package com.melnevo.index.merge_request;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The constants are exported so that client code uses the same status values.
 */
@ExportToTypeScript
public enum EMergeRequestStatus {
  /** The merge request is open. */
  OPEN,
  /** Any other status. */
  OTHER
}
