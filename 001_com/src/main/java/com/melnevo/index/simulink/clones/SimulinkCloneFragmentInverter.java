package com.melnevo.index.simulink.clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.block.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Inverts the current set of fragments, creating a mapping from hashes to
 * fragments.
 */
public class SimulinkCloneFragmentInverter extends AnalysisStepBase {

	/** The inverted index to update. */
	@IndexAccess(mode = EIndexAccessMode.READ_WRITE)
	private InvertedSimulinkCloneFragmentIndex invertedFragmentIndex;

	/** The fragment index to read from. */
	@IndexAccess(mode = EIndexAccessMode.READ_ONLY)
	private SimulinkCloneFragmentIndex fragmentIndex;

	/** The old fragment index from the previous revision. */
	@IndexAccess(mode = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private SimulinkCloneFragmentIndex previousFragmentIndex;

	/** The delta in the fragment index. */
	@DeltaSource(index = SimulinkCloneFragmentIndex.class)
	private KeyDelta delta;

	@Override
	public void execute() throws StorageException {
		// Old fragments are read for all delta keys, deleted ones included, so their hashes' lists
		// get stale entries removed. New fragments exist only for added or changed keys.
		List<List<SimulinkCloneFragment>> oldFragments = previousFragmentIndex
				.getFragmentsForRawKeys(delta.getAllKeysAsStrings());
		List<List<SimulinkCloneFragment>> newFragments = fragmentIndex
				.getFragmentsForRawKeys(delta.getAddedOrChangedKeysAsStrings());

		Set<MD5Digest> allHashes = new HashSet<>();
		oldFragments.stream().flatMap(Collection::stream).map(SimulinkCloneFragment::getHash).forEach(allHashes::add);
		newFragments.stream().flatMap(Collection::stream).map(SimulinkCloneFragment::getHash).forEach(allHashes::add);
		List<MD5Digest> hashesToUpdate = new ArrayList<>(allHashes);

		// Any fragment in an affected list whose raw key is in the delta is dropped, and current
		// ones are re-added below. Deleted keys simply stay dropped.
		Set<String> changedKeys = new HashSet<>(delta.getAllKeysAsStrings());

		// fragmentLists lines up with hashesToUpdate by position, which hashToIndex relies on.
		List<List<SimulinkCloneFragment>> fragmentLists = invertedFragmentIndex.getFragmentLists(hashesToUpdate);
		// remove old versions of the changed keys' fragments
		for (List<SimulinkCloneFragment> fragmentList : fragmentLists) {
			fragmentList.removeIf(fragment -> changedKeys.contains(fragment.getRawKey()));
		}

		// map hashes to new index in the fragmentLists list
		Map<MD5Digest, Integer> hashToIndex = new HashMap<>();
		for (int i = 0; i < hashesToUpdate.size(); ++i) {
			hashToIndex.put(hashesToUpdate.get(i), i);
		}

		// insert new fragments into the fragmentLists list
		for (List<SimulinkCloneFragment> fragments : newFragments) {
			for (SimulinkCloneFragment fragment : fragments) {
				// Every new fragment's hash is in allHashes, so the lookup always finds an index.
				fragmentLists.get(hashToIndex.get(fragment.getHash())).add(fragment);
			}
		}

		// sort each list by raw key
		fragmentLists.forEach(list -> {
			// Sorting by raw key gives a stored order that does not depend on delta or hash-set
			// iteration order.
			list.sort(Comparator.comparing(SimulinkCloneFragment::getRawKey));
		});

		invertedFragmentIndex.updateFragmentLists(hashesToUpdate, fragmentLists);
	}

}
