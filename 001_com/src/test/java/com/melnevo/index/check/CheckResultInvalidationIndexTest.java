/*
 * Writes to the invalidation index at three commits of main, reads at a commit in between and at
 * the head, then rolls the branch back and reads again. Each read or write opens a new index view
 * for its history access option through the helper, so every call sees the state at its own
 * timestamp.
 */
package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/**
 * Tests that the branched {@link CheckResultInvalidationIndex} shows each commit the values
 * written up to it, and forgets later commits on rollback.
 */
class CheckResultInvalidationIndexTest {

	@Test
	void valuesAreVisiblePerCommitAndRolledBack() throws StorageException {
		SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(
				new InMemoryStorageSystemProvider().openStorageSystem("project"),
				StorageCacheRegistry.createStandaloneCacheProvider());

		// Timeline on main: at 10 a.java is set to 10, at 20 a.java and b.java are set to 20, and
		// at 30 a.java is removed.
		open(storageSystem, HistoryAccessOption.readTimestamp("main", 10)).setValue("a.java", 10L);
		CheckResultInvalidationIndex second = open(storageSystem, HistoryAccessOption.readTimestamp("main", 20));
		second.setValue("a.java", 20L);
		second.setValue("b.java", 20L);
		open(storageSystem, HistoryAccessOption.readTimestamp("main", 30)).removeValue("a.java");

		// Timestamp 15 lies between the first two commits, so it sees a.java as written at 10 and
		// no b.java yet.
		assertEquals(10L, open(storageSystem, HistoryAccessOption.readTimestamp("main", 15)).getValue("a.java"));
		assertNull(open(storageSystem, HistoryAccessOption.readTimestamp("main", 15)).getValue("b.java"));
		// At the head the removal at 30 applies, which leaves only b.java.
		assertEquals(Collections.singletonList("b.java"),
				open(storageSystem, HistoryAccessOption.readHead("main")).getAllKeys());

		// The rollback works on the unbranched store of the index, wrapped in the branching layer;
		// it maps main to timestamp 20, so the commit at 30 is dropped.
		new CommitLayeringBranchingLayer(storageSystem.openUnbranchedStore(CheckResultInvalidationIndex.NAME,
				new SchemaEntry(CheckResultInvalidationIndex.class))).performRollback(Collections.singletonMap("main", 20L));
		// With the removal gone, the head shows a.java with the value written at 20.
		assertEquals(20L, open(storageSystem, HistoryAccessOption.readHead("main")).getValue("a.java"));
	}

	private static CheckResultInvalidationIndex open(SchemaAwareStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return storageSystem.openProjectIndex(CheckResultInvalidationIndex.class, historyAccessOption);
	}
}
