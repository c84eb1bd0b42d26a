package org.solmerio.engine.index.repository;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/**
 * The change of one file by a commit: path, revision and commit, kind of change, and for added copies or moves the
 * path and commit of the origin.
 */
public class RepositoryChangeEntry implements Serializable {

	/**
	 * Entries are stored serialized by RepositoryChangeIndex; changing this id or the fields
	 * affects reading entries already stored.
	 */
	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The revision of the commit. */
	private final String revision;

	/** The kind of change. */
	private final ERepositoryChangeType changeType;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The path the file was copied or moved from (may be null). */
	private final String originPath;

	/** The commit of the origin (may be null). */
	private final CommitDescriptor originCommit;

	/** Constructor. */
	public RepositoryChangeEntry(String uniformPath, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit) {
		// A change without a copy or move origin: both origin fields stay null.
		this(uniformPath, revision, changeType, commit, null, null);
	}

	/** Constructor. */
	public RepositoryChangeEntry(String uniformPath, String revision, ERepositoryChangeType changeType,
			CommitDescriptor commit, String originPath, CommitDescriptor originCommit) {
		this.uniformPath = uniformPath;
		this.revision = revision;
		this.changeType = changeType;
		this.commit = commit;
		this.originPath = originPath;
		// No argument is checked. The origin fields are also null when RepositoryChangeSet dropped
		// an origin older than the analysis start.
		this.originCommit = originCommit;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the kind of change. */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the origin path (may be null). */
	public String getOriginPath() {
		return originPath;
	}

	/** Returns the commit of the origin (may be null). */
	public CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	@Override
	public String toString() {
		return changeType + " " + uniformPath + " in " + revision;
	}
}
