/*
 * Keeps the change index in step with content deletions and with changes to the inverted fragment
 * index. Uniform paths of deleted content keys are dropped from the change index first. Then, for
 * each added or changed fragment-index key, the current fragment lists are read, their distinct
 * uniform paths collected and stamped with the scheduling commit's timestamp.
 */
package com.melnevo.index.simulink.clones;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.block.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.MD5Digest;

/** Synchronizes the {@link SimulinkCloneChangeIndex}. */
public class SimulinkCloneChangeIndexSynchronizer extends AnalysisStepBase {

	/** Get the changes of the local content index. */
	@DeltaSource(index = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/**
	 * The only index this step writes.
	 */
	@IndexAccess(mode = EIndexAccessMode.READ_WRITE)
	private SimulinkCloneChangeIndex changeIndex;

	/**
	 * Read only to load the fragment lists behind the changed keys.
	 */
	@IndexAccess(mode = EIndexAccessMode.READ_ONLY)
	private InvertedSimulinkCloneFragmentIndex invertedFragmentIndex;

	/**
	 * Keys of the inverted fragment index that were added or changed in this run.
	 */
	@DeltaSource(index = InvertedSimulinkCloneFragmentIndex.class)
	private KeyDelta invertedFragmentDelta;


	@Override
	public void execute() throws StorageException {
		// Update all uniform paths where new fragments occured
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// Deleted content keys are converted to strings and used directly as change-index
			// keys.
			changeIndex.removeUniformPaths(contentDelta.getDeletedKeysAsStrings());
		}

		// Each key's bytes are wrapped as an MD5Digest, since getFragmentLists expects hashes and
		// uses their bytes as store keys.
		List<List<SimulinkCloneFragment>> fragmentLists = invertedFragmentIndex.getFragmentLists(
				CollectionUtils.map(invertedFragmentDelta.getAddedOrChangedKeys(), key -> new MD5Digest(key.getBytes())));
		// distinct() keeps each path once when several hashes hold fragments from the same path.
		List<String> uniformPathsToUpdate = fragmentLists.stream().flatMap(Collection::stream)
				.map(SimulinkCloneFragment::getUniformPath).distinct().collect(
						Collectors.toList());

		// The timestamp write is skipped when no fragment path changed.
		if (!uniformPathsToUpdate.isEmpty()) {
			// Update time of changed clones to index generation time
			changeIndex.updateTimestamps(uniformPathsToUpdate, getSchedulingCommit().getTimestamp());
		}
	}


}
