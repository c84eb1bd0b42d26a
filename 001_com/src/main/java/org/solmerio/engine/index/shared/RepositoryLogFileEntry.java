package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** Records that a commit touched a file (changed, added or deleted it). */
public class RepositoryLogFileEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** Whether the file was deleted by the commit. */
	private final boolean deleted;

	/** Constructor. */
	public RepositoryLogFileEntry(CommitDescriptor commit, String uniformPath, boolean deleted) {
		this.commit = commit;
		this.uniformPath = uniformPath;
		this.deleted = deleted;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns whether the file was deleted by the commit. */
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public String toString() {
		return commit + " " + uniformPath + (deleted ? " (deleted)" : "");
	}
}
