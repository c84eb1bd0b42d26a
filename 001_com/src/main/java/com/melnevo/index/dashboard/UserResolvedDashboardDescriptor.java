package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * This is the dashboard descriptor that gets returned when passing a dashboard to the
 * client. The difference to the base class {@link DashboardDescriptor} is that the author, the owner and the
 * user access entries are resolved, such that the users can be shown in a friendlier fashion in the client. In
 * addition, it states whether the requesting user may read or write the dashboard.
 */
@ExportToTypeScript
public class UserResolvedDashboardDescriptor extends DashboardDescriptor {

	/** Version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The resolved {@link DashboardDescriptor#author} field, such that the author is displayed in a
	 * friendly way in the browser.
	 */
	@JsonProperty("resolvedAuthor")
	@Nullable
	private final User resolvedAuthor;

	/**
	 * The resolved {@link DashboardDescriptor#owner} field, such that the owner is displayed in a
	 * friendly way in the browser.
	 */
	@JsonProperty("resolvedOwner")
	@Nullable
	private final User resolvedOwner;

	/**
	 * True if the requesting user has read access, computed once when this view is built and not
	 * updated afterwards.
	 */
	@JsonProperty("canRead")
	private final boolean canRead;

	/**
	 * True if the requesting user has read-write access, computed once when this view is built and
	 * not updated afterwards.
	 */
	@JsonProperty("canWrite")
	private final boolean canWrite;

	/** Constructor. */
	public UserResolvedDashboardDescriptor(DashboardDescriptor dashboardDescriptor, ServicePermissions servicePermissions, User requestingUser, UserAliasLookup userAliasLookup) throws StorageException {
		super();

		// Copies the base fields one by one, so a field added to DashboardDescriptor must also be
		// copied here or it will be missing from the client view.
		this.author = dashboardDescriptor.author;
		this.comment = dashboardDescriptor.comment;
		// Assigns the source list itself; resolveUserAccessEntries later replaces this reference
		// rather than changing the list, so the source descriptor keeps its plain entries.
		this.userAccessEntries = dashboardDescriptor.userAccessEntries;
		this.groupAccessEntries = dashboardDescriptor.groupAccessEntries;
		this.projectAccessEntries = dashboardDescriptor.projectAccessEntries;
		this.name = dashboardDescriptor.name;
		this.descriptorJSON = dashboardDescriptor.descriptorJSON;
		this.owner = dashboardDescriptor.owner;

		// Access rights are checked on the source descriptor, before the user entries below are
		// swapped for resolved ones.
		canRead = dashboardDescriptor.mayBeAccessedBy(requestingUser, servicePermissions, EDashboardAccessRight.READ);
		canWrite = dashboardDescriptor.mayBeAccessedBy(requestingUser, servicePermissions,
				EDashboardAccessRight.READ_WRITE);

		// Author and owner are copied above first, so these lookups see the source values.
		resolvedAuthor = userAliasLookup.resolveUserAndSanitize(author);
		resolvedOwner = userAliasLookup.resolveUserAndSanitize(owner);
		// A null entry list stays null instead of becoming an empty list.
		if (userAccessEntries != null) {
			resolveUserAccessEntries(userAliasLookup);
		}

	}

	/**
	 * Fills {@link #userAccessEntries} with {@link UserResolvedDashboardAccessEntry}s created from
	 * {@code userAccessEntries} of {@code dashboardDescriptor}.
	 */
	private void resolveUserAccessEntries(UserAliasLookup userAliasLookup) {
		// Builds a new list so the shared list from the source descriptor is never modified.
		ArrayList<DashboardAccessEntry> entries = new ArrayList<>();

		for (DashboardAccessEntry dashboardAccessEntry : userAccessEntries) {
			entries.add(new UserResolvedDashboardAccessEntry(dashboardAccessEntry, userAliasLookup));
		}

		// Replaces the reference; the entries keep their original order, one resolved entry for
		// each original entry.
		userAccessEntries = entries;
	}

	/**
	 * Resolves the users in the given dashboard descriptors.
	 */
	public static List<UserResolvedDashboardDescriptor> resolveUsers(List<? extends DashboardDescriptor> descriptors,
			ServicePermissions permissions, User requestingUser, UserAliasLookup userAliasLookup)
			throws StorageException {
		// Builds one view for each input descriptor, in input order; a StorageException from any
		// of them ends the whole call.
		return CollectionUtils.mapWithException(descriptors,
				descriptor -> new UserResolvedDashboardDescriptor(descriptor, permissions, requestingUser, userAliasLookup));
	}
}
