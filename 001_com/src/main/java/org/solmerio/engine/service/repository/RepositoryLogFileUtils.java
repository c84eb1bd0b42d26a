package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility class for handling {@link RepositoryLogFileEntry}s.
 */
public class RepositoryLogFileUtils {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Augments all given {@link RepositoryLogFileEntry}s with the data from
	 * the {@link ElementHistoryEntry}s retrieved from the {@link ElementHistoryIndex}.
	 * This method adds one entry for every element that could be found in the index.
	 */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(
			List<RepositoryLogFileEntry> entries, ElementHistoryIndex historyIndex) throws StorageException {
		// Paths are looked up in one batch; the loop relies on historyEntries being index-aligned
		// with entries.
		List<String> uniformPaths = CollectionUtils.map(entries, RepositoryLogFileEntry::getUniformPath);
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(uniformPaths);
		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>();

		for (int i = 0; i < entries.size(); i++) {
			ElementHistoryEntry historyEntry = historyEntries.get(i);
			String uniformPath = uniformPaths.get(i);
			// Elements without a history entry are logged and skipped, so the result can be
			// shorter than the input and positions no longer line up with entries.
			if (historyEntry == null) {
				LOGGER.error("No history entry found for " + uniformPath);
			} else {
				result.add(new RepositoryLogFileHistoryEntry(uniformPath, historyEntry));
			}
		}

		return result;
	}
	
	/** Applies the data privacy filter to the log and returns only commits that the user made. */
	public static <T extends RepositoryLogEntry> List<T> applyDataPrivacyFilterToLog(List<T> entries,
			SchemaAwareStorageSystem globalStorageSystem, ServicePermissions permissions, User currentUser, UserAliasLookup userAliasLookup)
			throws StorageException {
		DataPrivacyOption dataPrivacyOption = DataPrivacyOption.getDataPrivacyOption(globalStorageSystem);
		// Filtering applies only when the option is enabled and the user lacks VIEW_ALL_USER_DATA;
		// otherwise the same list is returned unfiltered.
		if (dataPrivacyOption.limitDevelopersLogToOwnCommits
				&& !permissions.userHasProjectPermission(EProjectPermission.VIEW_ALL_USER_DATA)) {
			// Authors are resolved through aliases before comparison, so commits made under an
			// alias of the current user are kept. An author that resolves to null never matches.
			return CollectionUtils.filter(entries, element -> currentUser.getUsername().equals(userAliasLookup.resolveAlias(element.getAuthor())));
		} 
		return entries;
		
	}

}
