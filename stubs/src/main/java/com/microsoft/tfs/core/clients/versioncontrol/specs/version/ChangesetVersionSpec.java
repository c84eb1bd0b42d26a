// Replaces part of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry serves:
// the repository as of one changeset.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

/**
 * The repository as of a changeset, written "C&lt;number&gt;".
 */
public class ChangesetVersionSpec extends VersionSpec {

	private final int changeset;

	public ChangesetVersionSpec(int changeset) {
		this.changeset = changeset;
	}

	public int getChangeset() {
		return changeset;
	}

	@Override
	public String toString() {
		return "C" + changeset;
	}
}
