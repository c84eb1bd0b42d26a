package com.melnevo.index.external;

import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.io.Serializable;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Information for a single commit on an external analysis branch. (May be
 * committed from an import session or created by cherry-picking).
 * 
 */
public class ExternalAnalysisCommitInfo extends CommitAssociatedObjectBase implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = 1;

	/** The name of the user who created the commit. */
	private final String username;

	/** The commit message. */
	private final String message;

	/** The partition to which data from this commit belongs. */
	private final String partition;

	/** The delta between the previous HEAD commit. */
	private final KeyDelta fileDelta;

	/** Constructor. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, String username, String message, String partition,
			KeyDelta fileDelta) {
		// All fields are stored as given, with no null checks.
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.fileDelta = fileDelta;
	}

	/**
	 * Constructor used for cherry picking
	 */
	public ExternalAnalysisCommitInfo(ExternalAnalysisCommitInfo other, KeyDelta fileDelta) {
		// A cherry-picked commit keeps the original commit, author, message and partition; only
		// the file delta is replaced.
		this(other.getCommit(), other.username, other.message, other.partition, fileDelta);
	}

	/** Constructor used for import sessions. */
	public ExternalAnalysisCommitInfo(CommitDescriptor commit, ExternalAnalysisSessionInfo session, KeyDelta fileDelta) {
		// The author, message and partition are taken from the import session.
		this(commit, session.getUsername(), session.getMessage(), session.getPartition(), fileDelta);
	}

	/** Returns the authors username. */
	public String getUsername() {
		return username;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the partition. */
	public String getPartition() {
		return partition;
	}

	/**
	 * Returns the delta from the HEAD of the parent branch.
	 */
	public KeyDelta getFileDelta() {
		return fileDelta;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "ExternalAnalysisCommitInfo [username=" + username + ", message=" + message + ", partition=" + partition
				+ ", fileDelta=" + fileDelta + "]";
	}

}
