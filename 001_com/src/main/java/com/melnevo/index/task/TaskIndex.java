package com.melnevo.index.task;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The index to store {@link Task} entities.
 *
 * This index allows storing tasks by ID.
 */
@Index(name = TaskIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class TaskIndex extends SerializationBasedValueIndexBase<Task> implements IProjectIndex {

	// This name is also the storage name given in the `@Index` annotation.
	public static final String INDEX_NAME = "tasks";

	/** Creates a new index on the given store. */
	public TaskIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given Task with its ID
	 *
	 * @param id
	 *            the tasks ID
	 * @param task
	 *            the tasks object
	 */
	public void setTask(int id, Task task) throws StorageException {
		// Zero is accepted and only negative IDs are rejected. The key is the decimal string of
		// the ID, e.g. 42 is stored under "42".
		CCSMAssert.isTrue(id >= 0, "id must be positive");
		setValue(String.valueOf(id), task);
	}

	/**
	 * Returns all stored {@link Task}s.
	 */
	public List<Task> getAllTasks() throws StorageException {
		// Only the task values are returned; the string keys are dropped.
		return getAllEntries().extractSecondList();
	}
}
