package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Identifies a merge request (pull request) by the name of its repository and its numeric ID within that
 * repository. The string form is the repository name and the ID separated by a colon.
 */
public class MergeRequestIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separator between repository name and ID in the string form. */
	private static final char SEPARATOR = ':';

	/** The name of the repository. */
	@JsonProperty("repositoryName")
	public final String repositoryName;

	/** The ID of the merge request within the repository. */
	@JsonProperty("id")
	public final long id;

	/** Constructor. */
	@JsonCreator
	public MergeRequestIdentifier(@JsonProperty("repositoryName") String repositoryName,
			@JsonProperty("id") long id) {
		this.repositoryName = repositoryName;
		this.id = id;
	}

	/** Parses the string form (see {@link #toString()}); the ID follows the last colon. */
	public static MergeRequestIdentifier fromString(String identifier) {
		// The last colon is used so that repository names may contain colons: "a:b:42" gives
		// repository "a:b" and ID 42.
		int index = identifier.lastIndexOf(SEPARATOR);
		if (index < 0) {
			throw new IllegalArgumentException("Not a merge request identifier: " + identifier);
		}
		try {
			// An empty repository name is accepted (":5"). An empty or non-numeric ID ("repo:" or
			// "repo:x") becomes an IllegalArgumentException through the catch below.
			return new MergeRequestIdentifier(identifier.substring(0, index),
					Long.parseLong(identifier.substring(index + 1)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a merge request identifier: " + identifier, e);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof MergeRequestIdentifier)) {
			return false;
		}
		MergeRequestIdentifier identifier = (MergeRequestIdentifier) other;
		return id == identifier.id && Objects.equals(repositoryName, identifier.repositoryName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(repositoryName, id);
	}

	/** Returns repository name and ID separated by a colon. */
	@Override
	public String toString() {
		// The ID contains no colon, so fromString(toString()) gives back an equal identifier,
		// negative IDs included.
		return repositoryName + SEPARATOR + id;
	}
}
