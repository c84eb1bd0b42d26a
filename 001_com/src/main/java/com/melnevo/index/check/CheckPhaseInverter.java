package com.melnevo.index.check;

import com.google.common.collect.Lists;
import com.melnevo.index.check.CheckPhaseResultIndexBase.RawExtractedValue;

import eu.cqse.check.framework.core.phase.IGlobalExtractionPhase;
import eu.cqse.check.framework.core.registry.CheckRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor that computes the inverted check results.
 */
@ASolmeRioProcessor
public class CheckPhaseInverter extends CheckProcessorBase {

	/**
	 * Number of changed paths per phase that are read and inverted at once, which bounds the size
	 * of each index lookup.
	 */
	private static final int BATCH_SIZE = 500;

	/** Index of the current commit that is used to compute the inversion. */
	private CheckPhaseResultIndex currentResultIndex;

	/**
	 * Index of the previous commit that is used to compute the inversion. This
	 * is needed since deleted files cannot be removed from the inverted index,
	 * as only the deleted keys are present in the {@link #contentDelta}.
	 */
	private CheckPhaseResultIndex previousResultIndex;

	/**
	 * Detailed delta of the results between the {@link #currentResultIndex}
	 * and the {@link #previousResultIndex}.
	 */
	private KeyDelta resultDelta;

	/**
	 * The {@link CommitDescriptor} of the commit for which the check results
	 * should be stored.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value")
	public CommitDescriptor commit;

	/**
	 * The inverted check result index. This index must be at its previous state
	 * regarding the {@link CheckPhaseResultIndex} that is being used to compute
	 * the inversion.
	 */
	@ASolmeRioFieldParameter(parameter = "inv-check-phase-results", attribute = "rw-index")
	public InvertedCheckPhaseResultIndex invertedResultIndex;

	/**
	 * The phase result dependency index. Entries in this index are used to
	 * determine whether an entry in the {@link #invalidationIndex} needs
	 * updating.
	 */
	@ASolmeRioFieldParameter(parameter = "check-phase-dependencies", attribute = "r-prev-index")
	public CheckPhaseResultDependencyIndex phaseResultDepencencyIndex;

	/** The check result invalidation index. */
	@ASolmeRioFieldParameter(parameter = "check-result-invalidation", attribute = "rw-index")
	public CheckResultInvalidationIndex invalidationIndex;

	/** Injects the current and previous phase result index. */
	@ASolmeRioParameter(name = "check-phase-results", minOccurrences = 1, maxOccurrences = 1)
	public void setPhaseResultIndex(
			@ASolmeRioAttribute(name = "r-index") CheckPhaseResultIndex currentResultIndex,
			@ASolmeRioAttribute(name = "r-prev-index") CheckPhaseResultIndex previousResultIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.currentResultIndex = currentResultIndex;
		this.previousResultIndex = previousResultIndex;
		this.resultDelta = delta;
	}

	@Override
	public Void process() throws SolmeRioException {
		// Keys of both added/changed and deleted results are grouped by phase, so a phase whose
		// results vanished for a path is also re-inverted.
		ListMap<String, String> phaseToChangedPaths = CheckPhaseResultIndexBase
				.splitKeys(resultDelta.getAddedOrChangedKeysAsStrings());
		phaseToChangedPaths.addAll(CheckPhaseResultIndexBase.splitKeys(resultDelta.getDeletedKeysAsStrings()));
		Set<String> additionalUniformPathsToUpdate = new HashSet<>();
		// Paths changed or deleted in the content; files depending on them must be invalidated,
		// but they are already re-analyzed themselves.
		List<String> changedAndDeletedPaths = contentDelta.getChangedAndDeletedKeysAsString();
		for (String phase : phaseToChangedPaths.getKeys()) {
			List<String> changedPaths = phaseToChangedPaths.getCollection(phase);
			// Collects the plain values touched across all batches of this phase, so the
			// dependency lookup runs once per phase.
			Set<String> allChangedValues = new HashSet<>();
			boolean storeInvertedResults = isRequiringInvertedResultStorage(phase, getLogger());
			for (List<String> changedPathsBatch : Lists.partition(changedPaths, BATCH_SIZE)) {
				Map<String, List<RawExtractedValue<?>>> rawValuesListByChangedPlainValue =
						determineRawValuesByChangedPlainValue(phase, changedPathsBatch);
				allChangedValues.addAll(rawValuesListByChangedPlainValue.keySet());
				// Changed values are still collected when storage is skipped, since the dependency
				// lookup below needs them either way.
				if (storeInvertedResults) {
					// Entries of deleted files are dropped before insertion so the inverted index
					// no longer points to them.
					removeRawValuesWithUniformPaths(rawValuesListByChangedPlainValue,
							new HashSet<>(contentDelta.getDeletedKeysAsStrings()));
					invertedResultIndex.insertRawValues(phase, rawValuesListByChangedPlainValue);
				}
			}
			additionalUniformPathsToUpdate
					.addAll(phaseResultDepencencyIndex.getPathsForAccessedValues(phase, allChangedValues));
			additionalUniformPathsToUpdate.addAll(phaseResultDepencencyIndex
					.getPathsForAccessedUniformPaths(phase, new HashSet<>(changedAndDeletedPaths)));
		}
		// Paths already changed or deleted in this commit are skipped here, because they are
		// processed anyway.
		additionalUniformPathsToUpdate.removeAll(changedAndDeletedPaths);
		if (!additionalUniformPathsToUpdate.isEmpty()) {
			// Each dependent path is stored with the commit timestamp at which its results became
			// invalid.
			PairList<String, Long> invalidationValues = new PairList<>();
			additionalUniformPathsToUpdate
					.forEach(path -> invalidationValues.add(path, commit.getTimestamp()));
			invalidationIndex.setValues(invalidationValues);
		}

		return null;
	}

	/** Determines whether the inverted results of a phase need to be stored. */
	private static boolean isRequiringInvertedResultStorage(String phase, ISolmeRioLogger logger) {
		// The phase is instantiated only to ask whether it needs lookup of uniform paths by value.
		try {
			IGlobalExtractionPhase<?, ?> phaseInstance =
					(IGlobalExtractionPhase<?, ?>) CheckRegistry.getInstance().getCheckPhase(phase).newInstance();
			return phaseInstance.needsAccessUniformPathByValue();
		} catch (IllegalAccessException | InstantiationException e) {
			logger.error("Could not instantiate check phase " + phase, e);
			// If the phase cannot be created, the inverted results are stored anyway so that a
			// needed lookup is never lost.
			return true;
		}
	}

	/** Removes all raw values with the given deleted paths. */
	private static void removeRawValuesWithUniformPaths(
			Map<String, List<RawExtractedValue<?>>> rawValuesListByChangedPlainValue, Set<String> deletedKeysAsStrings) {
		for (Collection<RawExtractedValue<?>> rawValuesForPlainValues : rawValuesListByChangedPlainValue.values()) {
			rawValuesForPlainValues.removeIf(x -> deletedKeysAsStrings.contains(x.getUniformPath()));
		}
	}

	/**
	 * Given a list of uniform paths that were modified in a given commit,
	 * computes the result of the {@link IGlobalExtractionPhase} with the given
	 * ID grouped by plain value.
	 */
	private Map<String, List<RawExtractedValue<?>>> determineRawValuesByChangedPlainValue(
			String phase, List<String> paths) throws StorageException {
		// Both the old and the new results are read, because a value that disappeared from a path
		// must also be updated.
		List<RawExtractedValue<?>> oldWrappedValues = previousResultIndex.getRawValues(phase, paths);
		List<RawExtractedValue<?>> newWrappedValues = currentResultIndex.getRawValues(phase, paths);

		Set<String> values = new HashSet<>();
		values.addAll(CollectionUtils.map(oldWrappedValues, RawExtractedValue::getValue));
		values.addAll(CollectionUtils.map(newWrappedValues, RawExtractedValue::getValue));
		// The list fixes an order, so entry i of the looked-up lists belongs to plain value i.
		List<String> plainValuesList = new ArrayList<>(values);
		List<List<RawExtractedValue<?>>> rawValuesLists =
				invertedResultIndex.getRawValues(phase, plainValuesList);

		Set<String> pathSet = new HashSet<>(paths);
		Map<String, List<RawExtractedValue<?>>> rawValuesListByPlainValue = new HashMap<>();
		for (int i = 0; i < plainValuesList.size(); i++) {
			// The stored list may be null for a value never inverted before; a copy is taken so
			// the stored list stays as it was for the comparison below.
			List<RawExtractedValue<?>> rawValuesList =
					new ArrayList<>(CollectionUtils.emptyIfNull(rawValuesLists.get(i)));
			rawValuesListByPlainValue.put(plainValuesList.get(i), rawValuesList);
			// Entries of the paths in this batch are dropped here and re-added from the new
			// results, which handles both removal and change.
			rawValuesList.removeIf(x -> pathSet.contains(x.getUniformPath()));
		}

		for (RawExtractedValue<?> rawValue : newWrappedValues) {
			// Never null: every new value was added to the value set, so each has an entry in the
			// map.
			rawValuesListByPlainValue.get(rawValue.getValue()).add(rawValue);
		}

		// remove entries that have not changed
		for (int i = 0; i < plainValuesList.size(); i++) {
			List<RawExtractedValue<?>> newList = rawValuesListByPlainValue.get(plainValuesList.get(i));
			if (newList != null) {
				// Sorting makes the comparison with the stored list independent of order; this
				// assumes the stored lists are kept sorted.
				Collections.sort(newList);
				List<RawExtractedValue<?>> oldList = rawValuesLists.get(i);
				// A null old list never equals the new list, so values seen for the first time are
				// always kept.
				if (newList.equals(oldList)) {
					rawValuesListByPlainValue.remove(plainValuesList.get(i));
				}
			}
		}

		return rawValuesListByPlainValue;
	}

}
