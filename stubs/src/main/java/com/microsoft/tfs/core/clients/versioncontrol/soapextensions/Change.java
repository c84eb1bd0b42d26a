// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// one change of a changeset.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/**
 * One change of a changeset: the item it touched, as of that changeset.
 */
public class Change {

	private final Item item;

	public Change(Item item) {
		this.item = item;
	}

	public Item getItem() {
		return item;
	}
}
