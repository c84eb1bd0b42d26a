/*
 * Deletes the external analysis upload for one commit, passed as the job parameter in string form.
 * It first checks whether the result index, read at that commit's branch and timestamp, holds
 * commit info equal to the commit. If not, only the stored status and import-session records of
 * the unintegrated upload are removed. Otherwise it removes the commit's coverage-delta entry,
 * deletes the commit through an upload index modifier inside a temporary on-disk store factory,
 * and may schedule a rollback.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndexUtils;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * Trigger that allows deleting external analysis results for a given commit.
 */
public class DeleteExternalAnalysisResultTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		// The commit to delete comes from the parameter, so the job itself must carry no
		// scheduling commit; the assertion fails otherwise.
		CCSMAssert.isTrue(jobDescriptor.getSchedulingCommit() == null,
				"Must not be scheduled with commit");
		CommitDescriptor deleteCommit = CommitDescriptor.fromStringRepresentation(jobDescriptor.getParameter());
		SchemaAwareStorageSystem projectStorageSystem = indexLayer
				.openRawProjectStorageSystem(jobDescriptor.getProjectName());

		// An upload that was never integrated has no commit info in the result index, so removing
		// its status and session records is enough, and the method returns without creating a
		// temporary store.
		if (!uploadForCommitIsIntegrated(deleteCommit, projectStorageSystem)) {
			ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
					.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
			ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem
					.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
			ExternalAnalysisStatusIndexUtils
					.deleteStoredUnintegratedUploadCommit(deleteCommit, statusIndex, sessionIndex);
			return;
		}

		getLogger().warn("Explicit removal of external analysis results scheduled by user for commit " + deleteCommit);
		File temporaryStorageDirectory;
		try {
			temporaryStorageDirectory = StoreFactory
					.createTemporaryStorageDirectory(tempDirectory, "__delete");
		} catch (IOException e) {
			throw new StorageException(e);
		}
		// The temporary directory is created only for integrated commits; an IOException there is
		// wrapped as a StorageException.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(
				storeFactory -> deleteIntegratedUploadCommit(deleteCommit, storeFactory), temporaryStorageDirectory);
	}

	private void deleteIntegratedUploadCommit(CommitDescriptor deleteCommit, StoreFactory storeFactory)
			throws StorageException {
		// Delete integrated upload data
		IStorageSystem rawProjectStorageSystem = indexLayer.openRawStorageSystem(jobDescriptor.getProjectName());
		// The modifier works on the raw storage of the result index and uses the temporary store
		// factory for its intermediate stores.
		ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> modifier = new ExternalUploadIndexModifier<>(
				rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()),
				(IFactory) storeFactory, ExternalAnalysisResultIndex.INDEX_NAME, ExternalAnalysisResultIndex.class);
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(rawProjectStorageSystem,
				indexLayer.getStorageCacheProvider().getCacheProvider(jobDescriptor.getProjectName()));

		// The alias only makes the try block close the schema-aware view when it ends, including
		// on the early return below.
		try (SchemaAwareStorageSystem ignored = projectStorageSystem) {
			TestCoverageDeltaIndex index = projectStorageSystem
					.openProjectIndex(TestCoverageDeltaIndex.class, null);
			// The coverage-delta entry is removed before the existence check, so it is gone even
			// when deleteExistingCommit reports that the commit did not exist.
			index.removeEntry(deleteCommit);
			// When the modifier finds no such commit, an error is logged and no rollback is
			// scheduled.
			if (!modifier.deleteExistingCommit(deleteCommit)) {
				getLogger().error("Attempted to delete non-existing commit " + deleteCommit);
				return;
			}
		}
		// Reached only after a successful delete, once the schema-aware view has been closed.
		modifier.scheduleRollbackIfNeeded(jobDescriptor.getProjectName(), indexLayer);
	}

	/**
	 * Returns whether the result index holds the commit info of the given commit, i.e. whether the upload for this
	 * commit has been integrated.
	 */
	private boolean uploadForCommitIsIntegrated(CommitDescriptor commit,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Opens the result index as of the commit's own branch and timestamp, so the commit info
		// read is the one visible at that point.
		ExternalAnalysisResultIndex resultIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		ExternalAnalysisCommitInfo commitInfo = resultIndex.getCommitInfo();
		if (commitsMatch(commit, commitInfo)) {
			return true;
		}

		// On the default branch, the result index is checked a second time.
		if (commit.getBranchName().equals(getDefaultBranchName())) {
			resultIndex = projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			commitInfo = resultIndex.getCommitInfo();
			if (commitsMatch(commit, commitInfo)) {
				return true;
			}
		}

		return false;
	}

	private static boolean commitsMatch(CommitDescriptor commit, ExternalAnalysisCommitInfo commitInfo) {
		// A null commit info counts as no match; otherwise the stored commit descriptor must equal
		// the requested one.
		return commitInfo != null && Objects.equals(commit, commitInfo.getCommit());
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

}
