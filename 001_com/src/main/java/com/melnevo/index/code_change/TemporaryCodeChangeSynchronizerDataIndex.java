package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.HashMap;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Data index for the temporary data produced during the analysis (e.g. unmatched regions, region contents etc.).
 */
@Index(name = TemporaryCodeChangeSynchronizerDataIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class TemporaryCodeChangeSynchronizerDataIndex extends TemporaryCodeChangeIndexBase<MatchRegionContent> {

	public static final String INDEX_NAME = "temporary-synchronizer-data";
	private static final String UNMATCHED_REGIONS_KEY = "unmatched-regions";
	private static final String REFACTORING_DETECTOR_KEY = "refactoring-detector";
	private static final String ALREADY_COLLECTED_METHOD_CONTAINERS_KEY = "collectedmethodcontainers";

	/** Constructor. */
	public TemporaryCodeChangeSynchronizerDataIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the stored {@link MethodRegionMatching} for the given branches. This contains the old and new regions
	 * that were stored as unmatched. Returns an empty matching if nothing is stored.
	 */
	public MethodRegionMatching getUnmatchedRegions(String currentBranch, String parentBranch) throws StorageException {
		// The key is current branch, separator, parent branch, separator, "unmatched-regions", so
		// each pair of current and parent branch has its own matching.
		MethodRegionMatching unmatchedRegions = getSerializable(currentBranch, makeRegionKey(parentBranch));
		if (unmatchedRegions == null) {
			unmatchedRegions = new MethodRegionMatching();
		}
		return unmatchedRegions;
	}

	private static String makeRegionKey(String parentBranch) {
		return makeKey(parentBranch, UNMATCHED_REGIONS_KEY);
	}

	/**
	 * Stores unmatched regions for the given parent and the current branch
	 */
	public void setUnmatchedRegions(String branch, String parentBranch, MethodRegionMatching unmatchedRegions)
			throws StorageException {
		setSerializable(branch, makeRegionKey(parentBranch), unmatchedRegions);
	}

	/**
	 * Returns the current {@link RefactoringDetector}.
	 */
	public RefactoringDetector getRefactoringDetector(CommitDescriptor currentCommit, String parentBranch)
			throws StorageException {
		// The key has the form current branch, separator, "refactoring-detector", separator,
		// parent branch.
		RefactoringDetector refactoringDetector = (RefactoringDetector) StorageUtils
				.deserialize(store.getWithString(makeRefactoringDetectorKey(currentCommit, parentBranch)));
		if (refactoringDetector == null) {
			Long currentTimestamp = getCurrentTimestamp(currentCommit);
			// A new detector needs the branch's analyzed timestamp, so setCurrentCommit must
			// already have been called for this branch.
			CCSMAssert.isNotNull(currentTimestamp, "You must first call setCurrentTimestamp() before using this index!");
			refactoringDetector = new RefactoringDetector(currentTimestamp);
		}
		return refactoringDetector;
	}

	/**
	 * Stores the {@link RefactoringDetector} instance.
	 */
	public void setRefactoringDetector(CommitDescriptor commit, String parentBranch,
			RefactoringDetector refactoringDetector) throws StorageException {

		store.putWithString(makeRefactoringDetectorKey(commit, parentBranch),
				StorageUtils.serialize(refactoringDetector));
	}

	private static String makeRefactoringDetectorKey(CommitDescriptor currentCommit, String parentBranch) {
		return makeKey(currentCommit.getBranchName(), REFACTORING_DETECTOR_KEY + KEY_SEPARATOR + parentBranch);
	}

	/**
	 * Returns {@link MatchRegionContent}s for the given {@link MatchRegion}s. If {@code isNew} is true, then contents of
	 * the new regions are returned, otherwise for old ones.
	 */
	public List<MatchRegionContent> getContentForRegions(String branch, String parentBranch, List<MatchRegion> regions,
			boolean isNew) throws StorageException {

		List<String> keys = CollectionUtils.map(regions, region -> makeNewOldRegionKey(branch, parentBranch, region, isNew));
		// RegionMatcher pairs the result with regions by position, so the values must come back in
		// key order.
		return getValues(keys, true);
	}

	private static String makeNewOldRegionKey(String branch, String parentBranch, MatchRegion region, boolean isNew) {
		// The "o:" and "n:" prefixes keep the old and new content of the same region under
		// distinct keys, so they do not overwrite each other.
		String prefix = "o:";
		if (isNew) {
			prefix = "n:";
		}
		return makeKey(branch,
				parentBranch + KEY_SEPARATOR + prefix + MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region));
	}

	/** Stores the {@link MatchRegionContent}s for a given list of {@link MatchRegion}. */
	public void setContentForRegions(String branch, String parentBranch, List<MatchRegion> regions, boolean isNew) throws StorageException {
		// An empty list causes no store write.
		if (regions.isEmpty()) {
			return;
		}
		PairList<String, MatchRegionContent> data = regions.stream().map(region -> {
			String key = makeNewOldRegionKey(branch, parentBranch, region, isNew);
			return new Pair<>(key, region.getContent());
		}).collect(PairList.toPairList());
		setValues(data);
	}

	/** Stores the already collected method containers by uniform path. */
	public void setAlreadyCollectedMethodContainers(CommitDescriptor currentCommit,
			HashMap<String, MethodInfoContainer> methodContainersByUniformPath) throws StorageException {
		// The key holds only the branch, so each call replaces what was stored for any earlier
		// commit of that branch.
		setSerializable(currentCommit.getBranchName(), ALREADY_COLLECTED_METHOD_CONTAINERS_KEY,
				methodContainersByUniformPath);
	}

	/** Retrieves the already collected method containers by uniform path, or an empty map if none are stored. */
	public HashMap<String, MethodInfoContainer> getAlreadyCollectedMethodContainers(CommitDescriptor commit)
			throws StorageException {
		HashMap<String, MethodInfoContainer> result = getSerializable(commit.getBranchName(),
				ALREADY_COLLECTED_METHOD_CONTAINERS_KEY);
		// When nothing is stored, a fresh empty map is returned instead of null.
		return CollectionUtils.emptyIfNull(result, HashMap::new);
	}
}
