package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * A wrapper class of {@link DashboardAccessEntry} that may contain the resolved {@link User}
 */
public class UserResolvedDashboardAccessEntry extends DashboardAccessEntry {

	/**
	 * Fixed version so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The resolved user for {@link DashboardAccessEntry#userOrGroup}.
	 */
	@JsonProperty("resolvedUser")
	private final User resolvedUser;

	/**
	 * Copies the fields of the given entry instead of wrapping it; later changes to that entry are
	 * not reflected.
	 */
	public UserResolvedDashboardAccessEntry(DashboardAccessEntry entry, UserAliasLookup userAliasLookup) {
		accessRight = entry.accessRight;
		userOrGroup = entry.userOrGroup;
		// The user is resolved once here, after userOrGroup has been set, so the field must be
		// assigned first.
		resolvedUser = userAliasLookup.resolveUserAndSanitize(userOrGroup);
	}

}
