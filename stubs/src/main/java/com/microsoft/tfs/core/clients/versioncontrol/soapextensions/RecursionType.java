// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// how far below a path a query reaches.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/**
 * Depth of a query below its path.
 */
public enum RecursionType {
	/** the path only. */
	NONE,
	/** the path and its direct children. */
	ONE_LEVEL,
	/** the path and everything below it. */
	FULL
}
