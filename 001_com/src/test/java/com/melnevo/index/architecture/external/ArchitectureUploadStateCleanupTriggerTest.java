/*
 * Checks that the cleanup trigger, run by a job worker for one commit, deletes that branch's
 * upload state entries up to and including the commit's timestamp. Later entries and entries of
 * other branches must stay. The state index is opened through a full in-memory index layer, so the
 * worker reaches the same project storage as the test.
 */
package com.melnevo.index.architecture.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.worker.JobWorker;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex.EArchitectureUploadType;

/**
 * Tests the trigger that runs after each analysed revision and removes the architecture upload
 * state up to that revision, run as a job by the worker.
 */
class ArchitectureUploadStateCleanupTriggerTest {

	@Test
	void stateUpToTheAnalysedRevisionIsRemoved() throws Exception {
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		// The cache provider and the layer share one message broker.
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		ArchitectureUploadAnalysisStateIndex stateIndex = indexLayer.openProjectStorageSystem("project")
				.openProjectIndex(ArchitectureUploadAnalysisStateIndex.class, null);
		// Timestamps 10 and 20 on main are at or before the job's commit and should go; 30 is
		// later, and feature is another branch.
		stateIndex.setValue("arch/old.architecture", new CommitDescriptor("main", 10), EArchitectureUploadType.ADD);
		stateIndex.setValue("arch/same.architecture", new CommitDescriptor("main", 20), EArchitectureUploadType.DELETE);
		stateIndex.setValue("arch/new.architecture", new CommitDescriptor("main", 30), EArchitectureUploadType.ADD);
		stateIndex.setValue("arch/other.architecture", new CommitDescriptor("feature", 5), EArchitectureUploadType.ADD);

		// The worker uses the system temp folder as its working directory.
		JobWorker worker = new JobWorker(indexLayer, new SpecificationLoader(), null,
				new File(System.getProperty("java.io.tmpdir")),
				new InstanceConfiguration("test", "", Optional.empty(), Optional.empty()), 1);
		// run reports whether the job succeeded; the job targets main at timestamp 20, the same
		// commit as the DELETE entry, which must be removed as well.
		assertTrue(worker.run(new JobDescriptor("project", ArchitectureUploadStateCleanupTrigger.class,
				new CommitDescriptor("main", 20), null)));
		worker.stop();

		PairList<String, EArchitectureUploadType> remaining = stateIndex.getAllEntriesForBranch("main");
		assertEquals(1, remaining.size());
		// Keys combine the path with more data, and the first part returned by splitKey is the
		// path; only arch/new.architecture at timestamp 30 is left.
		assertEquals("arch/new.architecture", ArchitectureUploadAnalysisStateIndex.splitKey(remaining.getFirst(0))
				.getFirst());
		// The feature entry at timestamp 5 survives although 5 is below 20, because the job was
		// run for main only.
		assertEquals(1, stateIndex.getAllEntriesForBranch("feature").size());
	}
}
