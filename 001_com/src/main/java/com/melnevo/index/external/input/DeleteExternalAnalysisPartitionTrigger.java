/*
 * Deletes all stored uploads for one partition of an external analysis, with the partition passed
 * as the job parameter. Integrated commits are found by reading the commit infos from the result
 * index's input store and keeping those whose partition matches. For those commits the
 * coverage-delta entries are removed, the modifier deletes the commits, and a rollback may be
 * scheduled, all inside a temporary on-disk store factory. Afterwards, status and import-session
 * entries for uploads of the partition that were never integrated are deleted.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.factory.IFactory;

/** Trigger that allows deleting all data of a partition of an external analysis */
public class DeleteExternalAnalysisPartitionTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		// The raw job parameter is the partition name, compared with each commit info's partition
		// in deleteCommitsInPartition.
		String partition = jobDescriptor.getParameter();

		File temporaryStorageDirectory;
		try {
			temporaryStorageDirectory = StoreFactory
					.createTemporaryStorageDirectory(tempDirectory, "__delete");
		} catch (IOException e) {
			// A failure to create the temporary directory ends the job wrapped as a
			// StorageException, before any data is deleted.
			throw new StorageException(e);
		}
		// The store factory handed to the lambda is backed by the temporary directory and is
		// passed on to the modifier as its factory.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(
				storeFactory -> deleteCommitsInPartition(storeFactory, partition), temporaryStorageDirectory);

		// Delete status index entries
		SchemaAwareStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(jobDescriptor.getProjectName());
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		// Integrated data has already been removed at this point, so only records of unintegrated
		// uploads of the partition remain to be cleared here.
		ExternalAnalysisStatusIndexUtils.deleteStoredUnintegratedUploadCommits(partition, statusIndex, sessionIndex);
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	private void deleteCommitsInPartition(StoreFactory storeFactory, String partition) throws StorageException {
		IStorageSystem rawProjectStorageSystem = indexLayer.openRawProjectStorageSystem(jobDescriptor.getProjectName());
		ExternalUploadIndexModifier<?> modifier = new ExternalUploadIndexModifier<>(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()),
				(IFactory) storeFactory, ExternalAnalysisResultIndex.INDEX_NAME, ExternalAnalysisResultIndex.class);
		List<ExternalAnalysisCommitInfo> commitInfos = ExternalUploadIndexBase
				.loadCommitInfos(new CommitLayeringBranchingLayer(modifier.getInputResultStore()));
		// Collecting into a set means a commit that appears in several commit infos is handled
		// once; if none match, the delta loop below does nothing.
		Set<CommitDescriptor> commitsToDelete = new HashSet<>(
				CollectionUtils.filterAndMap(commitInfos,
						commitInfo -> partition.equals(commitInfo.getPartition()),
						CommitAssociatedObjectBase::getCommit));

		// The schema-aware view is closed by try-with-resources before the modifier deletes the
		// commits.
		try (SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()))) {

			TestCoverageDeltaIndex index = projectStorageSystem
					.openProjectIndex(TestCoverageDeltaIndex.class, null);
			for (CommitDescriptor commit : commitsToDelete) {
				index.removeEntry(commit);
			}
		}
		// Deletes the filtered commits from the result index storage, then lets the modifier
		// decide whether a rollback must be scheduled for the project.
		modifier.deleteCommits(commitsToDelete);
		modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), indexLayer);
	}
}
