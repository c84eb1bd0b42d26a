// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// options of an item query.
package com.microsoft.tfs.core.clients.versioncontrol;

/**
 * Options of an item query.
 */
public enum GetItemsOptions {
	NONE,
	/** fills {@link com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item#isBranch()}. */
	INCLUDE_BRANCH_INFO
}
