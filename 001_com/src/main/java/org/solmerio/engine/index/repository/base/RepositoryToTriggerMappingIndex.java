package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Maps repositories (by URL or name) to the names of the triggers that retrieve their changes, so that events of a
 * repository (e.g. from web hooks) can be routed to the triggers of the projects.
 */
@Index(name = RepositoryToTriggerMappingIndex.INDEX_NAME)
public class RepositoryToTriggerMappingIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-to-trigger";

	/** Constructor. */
	public RepositoryToTriggerMappingIndex(IStore store) {
		super(store);
	}

	/** Records that the trigger retrieves the changes of the repository. */
	public void insertMapping(String repository, String triggerName) throws StorageException {
		// Inserting a trigger name that is already recorded returns here without writing, so
		// repeated inserts leave one entry per name.
		List<String> triggerNames = getTriggerNamesForURL(repository);
		if (triggerNames.contains(triggerName)) {
			return;
		}
		// The name is added to a copy of the list that was read, and the whole list is written
		// back under the repository key.
		ArrayList<String> newTriggerNames = new ArrayList<>(triggerNames);
		newTriggerNames.add(triggerName);
		store.putWithString(repository, StorageUtils.serialize(newTriggerNames));
	}

	/** Returns the names of the triggers of the repository (empty if none). */
	public List<String> getTriggerNamesForURL(String repository) throws StorageException {
		ArrayList<String> triggerNames = StorageUtils.deserialize(store.getWithString(repository));
		// An entry that deserializes to null gives an empty, mutable list, so callers never see
		// null.
		if (triggerNames == null) {
			return new ArrayList<>();
		}
		return triggerNames;
	}
}
