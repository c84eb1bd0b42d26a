/*
 * Snapshots user and group names, either from all keys of the local user and user-group indices or
 * by listing both from a legacy server over HTTP. Both paths pass the names to
 * UserGroupComparisonContribution under the same "Users/Groups" label, where they are copied into
 * sets.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

public class UserGroupComparisonContributor extends GlobalComparisonContributorBase {
	public UserGroupComparisonContributor(IndexLayer indexLayer, long endTimestamp) {
		super(indexLayer, endTimestamp);
	}

	@Override
	public UserGroupComparisonContribution createComparisonInput() throws StorageException {
		// Each getGlobalStorageSystem call opens the global storage system through the index
		// layer; the index keys serve as the user and group names.
		UserIndex userIndex = getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null);
		UserGroupIndex userGroupIndex = getGlobalStorageSystem().openGlobalIndex(UserGroupIndex.class, null);

		return new UserGroupComparisonContribution("Users/Groups", userIndex.getAllKeys(),
				userGroupIndex.getAllKeys());
	}

	@Override
	public UserGroupComparisonContribution createComparisonInputLegacy(
			ServerDetails serverDetails) throws ServiceCallException {
		// The legacy user listing returns full User objects; only their usernames are kept below.
		// The empty Pair array adds no query parameters.
		List<User> allUsers = HttpRequest.with(serverDetails, HttpRequest
				.get(IDeserializationFormat.fromXml(List.class),
						ServiceClientUris.Legacy.getGlobal("users/", serverDetails, new Pair[0])));
		// Groups arrive as a plain string array, so no name mapping is needed.
		String[] groups = HttpRequest
				.with(serverDetails, HttpRequest.get(IDeserializationFormat.fromXml(String[].class),
						ServiceClientUris.Legacy.getGlobal("user-groups/", serverDetails, new Pair[0])));

		// Order and duplicates here do not matter, since the contribution copies both collections
		// into sets and sorts them in getValues.
		return new UserGroupComparisonContribution("Users/Groups",
				CollectionUtils.map(allUsers, User::getUsername),
				Arrays.asList(groups));
	}
}
