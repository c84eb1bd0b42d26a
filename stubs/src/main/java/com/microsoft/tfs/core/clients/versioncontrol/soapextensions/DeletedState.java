// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// which items a query returns by deletion state.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/**
 * Selects items by deletion state.
 */
public enum DeletedState {
	/** items that exist at the queried version. */
	NON_DELETED,
	/** items deleted at or before the queried version. */
	DELETED,
	/** both. */
	ANY
}
