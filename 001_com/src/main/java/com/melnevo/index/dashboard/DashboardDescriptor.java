package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import javax.annotation.Nullable;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A dashboard descriptor. */
@ExportToTypeScript
public class DashboardDescriptor extends DashboardDescriptorBase {

	/** The version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * The name of the author that created this dashboard. May also be
	 * <code>null</code>.
	 */
	@JsonProperty("author")
	@Nullable
	public String author;

	/** (Self set) comment describing the dashboard. */
	@JsonProperty("comment")
	public String comment;

	/** The user entries for dashboard access permissions. <code>null</code> if omitted. */
	@Nullable
	@JsonProperty("userAccessEntries")
	public ArrayList<DashboardAccessEntry> userAccessEntries;

	/** The group entries for dashboard access permissions. <code>null</code> if omitted. */
	@Nullable
	@JsonProperty("groupAccessEntries")
	public ArrayList<DashboardAccessEntry> groupAccessEntries;

	/** The project entries for dashboard access permissions. <code>null</code> if omitted. */
	@Nullable
	@JsonProperty("projectAccessEntries")
	public ArrayList<DashboardAccessEntry> projectAccessEntries;

	/**
	 * Returns whether the dashboard may be accessed by the given user with the
	 * given access right.
	 */
	public boolean mayBeAccessedBy(User user, ServicePermissions permissions, EDashboardAccessRight accessRight) throws StorageException {
		// The owner always has full access regardless of entries; otherwise user, group and
		// project entries are checked in that order, and the first match wins.
		return owner.equals(user.getUsername()) || checkAccessForEntries(userAccessEntries,
				accessEntry -> accessEntry.userOrGroup.equals(user.getUsername()), accessRight) ||
				checkAccessForEntries(groupAccessEntries,
						accessEntry -> user.getGroupIds().contains(accessEntry.userOrGroup), accessRight) || checkAccessForEntries(projectAccessEntries,
				accessEntry -> permissions.mayReadProject(accessEntry.userOrGroup), accessRight);
	}

	/**
	 * Checks if the given list of access entries contains an entry which fulfills <code>mayAccessEntry</code> and has
	 * access rights that {@link EDashboardAccessRight#includes include the requested access right}.
	 */
	private static boolean checkAccessForEntries(
			ArrayList<DashboardAccessEntry> accessEntries,
			CollectionUtils.FunctionWithException<DashboardAccessEntry, Boolean, StorageException> mayAccessEntry,
			EDashboardAccessRight accessRight) throws StorageException {
		// A null list means the entries were omitted, which grants nothing rather than failing.
		if (accessEntries == null) {
			return false;
		}

		// Any single matching entry suffices; entries are never combined, so duplicates are
		// harmless.
		for (DashboardAccessEntry accessEntry : accessEntries) {
			// The entry must both apply to the caller and carry a sufficient right, e.g. a
			// matching READ entry does not grant READ_WRITE.
			if (mayAccessEntry.apply(accessEntry) && accessEntry.accessRight.includes(accessRight)) {
				return true;
			}
		}
		return false;
	}
}
