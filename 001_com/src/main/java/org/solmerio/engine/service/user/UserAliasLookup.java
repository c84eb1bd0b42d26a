package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Resolves names that may be user names or aliases of users (e.g. the author names of commits)
 * to users. Reads all users once when created.
 */
public class UserAliasLookup {

	/** Users by user name. */
	private final Map<String, User> usersByName = new HashMap<>();

	/** Users by alias. */
	private final Map<String, User> usersByAlias = new HashMap<>();

	/**
	 * The maps are filled only in createInstance.
	 */
	private UserAliasLookup() {
		// use createInstance
	}

	/** Creates a lookup over all users in the global storage system. */
	public static UserAliasLookup createInstance(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The maps are filled only here, so users stored or changed later are not seen; a new
		// lookup is needed to pick them up.
		UserAliasLookup lookup = new UserAliasLookup();
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
		for (Pair<String, User> entry : userIndex.getAllEntries()) {
			User user = entry.getSecond();
			// A later entry with the same user name replaces an earlier one.
			lookup.usersByName.put(user.getUsername(), user);
			for (String alias : user.getAliases()) {
				// When several users share an alias, the first one read keeps it, so the winner
				// depends on the order of getAllEntries.
				lookup.usersByAlias.putIfAbsent(alias, user);
			}
		}
		return lookup;
	}

	/**
	 * Returns the user whose name or alias is the given name (a user name takes precedence over
	 * an alias), or {@code null} if there is none.
	 */
	public User resolveAliasToUser(String nameOrAlias) {
		if (nameOrAlias == null) {
			return null;
		}
		// User names are checked first, so a name that is one user's name and another user's alias
		// resolves to the first.
		User user = usersByName.get(nameOrAlias);
		if (user == null) {
			user = usersByAlias.get(nameOrAlias);
		}
		return user;
	}

	/** Returns the name of the user with the given name or alias, or {@code null} if there is none. */
	public String resolveAlias(String nameOrAlias) {
		User user = resolveAliasToUser(nameOrAlias);
		if (user == null) {
			return null;
		}
		return user.getUsername();
	}

	/**
	 * Returns the name of the user with the given name or alias, or the given name itself if it
	 * belongs to no user.
	 */
	public String resolveUsername(String nameOrAlias) {
		String username = resolveAlias(nameOrAlias);
		if (username == null) {
			// Unresolved names pass through unchanged, including null.
			return nameOrAlias;
		}
		return username;
	}

	/**
	 * Returns a copy of the user with the given name or alias that holds only data others may
	 * see (see {@link User#createSanitizedCopy()}), or {@code null} if there is none.
	 */
	public User resolveUserAndSanitize(String nameOrAlias) {
		User user = resolveAliasToUser(nameOrAlias);
		if (user == null) {
			return null;
		}
		// Only the sanitized copy leaves the lookup, so callers never get the stored user with its
		// authenticator, groups and aliases.
		return user.createSanitizedCopy();
	}
}
