package com.melnevo.index.repository.git.github;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** An index for storing IDs of app installations. */
@Index(name = GitHubInstallationIndex.NAME, options = EStorageOption.BACKUP)
public class GitHubInstallationIndex extends IndexBase implements IGlobalIndex {

	/** Name used for inclusion as member in the schema. */
	public static final String NAME = "github-installations";

	/**
	 * Creates the index.
	 *
	 * @param store The store.
	 */
	public GitHubInstallationIndex(IStore store) {
		// Keys are owner names as strings; values are installation ids stored as long byte arrays.
		super(store);
	}

	/** Returns the installation id by repository owner. */
	public OptionalLong getInstallationForOrganization(String organizationOrUser) throws StorageException {
		// An absent key gives empty, not an error.
		byte[] value = store.getWithString(organizationOrUser);
		if (value == null) {
			return OptionalLong.empty();
		}
		// The stored bytes must come from ByteArrayUtils.longToByteArray as written by
		// addInstallations.
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/** Adds an installation to the index. */
	public void addInstallation(String organizationOrUser, long id) throws StorageException {
		addInstallations(PairList.from(organizationOrUser, id));
	}

	/** Adds installations to the index. */
	public void addInstallations(PairList<String, Long> organizationOrUserToId) throws StorageException {
		// Existing entries for the same owner are overwritten with the new id.
		store.putWithStrings(organizationOrUserToId.mapSecond(ByteArrayUtils::longToByteArray));
	}

	/** Removes an installation from the index. */
	public void removeInstallation(String organizationOrUser) throws StorageException {
		store.removeWithString(organizationOrUser);
	}

	/**
	 * Returns a list of installed organizations or users (by owner name).
	 */
	public List<String> listInstalledOrganizationsOrUsers() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}

}
