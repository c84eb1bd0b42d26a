package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user of the server: name, e-mail address, the authenticator that checks the user's
 * credentials, the groups the user belongs to and aliases (e.g. names used in version control).
 */
public class User implements Serializable {

	/**
	 * Changing this value makes users serialized under the old value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The unique user name. */
	@JsonProperty("username")
	private final String username;

	/** The first name. */
	@JsonProperty("firstName")
	private final String firstName;

	/** The last name. */
	@JsonProperty("lastName")
	private final String lastName;

	/** The e-mail address (may be empty). */
	@JsonProperty("emailAddress")
	private final String emailAddress;

	/** The name of the authenticator that checks the user's credentials. */
	@JsonProperty("authenticator")
	private final String authenticator;

	/** The ids of the groups the user belongs to. */
	@JsonProperty("groupIds")
	private final Set<String> groupIds = new TreeSet<>();

	/** Other names of the user (e.g. in version control or issue trackers). */
	@JsonProperty("aliases")
	private final Set<String> aliases = new TreeSet<>();

	/** Constructor. */
	@JsonCreator
	public User(@JsonProperty("username") String username, @JsonProperty("firstName") String firstName,
			@JsonProperty("lastName") String lastName, @JsonProperty("emailAddress") String emailAddress,
			@JsonProperty("authenticator") String authenticator) {
		this.username = username;
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** @see #firstName */
	public String getFirstName() {
		return firstName;
	}

	/** @see #lastName */
	public String getLastName() {
		return lastName;
	}

	/** Returns first and last name, or the user name if both are empty. */
	public String getFullName() {
		// Null names count as empty, and trim drops the space left by a missing part: first "Ada"
		// with last null gives "Ada", not "Ada ".
		String fullName = (emptyIfNull(firstName) + " " + emptyIfNull(lastName)).trim();
		if (fullName.isEmpty()) {
			// Both names null, empty or blank; this is null if the user name is null.
			return username;
		}
		return fullName;
	}

	private static String emptyIfNull(String value) {
		if (value == null) {
			return "";
		}
		return value;
	}

	/** @see #emailAddress */
	public String getEmailAddress() {
		return emailAddress;
	}

	/** @see #authenticator */
	public String getAuthenticator() {
		return authenticator;
	}

	/** @see #groupIds */
	public Set<String> getGroupIds() {
		// Read-only view over the live set, sorted by id; it shows later additions, and changes go
		// only through addGroupIds.
		return Collections.unmodifiableSet(groupIds);
	}

	/** Adds the user to the given groups. Returns whether a group was added. */
	public boolean addGroupIds(Collection<String> additionalGroupIds) {
		// Duplicates are ignored, so this is false when every id was already present. TreeSet uses
		// natural ordering, so a null id throws a NullPointerException.
		return groupIds.addAll(additionalGroupIds);
	}

	/** @see #aliases */
	public Set<String> getAliases() {
		return Collections.unmodifiableSet(aliases);
	}

	/** Adds aliases. Returns whether an alias was added. */
	public boolean addAliases(Collection<String> additionalAliases) {
		return aliases.addAll(additionalAliases);
	}

	/**
	 * Returns a copy of this user with only the data others may see: names and e-mail address,
	 * but no authenticator, groups or aliases.
	 */
	public User createSanitizedCopy() {
		// The copy starts with its own empty group and alias sets and an empty authenticator, so
		// none of this user's groups, aliases or authenticator reach it.
		return new User(username, firstName, lastName, emailAddress, "");
	}

	@Override
	public String toString() {
		// Only the user name, so logging a user shows no other fields.
		return username;
	}
}
