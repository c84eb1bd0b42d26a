package org.solmerio.engine.index.repository;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** The first and the last of the commits that reference an object (e.g. an issue). */
public class FirstLastCommit implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The first (oldest) commit. */
	public final CommitDescriptor firstCommit;

	/** The last (newest) commit. */
	public final CommitDescriptor lastCommit;

	/** Constructor. */
	public FirstLastCommit(CommitDescriptor firstCommit, CommitDescriptor lastCommit) {
		this.firstCommit = firstCommit;
		this.lastCommit = lastCommit;
	}

	@Override
	public String toString() {
		// The constructor checks nothing, so a null commit prints as "null" here.
		return firstCommit + " - " + lastCommit;
	}
}
