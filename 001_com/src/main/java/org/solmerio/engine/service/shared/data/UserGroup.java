package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A named group of users. */
public class UserGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The unique name of the group. */
	@JsonProperty("name")
	private final String name;

	/** The names of the group's members. */
	@JsonProperty("userNames")
	private final Set<String> userNames = new TreeSet<>();

	/** Constructor. */
	@JsonCreator
	public UserGroup(@JsonProperty("name") String name) {
		this.name = name;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #userNames */
	public Set<String> getUserNames() {
		// Read-only view, sorted by name, that reflects later additions.
		return Collections.unmodifiableSet(userNames);
	}

	/** Adds members. Returns whether a member was added. */
	public boolean addUserNames(Collection<String> additionalUserNames) {
		// Duplicates are ignored; the result is false if all names were already members. A null
		// name throws, as the TreeSet uses natural ordering.
		return userNames.addAll(additionalUserNames);
	}

	@Override
	public String toString() {
		return name;
	}
}
