/*
 * Immutable pairing of a version name with a commit, serializable through Java serialization and
 * through Jackson as JSON under the fixed property names "name" and "commit".
 */
package com.melnevo.index.testgap.dotnet;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class DotNetVersionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty("name")
	private final String name;
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	public DotNetVersionInfo(String name, CommitDescriptor commit) {
		this.name = name;
		this.commit = commit;
	}

	public String getName() {
		return name;
	}

	public CommitDescriptor getCommit() {
		return commit;
	}

	@Override
	public String toString() {
		// Needs a non-null commit, because its service-call format is joined to the name with "@".
		return name + "@" + commit.toServiceCallFormat();
	}
}
