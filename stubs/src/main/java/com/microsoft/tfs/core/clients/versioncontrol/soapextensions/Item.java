// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// a file or folder as the TFVC stand-in server reports it.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/**
 * A version-controlled file or folder at a queried version.
 */
public class Item {

	private final String serverItem;
	private final boolean branch;
	private final String downloadURL;

	/**
	 * @param downloadURL
	 *            address of the file content relative to the server, or null when not asked for
	 */
	public Item(String serverItem, boolean branch, String downloadURL) {
		this.serverItem = serverItem;
		this.branch = branch;
		this.downloadURL = downloadURL;
	}

	/**
	 * @return the server path, e.g. "$/Project/main/a.txt"
	 */
	public String getServerItem() {
		return serverItem;
	}

	/**
	 * @return true for a branch folder, when branch info was asked for
	 */
	public boolean isBranch() {
		return branch;
	}

	public String getDownloadURL() {
		return downloadURL;
	}
}
