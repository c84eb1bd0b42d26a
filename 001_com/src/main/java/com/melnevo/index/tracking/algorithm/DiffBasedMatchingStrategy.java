package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.cache4j.BasicCache;
import org.solmerio.lib.commons.cache4j.ICache;
import org.solmerio.lib.commons.cache4j.backend.ECachingStrategy;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IParameterizedFactory;
import org.solmerio.lib.commons.region.FuzzyRegion;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.StringUtils;

/** Matching strategy that uses {@link Diff} to calculate new finding positions. */
public class DiffBasedMatchingStrategy extends TrackedFindingContextMatchingStrategyBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This is a sentinel cached for files whose diff hit the size limit, so the expensive diff is
	 * not retried for them.
	 */
	private static final Pair<String, Diff.Delta<TrackedUnit>> NO_DIFF = new Pair<>(null, null);

	/**
	 * The cache never evicts, so each path and branch is diffed at most once per strategy
	 * instance.
	 */
	private final ICache<Pair<String, Integer>, Pair<String, Diff.Delta<TrackedUnit>>, NeverThrownRuntimeException> diffCache = new BasicCache<>(
			"diffCache", new DeltaCalculator(), ECachingStrategy.UNLIMITED.getBackend(0));

	/**
	 * The findings from the old content indexed by uniform path and branch index. They are looked up when
	 * calculating the diffs in the diff cache.
	 */
	private final HashMap<Pair<String, Integer>, TrackedFindingWithContext> oldFindingByPathAndBranch = new HashMap<>();

	@Override
	public PairList<TrackedFindingWithContext, TrackedFindingWithContext> performMatching(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext,
			UnmodifiableSet<TrackedFindingWithContext> newFindingContext) {
		ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindingsMap = fillOldFindingsMap(
				oldFindingContext);

		PairList<TrackedFindingWithContext, TrackedFindingWithContext> trackingResult = new PairList<>();
		// Each new finding takes the first remaining old finding whose predicted region contains
		// it and whose raw message is equal. Removing that old finding prevents it from being
		// matched twice.
		for (TrackedFindingWithContext newFinding : newFindingContext) {
			List<Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindings = oldFindingsMap
					.getCollectionOrElse(determineMessageAndPathKey(newFinding), Collections.emptyList());

			int bestMatchIndex = -1;
			for (int i = 0; i < oldFindings.size(); i++) {
				Pair<FuzzyRegion, TrackedFindingWithContext> potentialMatch = oldFindings.get(i);
				FuzzyRegion oldFindingInNewContentRegion = potentialMatch.getFirst();

				if (findingIsInRegion(newFinding, oldFindingInNewContentRegion)) {
					// if the finding has the exact same message, use it, otherwise find new one
					if (potentialMatch.getSecond().getFinding().getMessage().equals(
							newFinding.getFinding().getMessage())) {
						bestMatchIndex = i;
						break;
					}
				}
			}
			if (bestMatchIndex >= 0) {
				TrackedFindingWithContext oldFinding = oldFindings.get(bestMatchIndex).getSecond();
				trackingResult.add(oldFinding, newFinding);
				// This removes the old finding from the list stored in the map, so later new
				// findings no longer see it.
				oldFindings.remove(bestMatchIndex);
			}
		}

		return trackingResult;
	}

	/** Creates mapping of path + finding message to new finding regions and old findings. */
	private ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> fillOldFindingsMap(
			UnmodifiableSet<TrackedFindingWithContext> oldFindingContext) {
		ListMap<String, Pair<FuzzyRegion, TrackedFindingWithContext>> oldFindingsMap = new ListMap<>();

		for (TrackedFindingWithContext oldFinding : new ArrayList<>(oldFindingContext)) {
			oldFindingByPathAndBranch
					.put(new Pair<>(oldFinding.getElement().getUniformPath(), oldFinding.getBranchIndex()), oldFinding);
			String key = determineMessageAndPathKey(oldFinding);
			FuzzyRegion expectedNewRegion = determineNewStartAndEndRegions(oldFinding);
			// Old findings without a predicted region, because there is no diff or the region
			// collapsed, can never match here.
			if (expectedNewRegion != null) {
				oldFindingsMap.add(key, new Pair<>(expectedNewRegion, oldFinding));
			}
		}
		return oldFindingsMap;
	}

	/**
	 * Checks if the FuzzyRegion (representing the region of the old finding in the fuzzily determined new content)
	 * contains the newFinding
	 */
	private static boolean findingIsInRegion(TrackedFindingWithContext newFinding, FuzzyRegion region) {
		Region startIndexRegion = region.getStartIndexRegion();
		Region endIndexRegion = region.getEndIndexRegion();
		// The end index is inclusive: a finding starting at unit 4 with length 3 ends at unit 6.
		int newFindingEndIndex = newFinding.getContentStartUnitIndex() + newFinding.getContentLength() - 1;
		return startIndexRegion.containsPosition(newFinding.getContentStartUnitIndex())
				&& endIndexRegion.containsPosition(newFindingEndIndex);
	}

	/**
	 * Helper method to determine the key by which similar findings are grouped together.
	 */
	private static String determineMessageAndPathKey(TrackedFindingWithContext finding) {
		return finding.getNormalizedMessage() + ":" + finding.getUniformPath();
	}

	/**
	 * Uses {@link #diffCache} to fill {@link FuzzyRegion} that describes the area where the oldFinding could
	 * be relocated to. Returns <code>null</code> if no diff is available or diff calculation turned out to be
	 * too complex.
	 */
	private FuzzyRegion determineNewStartAndEndRegions(TrackedFindingWithContext oldFinding) {
		Pair<String, Diff.Delta<TrackedUnit>> newPathAndDiff = diffCache
				.obtain(new Pair<>(oldFinding.getElement().getUniformPath(), oldFinding.getBranchIndex()));
		// A null result comes from a missing new element, and NO_DIFF comes from an oversized
		// diff; both give no region.
		if (newPathAndDiff == null || NO_DIFF.equals(newPathAndDiff)) {
			return null;
		}

		Diff.Delta<TrackedUnit> diff = newPathAndDiff.getSecond();

		int oldStartIndex = oldFinding.getContentStartUnitIndex();
		int oldEndIndex = oldStartIndex + oldFinding.getContentLength() - 1;

		return determineNewStartAndEndRegions(diff, oldStartIndex, oldEndIndex);
	}

	/**
	 * This method goes through the given diff and calculates the areas where oldStartIndex/oldEndIndex might
	 * be located after the diff. The FuzzyRegion that models this might be used to determine the
	 * new location coming from the old location.
	 */
	static FuzzyRegion determineNewStartAndEndRegions(Diff.Delta<?> diff, int oldStartIndex, int oldEndIndex) {
		int minNewStartIndex = oldStartIndex;
		int maxNewStartIndex = oldStartIndex;
		int minNewEndIndex = oldEndIndex;
		int maxNewEndIndex = oldEndIndex;

		// Start and end are tracked as ranges [min,max] because inserted units at a boundary can
		// belong on either side of it.
		for (int i = 0; i < diff.getSize(); i++) {
			int position = diff.getPosition(i);
			if (position < 0) {
				// deletion
				int correctedPosition = -position - 1;
				if (correctedPosition < oldStartIndex) {
					// deletion before the old start and end index
					minNewStartIndex--;
					maxNewStartIndex--;
					minNewEndIndex--;
					maxNewEndIndex--;
				} else if (correctedPosition <= oldEndIndex) {
					// deletion within the old start and end index
					minNewEndIndex--;
					maxNewEndIndex--;
				}
			} else {
				// insertion
				int correctedPosition = position - 1;
				if (correctedPosition < minNewStartIndex) {
					// insertion before the start and end index (interval update: all endpoints increase)
					minNewStartIndex++;
					maxNewStartIndex++;
					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= maxNewStartIndex) {
					// insertion within the start and end intervals (interval update: all end points increase, min of
					// lower interval does not increase)
					maxNewStartIndex++;
					maxNewEndIndex++;
					if (correctedPosition <= minNewEndIndex) {
						minNewEndIndex++;
					}
				} else if (correctedPosition <= minNewEndIndex) {
					// insertion between the old start and end index (interval update: all end points increase)
					minNewEndIndex++;
					maxNewEndIndex++;
				} else if (correctedPosition <= maxNewEndIndex + 1) {
					// insertion at the end (interval update: only maximum of upper interval increase)
					maxNewEndIndex++;
				}
			}
		}

		// These clamps keep a valid ordering in which the end cannot precede the start. If the
		// ranges still conflict, the old position has no image and null is returned.
		minNewEndIndex = Math.max(minNewEndIndex, minNewStartIndex);
		maxNewStartIndex = Math.min(maxNewStartIndex, maxNewEndIndex);

		if (minNewStartIndex <= maxNewEndIndex && minNewEndIndex <= maxNewEndIndex
				&& minNewStartIndex <= maxNewStartIndex) {
			// intervals overlap
			return new FuzzyRegion(minNewStartIndex, maxNewStartIndex, minNewEndIndex, maxNewEndIndex);
		}

		// upper and lower region do not overlap anymore
		return null;
	}

	private final class DeltaCalculator implements
			IParameterizedFactory<Pair<String, Diff.Delta<TrackedUnit>>, Pair<String, Integer>, NeverThrownRuntimeException> {

		private static final int INITIAL_MAX_DIFF_SIZE = 10000;
		private static final int MAX_DIFF_REDUCTION_FACTOR = 10;
		private static final int LOWEST_MAX_DIFF_SIZE = 100;
		private static final int MAX_DIFF_SIZE_HIT_LIMIT = 20;
		private int maxDiffSize = INITIAL_MAX_DIFF_SIZE;
		private final Set<String> maxDiffHitPaths = new HashSet<>();

		@Override
		public Pair<String, Diff.Delta<TrackedUnit>> create(Pair<String, Integer> oldPathAndBranch) {
			// The finding is always present in the map here, because fillOldFindingsMap puts it
			// there before querying the cache.
			TrackedFindingWithContext oldFinding = oldFindingByPathAndBranch.get(oldPathAndBranch);

			TrackedElement oldElement = oldFinding.getElement();
			// we assume that the path of the first branchIndex for oldElement
			// should match the path for the branchIndex obtained in oldFinding
			TrackedElement newElement = oldFinding.getPeerElementForBranch(0);

			if (newElement == null) {
				return null;
			}

			Diff.Delta<TrackedUnit> delta = Diff.computeDelta(oldElement.getUnits(), newElement.getUnits(), maxDiffSize);
			// A diff that reaches the limit was cut off, so it is not trusted and NO_DIFF is
			// cached instead.
			if (delta.getSize() >= maxDiffSize) {
				handleMaxDiffSizeHit(newElement);
				return NO_DIFF;
			}
			return new Pair<>(newElement.getUniformPath(), delta);
		}

		/**
		 * In case the max diff size was hit, we reduce the max diff size, but only once it was hit for
		 * MAX_DIFF_SIZE_HIT_LIMIT different paths and only while it is above LOWEST_MAX_DIFF_SIZE.
		 */
		private void handleMaxDiffSizeHit(TrackedElement element) {
			if (maxDiffSize <= LOWEST_MAX_DIFF_SIZE) {
				return;
			}

			maxDiffHitPaths.add(element.getUniformPath());
			// The limit falls tenfold, for example 10000 to 1000 to 100, after 20 distinct
			// offending paths each time. It stops at 100, and the hit set restarts after each
			// reduction.
			if (maxDiffHitPaths.size() >= MAX_DIFF_SIZE_HIT_LIMIT) {
				LOGGER.error("Maximal diff size of " + maxDiffSize + " hit too often during tracking. " +
						"Reducing maximal diff size. Culprits (which might include generated code) are: " +
						StringUtils.concat(maxDiffHitPaths, ", "));
				maxDiffSize /= MAX_DIFF_REDUCTION_FACTOR;
				maxDiffHitPaths.clear();
			}
		}
	}
}
