// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// the type of a version-controlled item.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/**
 * Type of an item; ANY selects both in queries.
 */
public enum ItemType {
	ANY,
	FOLDER,
	FILE
}
