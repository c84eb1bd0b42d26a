// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// the latest version of the repository.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/**
 * The latest version of the repository, written "T".
 */
public final class LatestVersionSpec extends VersionSpec {

	public static final LatestVersionSpec INSTANCE = new LatestVersionSpec();

	private LatestVersionSpec() {
	}

	@Override
	public String toString() {
		return "T";
	}
}
