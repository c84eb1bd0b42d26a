// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// the items matching one item spec.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/**
 * The items matching one item spec, sorted by server path.
 */
public class ItemSet {

	private final Item[] items;

	public ItemSet(Item[] items) {
		this.items = items;
	}

	public Item[] getItems() {
		return items;
	}
}
