package com.melnevo.index.code_change;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Creates the {@link MethodInfo} for a {@link MatchRegion}, even if it has been refactored
 * compared to an old region in the parent.
 */
public class MethodInfoForRegionCreator {

	/** The current commit. */
	private final CommitDescriptor commit;

	/** Constructor. */
	public MethodInfoForRegionCreator(CommitDescriptor currentCommit) {
		commit = currentCommit;
	}

	/**
	 * Method to create the {@link MethodInfo} for the given {@link MatchRegion}
	 * from the matched old regions.
	 */
	public MethodInfo createMethodInfoForParents(MatchRegion newRegion, List<MatchedRegionWrapper> oldRegionWrappers) {
		PairList<CommitDescriptor, String> predecessors = new PairList<>();
		Set<String> crossAnnotationKeys = new HashSet<>();

		// Seeding with the commit timestamp means first() never fails on an empty set and is never
		// later than the commit.
		SortedSet<Long> lastChangeTimestamps = createSetWithCommitTimestamp();
		SortedSet<Long> creationTimestamps = createSetWithCommitTimestamp();

		for (MatchedRegionWrapper wrappedOldRegion : oldRegionWrappers) {
			MatchRegion matchedOldRegion = wrappedOldRegion.getOldRegion();
			MethodInfo oldMethodInfo = wrappedOldRegion.getMethodInfo();

			// Either part missing yields a dummy predecessor so each wrapper still contributes one
			// entry.
			if (matchedOldRegion == null || oldMethodInfo == null) {
				addDummyPredecessor(predecessors);
			} else {
				predecessors.add(oldMethodInfo.getLastInfoUpdateCommit(),
						createPredecessorId(matchedOldRegion));

				creationTimestamps.add(oldMethodInfo.getCreationTimestamp());
				// Only refactored matches pass on cross annotation keys and last change
				// timestamps; otherwise the last change stays the current commit or earlier
				// matches.
				if (wrappedOldRegion.wasRefactored()) {
					saveCrossAnnotationKeys(crossAnnotationKeys, matchedOldRegion.getUniformPath(), oldMethodInfo);
					lastChangeTimestamps.add(oldMethodInfo.getLastChangedTimestamp());
				}
			}
		}

		// first() picks the earliest timestamp among the commit and matched regions.
		return new MethodInfo(newRegion.getSimpleName(), creationTimestamps.first(),
				lastChangeTimestamps.first(), newRegion.getContentHash(), commit,
				ensureAtLeastOnePredecessor(predecessors), crossAnnotationKeys);
	}

	/** Extracts and stores the cross annotation keys from the matched old method info */
	private static void saveCrossAnnotationKeys(Set<String> crossAnnotationKeys, String uniformPath, MethodInfo oldMethodInfo) {
		crossAnnotationKeys.addAll(oldMethodInfo.getCrossAnnotationKeys());
		crossAnnotationKeys.add(ExecutedMethodIndex.makeMethodEntryKey(uniformPath, oldMethodInfo));
	}

	/**
	 * Creates a unique predecessor identifier for the given `{@link MatchRegion}`.
	 */
	private static String createPredecessorId(MatchRegion region) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region);
	}

	/**
	 * Inserts at least one element into `predecessors` so the list is not empty.
	 */
	private PairList<CommitDescriptor, String> ensureAtLeastOnePredecessor(PairList<CommitDescriptor, String> predecessors) {
		if (predecessors.isEmpty()) {
			addDummyPredecessor(predecessors);
		}
		return predecessors;
	}

	/**
	 * Adds a predecessor which only contains the branch name and no information on
	 * the predecessor.
	 */
	private void addDummyPredecessor(PairList<CommitDescriptor, String> predecessors) {
		MethodInfo.addDummyPredecessor(commit.getBranchName(), predecessors);
	}

	/**
	 * Creates a set containing only the commit's timestamp.
	 */
	private SortedSet<Long> createSetWithCommitTimestamp() {
		TreeSet<Long> treeSet = new TreeSet<>();
		treeSet.add(commit.getTimestamp());
		return treeSet;
	}

	/** Returns whether the region was last changed before the given commit. */
	public static boolean regionWasOnlyRefactored(MatchRegion region, CommitDescriptor currentCommit) {
		// Strictly earlier: a region changed in this very commit returns false.
		return region.getLastChangeTimestamp() < currentCommit.getTimestamp();
	}
}
