package com.melnevo.index.code_change;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.MD5Digest;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Indexes {@link MatchRegion}s by the hashes of their statements. The index
 * returns the best clone candidate of a {@link MatchRegion}, given a statement
 * count threshold.
 */
@Index(name = MatchRegionCloneIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class MatchRegionCloneIndex extends TemporaryCodeChangeIndexBase<MatchRegion> {

	/** The index name. */
	public static final String INDEX_NAME = "match-region-clones";

	/**
	 * The max distance threshold. A lower threshold will result in fewer clones,
	 * but also fewer rename detections. A higher threshold will have the opposite
	 * effect.
	 */
	private static final int MAX_DISTANCE_THRESHOLD = 4;

	/** Constructor. */
	public MatchRegionCloneIndex(IStore store) {
		super(store);
	}

	/** Inserts the region into this index */
	public void insertRegion(String branch, String parentBranch, MatchRegion region) throws StorageException {
		Preconditions.checkState(region.hasContent(), "Region must have content!");

		new IndexAccessor(branch, parentBranch, region).insert();
	}

	/** Deletes the region from this index */
	public void removeRegion(String branch, String parentBranch, MatchRegion region) throws StorageException {
		Preconditions.checkState(region.hasContent(), "Region must have content!");

		new IndexAccessor(branch, parentBranch, region).remove();
	}

	/**
	 * Searches for the best clone candidate for the given region. It determines the
	 * best clone candidate in terms of absolute statement count difference.
	 *
	 * @return the qualified name of the best clone candidate, or {@code null} if no
	 *         clone candidate was found that fulfills the threshold checks
	 */
	public String getBestMatchingRegionName(String branch, String parentBranch, MatchRegion region)
			throws StorageException {
		Preconditions.checkState(region.hasContent(), "Region must have content!");
		return new IndexAccessor(branch, parentBranch, region).getBestMatchingRegionName();
	}

	/**
	 * Allows simplified read/write accesses of regions for the given parent and
	 * branch pair of keys.
	 */
	private class IndexAccessor {

		/** Branch name. */
		private final String branch;

		/** Parent branch name. */
		private final String parentBranch;

		/** Absolute frequencies for all statement hashes. */
		private final CounterSet<MD5Digest> statementHashFrequencies;

		/** This list has the same content as {@link #statementHashFrequencies}. */
		private final List<MD5Digest> statementHashes;

		/** Keys of the values that need to be loaded */
		private final List<byte[]> keysToLoad;

		/** Only qualified region name, to determine if region already known */
		private final String qualifiedName;

		/**
		 * Constructor
		 *
		 * @param branch
		 *            Branch name.
		 * @param parentBranch
		 *            Parent branch name.
		 * @param region
		 *            The match region to read from or write to the MatchRegionClonesIndex
		 */
		private IndexAccessor(String branch, String parentBranch, MatchRegion region) {
			this.branch = branch;
			this.parentBranch = parentBranch;

			statementHashFrequencies = region.getContent().getStatementHashes();
			// The key list is built from this same list, so statementHashes, keysToLoad and the
			// loaded values share one index order; all loops below rely on that.
			statementHashes = new ArrayList<>(statementHashFrequencies.getKeys());
			keysToLoad = getKeysToLoad(this.branch, this.parentBranch, statementHashes);
			qualifiedName = region.getQualifiedName();
		}

		/**
		 * Sets the region with its frequency to the given list.
		 *
		 * @param regionWithFrequency
		 *            the object with the new values
		 * @param regionsWithFrequencies
		 *            the list where the frequency should be set
		 * @return {@code true} regionWithFrequency was not yet in the list, or the
		 *         frequency has changed
		 */
		private boolean setRegionWithFrequency(RegionWithFrequency regionWithFrequency,
				ArrayList<RegionWithFrequency> regionsWithFrequencies) {
			// Binary search needs each stored list sorted by qualified name, which compareTo
			// defines; insertion at the computed point keeps that order.
			int index = Collections.binarySearch(regionsWithFrequencies, regionWithFrequency);
			if (index >= 0) {
				RegionWithFrequency oldFrequency = regionsWithFrequencies.set(index, regionWithFrequency);
				// Returning false when only the same frequency was rewritten avoids serializing
				// and writing an unchanged list.
				return regionWithFrequency.statementFrequency != oldFrequency.statementFrequency;
			} else {
				// A negative result encodes the insertion point as -(point) - 1, so -3 means
				// insert at position 2.
				int insertionPoint = -index - 1;
				regionsWithFrequencies.add(insertionPoint, regionWithFrequency);
				return true;
			}
		}

		/** Loads the frequency of all relevant regions */
		@SuppressWarnings("unchecked")
		private List<ArrayList<RegionWithFrequency>> loadValues(List<byte[]> keysToLoad) throws StorageException {
			return CollectionUtils.mapWithException(store.get(keysToLoad), element -> (ArrayList<RegionWithFrequency>) StorageUtils.deserialize(element));
		}

		/** Converts the {@code branchName} and {@code parentBranchName} to a byte array */
		private byte[] buildBranchPrefix(String branchName, String parentBranchName) {
			return StringUtils.stringToBytes(TemporaryCodeChangeIndexBase.makeKey(branchName, parentBranchName));
		}

		/** Calculates the keys of the elements to load */
		private List<byte[]> getKeysToLoad(String branchName, String parentBranchName, List<MD5Digest> statementHashes) {
			byte[] branchPrefix = buildBranchPrefix(branchName, parentBranchName);
			return CollectionUtils.map(statementHashes,
					statementHash -> ByteArrayUtils.concat(branchPrefix, statementHash.getBytes()));
		}

		/** Inserts the region into this index */
		private void insert() throws StorageException {
			PairList<byte[], byte[]> newKeysAndValues = new PairList<>(keysToLoad.size());

			// Load, modify and put run under one lock per branch pair so concurrent inserts on the
			// same hashes do not overwrite each other's lists.
			runLocked(makeKey(branch, parentBranch), () -> {
				List<ArrayList<RegionWithFrequency>> values = loadValues(keysToLoad);
				for (int i = 0; i < statementHashes.size(); i++) {
					MD5Digest statementHash = statementHashes.get(i);
					byte[] key = keysToLoad.get(i);
					int statementFrequency = statementHashFrequencies.getValue(statementHash);
					RegionWithFrequency regionWithFrequency = new RegionWithFrequency(qualifiedName,
							statementFrequency);

					ArrayList<RegionWithFrequency> regionsWithFrequencies = values.get(i);
					// A hash seen for the first time has no stored list yet.
					if (regionsWithFrequencies == null) {
						regionsWithFrequencies = new ArrayList<>();
					}
					if (setRegionWithFrequency(regionWithFrequency, regionsWithFrequencies)) {
						newKeysAndValues.add(key, StorageUtils.serialize(regionsWithFrequencies));
					}
				}

				store.put(newKeysAndValues);
			});
		}

		/** Deletes the region from this index */
		private void remove() throws StorageException {
			List<byte[]> keysToRemove = new ArrayList<>();
			PairList<byte[], byte[]> newKeysAndValues = new PairList<>(keysToLoad.size());

			runLocked(makeKey(branch, parentBranch), () -> {
				List<ArrayList<RegionWithFrequency>> values = loadValues(keysToLoad);

				for (int i = 0; i < statementHashes.size(); i++) {
					ArrayList<RegionWithFrequency> newRegionsWithFrequencies = values.get(i);
					if (newRegionsWithFrequencies != null) {
						byte[] key = keysToLoad.get(i);

						// Lookup uses a frequency of zero because comparison looks only at the
						// name.
						int index = Collections.binarySearch(newRegionsWithFrequencies,
								new RegionWithFrequency(qualifiedName, 0));
						if (index >= 0) {
							newRegionsWithFrequencies.remove(index);
							// An emptied list is deleted rather than stored, so a missing key and
							// an empty list never both occur.
							if (newRegionsWithFrequencies.isEmpty()) {
								keysToRemove.add(key);
							} else {
								newKeysAndValues.add(key, StorageUtils.serialize(newRegionsWithFrequencies));
							}
						}
					}
				}

				store.put(newKeysAndValues);
				store.remove(keysToRemove);
			});
		}

		/**
		 * Searches for the best clone candidate for the given region. It determines the
		 * best clone candidate in terms of absolute statement count difference.
		 *
		 * @return the qualified name of the best clone candidate, or {@code null} if no
		 *         clone candidate was found that fulfills the threshold checks
		 */
		private String getBestMatchingRegionName() throws StorageException {
			// This read is not locked, so it may see a state between concurrent writes.
			List<ArrayList<RegionWithFrequency>> values = loadValues(
					getKeysToLoad(branch, parentBranch, statementHashes));
			PenaltyCalculator penaltyCalculator = new PenaltyCalculator();

			int accumulatedPenalty = 0;
			for (int i = 0; i < statementHashes.size(); i++) {
				MD5Digest statementHashKey = statementHashes.get(i);
				int expectedFrequency = statementHashFrequencies.getValue(statementHashKey);
				// The accumulated penalty passed in is the sum of expected frequencies of earlier
				// hashes, the cost a candidate would have missed before first appearing. With
				// frequencies 2 and 1, a candidate first seen at the second hash starts with 2.
				penaltyCalculator.setParameters(expectedFrequency, accumulatedPenalty);
				accumulatedPenalty += expectedFrequency;

				ArrayList<RegionWithFrequency> newRegionsWithFrequencies = values.get(i);
				if (newRegionsWithFrequencies != null) {
					newRegionsWithFrequencies.forEach(penaltyCalculator::consume);
				}

				penaltyCalculator.updatePenaltiesAndReset();
			}
			// Candidates absent from the final rounds only get their pending penalty added here.
			penaltyCalculator.incrementPenalties();

			// The threshold uses the number of distinct hashes, not the total statement count.
			return penaltyCalculator.getBestValidMatch(statementHashFrequencies.getKeys().size());
		}

	}

	// Stored value per statement hash: one region name with how often that hash occurs in it.
	// Ordering and binary search use the name only, so two entries with the same name count as the
	// same entry.
	private static class RegionWithFrequency implements Serializable, Comparable<RegionWithFrequency> {

		/** Serialization Id */
		private static final long serialVersionUID = 1L;

		/** The qualified name of the {@link MatchRegion}. */
		private final String qualifiedRegionName;

		/** The frequency of the specified statement hash */
		private final int statementFrequency;

		/** Constructor */
		private RegionWithFrequency(String qualifiedRegionName, int statementFrequency) {
			this.qualifiedRegionName = qualifiedRegionName;
			this.statementFrequency = statementFrequency;
		}

		@Override
		public int compareTo(RegionWithFrequency other) {
			return qualifiedRegionName.compareTo(other.qualifiedRegionName);
		}

	}

	// Scores candidates round by round, one round per statement hash of the searched region; lower
	// penalty means closer match.
	private static class PenaltyCalculator {

		/**
		 * The current penalty per clone candidate. The penalties include the penalties
		 * from {@link #accumulatedPenaltyPerCloneCandidate}.
		 */
		private final CounterSet<String> penalty = new CounterSet<>();

		/**
		 * The expected frequency for the current round.
		 */
		private int expectedFrequency;

		/** The accumulated penalty within all rounds. */
		private int accumulatedPenalty;

		/** The current accumulated penalties per clone candidate. */
		private final Map<String, Integer> accumulatedPenaltyPerCloneCandidate = new HashMap<>();

		/**
		 * The current call flag per clone candidate. If the call flag is {@code true},
		 * {@link #consume(RegionWithFrequency)} has been called with the respective
		 * region since the last call of {@link #updatePenaltiesAndReset()}.
		 */
		private final Map<String, Boolean> callFlagPerCloneCandidate = new HashMap<>();

		/** Sets the parameters for the current round. */
		public void setParameters(int expectedFrequency, int accumulatedPenalty) {
			this.expectedFrequency = expectedFrequency;
			this.accumulatedPenalty = accumulatedPenalty;
		}

		/** Adds the given region to the penalty calculation. */
		public void consume(RegionWithFrequency regionWithFrequency) {
			String name = regionWithFrequency.qualifiedRegionName;
			// The error is the absolute difference of occurrence counts, e.g. expected 3 and found
			// 1 gives 2.
			int error = Math.abs(regionWithFrequency.statementFrequency - expectedFrequency);

			if (penalty.contains(name)) {
				// A known candidate adds penalty from rounds it skipped plus its error in this
				// round.
				penalty.inc(name, accumulatedPenaltyPerCloneCandidate.get(name) + error);
				// set accumulated penalty to zero and increase them at the end of the current
				// round (see #incrementPenalties())
				accumulatedPenaltyPerCloneCandidate.put(name, 0);
				callFlagPerCloneCandidate.put(name, true);
			} else {
				// New candidates pay for all earlier hashes they lacked and are dropped when that
				// exceeds MAX_DISTANCE_THRESHOLD, so they never enter the penalty set.
				error += accumulatedPenalty;
				if (error <= MAX_DISTANCE_THRESHOLD) {
					penalty.inc(name, error);
					// set accumulated penalty to zero and increase them at the end of the current
					// round (see #incrementPenalties())
					accumulatedPenaltyPerCloneCandidate.put(name, 0);
					callFlagPerCloneCandidate.put(name, true);
				}
			}
		}

		/**
		 * Searches in {@link #penalty} for the best clone candidate.
		 */
		public String getBestValidMatch(int regionStatementCount) {
			String bestName = null;
			// We allow to half of the statements have one error.
			// If half of the statement count is smaller than one, we still allow one
			// error.
			int bestPenalty = (regionStatementCount < 2) ? 1 : regionStatementCount / 2;
			for (String key : penalty.getKeys()) {
				int value = penalty.getValue(key);
				// Strict comparison keeps the first candidate seen on ties, which depends on the
				// set's iteration order.
				if (value < bestPenalty) {
					bestPenalty = value;
					bestName = key;
				}
			}

			return bestName;
		}

		/**
		 * This method is called at the very end of the consumption and adds the current
		 * accumulated penalties to the penalties.
		 */
		public void incrementPenalties() {
			accumulatedPenaltyPerCloneCandidate.keySet()
					.forEach(x -> penalty.inc(x, accumulatedPenaltyPerCloneCandidate.get(x)));
		}

		/**
		 * This method should be called after each round and adds some penalty to the
		 * accumulated penalties if the clone candidate was not registered with
		 * {@link #consume(RegionWithFrequency)}.
		 */
		public void updatePenaltiesAndReset() {
			callFlagPerCloneCandidate.entrySet().forEach(entry -> {
				if (!entry.getValue()) {
					// A candidate missing from this round owes the round's expected frequency,
					// held back until it reappears or the search ends.
					accumulatedPenaltyPerCloneCandidate.put(entry.getKey(),
							accumulatedPenaltyPerCloneCandidate.get(entry.getKey()) + expectedFrequency);
				}
				// Flags are cleared for the next round; candidates never added here are
				// unaffected.
				entry.setValue(false);
			});
		}

	}

}
