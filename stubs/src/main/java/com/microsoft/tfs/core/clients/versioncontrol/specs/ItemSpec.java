// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// a server path with the depth of a query below it.
package com.microsoft.tfs.core.clients.versioncontrol.specs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;

/**
 * A server path and the recursion of a query below it.
 */
public class ItemSpec {

	private final String item;
	private final RecursionType recursionType;

	public ItemSpec(String item, RecursionType recursionType) {
		this.item = item;
		this.recursionType = recursionType;
	}

	public String getItem() {
		return item;
	}

	public RecursionType getRecursionType() {
		return recursionType;
	}
}
