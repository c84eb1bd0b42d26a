package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Compare users and groups in Melnevo. This looks at both lists, to get the
 * intersection of users in both instances, and the differences that exist.
 */
public class UserGroupComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/** JSON property for the key set of user indices. */
	private static final String USERS_PROPERTY = "users";

	/** JSON property for the key set of group indices. */
	private static final String GROUPS_PROPERTY = "groups";

	/** Set of all known users */
	@JsonProperty(USERS_PROPERTY)
	private final Set<String> users;

	/** Set of all known groups */
	@JsonProperty(GROUPS_PROPERTY)
	private final Set<String> groups;

	@JsonCreator
	public UserGroupComparisonContribution(
			@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor,
			@JsonProperty(USERS_PROPERTY) Collection<String> users,
			@JsonProperty(GROUPS_PROPERTY) Collection<String> groups) {
		super(contributor);
		// Copying into sets drops duplicates; a null collection throws here.
		this.users = new HashSet<>(users);
		this.groups = new HashSet<>(groups);
	}

	@Override
	public Map<String, String> getValues() {
		HashMap<String, String> userGroupMap = new HashMap<>();

		// Sorting before joining makes the text independent of set order, so equal sets give equal
		// strings and the line diff shows one name per line.
		userGroupMap.put("Users", StringUtils.concat(CollectionUtils.sort(users), "\n"));
		// With no groups the joined value is empty, yet the "Groups" key is still present, so it
		// is compared rather than reported as only in one instance.
		userGroupMap.put("Groups", StringUtils.concat(CollectionUtils.sort(groups), "\n"));

		return userGroupMap;
	}

}
