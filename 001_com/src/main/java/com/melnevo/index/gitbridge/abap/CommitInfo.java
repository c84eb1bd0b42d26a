package com.melnevo.index.gitbridge.abap;

import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/** Immutable class collecting metadata about a commit. */
public class CommitInfo {

	/** Name of user who committed the change. */
	private final String userName;

	/** ID of transport the change was part of, may be null. */
	private final String transportId;

	/** Description of the transport. */
	private final String transportDescription;

	/** Initialize commit info with a transport number, description and user. */
	public CommitInfo(String userName, String transportId, String transportDescription)
			throws IllegalArgumentException {
		super();
		this.userName = userName;
		this.transportId = transportId;
		this.transportDescription = transportDescription;
	}

	/** Initialize commit info with only the user name. */
	public CommitInfo(String userName) throws IllegalArgumentException {
		super();
		this.userName = userName;
		this.transportId = null;
		this.transportDescription = null;
	}

	/**
	 * Returns the user name of the developer who committed.
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Return whether this commit refers to a transport.
	 */
	public boolean hasTransport() {
		// Only a null transport ID means no transport; an empty string still counts as a
		// transport.
		return transportId != null;
	}

	/**
	 * Find a commit message (will never return null).
	 */
	public String getCommitMessage() {
		if (!hasTransport()) {
			// Without a transport, the change can be an addition or modification.
			return "Additions/modifications";
		}
		if (StringUtils.isEmpty(transportDescription)) {
			// Without a description the message is the bare transport ID.
			return transportId;
		}

		return transportId + ": " + transportDescription;
	}

	@Override
	public String toString() {
		// Prints "null[user]" when there is no transport.
		return "" + transportId + "[" + userName + "]";
	}

	/** @see Object#hashCode() */
	@Override
	public int hashCode() {
		return Objects.hash(transportId, userName, transportDescription);
	}

	/** @see Object#equals(Object) */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		CommitInfo other = (CommitInfo) obj;
		return Objects.equals(userName, other.userName) && Objects.equals(transportId, other.transportId)
				&& Objects.equals(transportDescription, other.transportDescription);
	}

}
