package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/**
 * Collects changes performed by a single user at around the same time.
 *
 * @see AbapGitImporter
 */
public class CommitCluster implements Comparable<CommitCluster> {

	/** List of elements affected. */
	private final List<UniqueAbapElementName> elements = new ArrayList<>();

	/** The commit info shared by all elements in this cluster. */
	private final CommitInfo commitInfo;

	/**
	 * The latest time at which an object in this cluster (typically: a member of a transport request) was modified.
	 */
	private Instant commitTime;

	/** Constructor. */
	public CommitCluster(CommitInfo commitInfo) {
		this.commitInfo = commitInfo;
	}

	/**
	 * Add an element to the cluster and update the last modification time.
	 */
	void addElement(UniqueAbapElementName element, Instant updateTime) {
		// The cluster time is the latest update time of its elements; updateTime must not be null.
		if (this.commitTime == null || updateTime.isAfter(this.commitTime)) {
			this.commitTime = updateTime;
		}
		elements.add(element);
	}

	/**
	 * Fetch the commit time.
	 */
	public Instant getCommitTime() {
		return commitTime;
	}

	/**
	 * Fetch commit meta information.
	 */
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}

	/**
	 * Get all objects in this cluster.
	 */
	List<UniqueAbapElementName> getElements() {
		return elements;
	}

	@Override
	public int compareTo(CommitCluster other) {
		// compareTo requires commitTime to be set, i.e. at least one element has been added.
		int result = this.commitTime.compareTo(other.commitTime);
		if (result != 0) {
			return result;
		}
		// Equal times are tie-broken by identity hash so distinct clusters rarely compare as 0,
		// which keeps sorted sets from dropping them; such collisions are still possible.
		return Long.compare(System.identityHashCode(this), System.identityHashCode(other));
	}

	@Override
	public String toString() {
		return commitInfo + "@" + commitTime + ": " + elements;
	}
}
