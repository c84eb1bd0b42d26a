// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// the download address of one file version, as the server gives it with an item.
package com.microsoft.tfs.core.clients.versioncontrol.specs;

/**
 * The download address of a file version.
 */
public class DownloadSpec {

	private final String downloadURL;

	public DownloadSpec(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getDownloadURL() {
		return downloadURL;
	}
}
