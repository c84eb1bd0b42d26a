/*
 * Runs after a revision's analysis and opens the project's upload state index. It then removes
 * every entry of the scheduling commit's branch whose timestamp is at or before that commit. It
 * declares this index as its only written store and reports that it cannot cause scheduling
 * conflicts.
 */
package com.melnevo.index.architecture.external;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Trigger that removes all architecture upload state entries up to the scheduling commit. */
@ASolmeRioProcessor(description = "Updates the architecture upload state index.")
public class ArchitectureUploadStateCleanupTrigger extends PostRevisionAnalysisTriggerBase {

	@Override
	public void execute() throws StorageException {
		ArchitectureUploadAnalysisStateIndex deletionRunState = openIndexInProject(
				ArchitectureUploadAnalysisStateIndex.class);
		deletionRunState.removeAllEntriesBeforeOrAt(jobDescriptor.getSchedulingCommit());
	}

	@Override
	public Set<String> getTransitiveWriteStores() {
		return Collections.singleton(ArchitectureUploadAnalysisStateIndex.INDEX_NAME);
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}

}
