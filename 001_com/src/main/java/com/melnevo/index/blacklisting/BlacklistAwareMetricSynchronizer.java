/*
 * Recomputes the findings count metrics for the files whose findings had their blacklist state
 * changed. The processor framework fills the metric, tracked findings and tracked-findings-by-ID
 * indexes through annotated fields, and the blacklist index and its key delta through
 * setBlacklistIndex. process then turns the changed finding IDs into file paths, loads the tracked
 * findings of those paths, and writes metrics using the blacklist index. setBlacklistIndex must
 * run before process, which reads both fields it sets.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.metrics.FindingsCountMetricUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Synchronizes the count and density metrics regarding blacklists. */
@ASolmeRioProcessor(description = "Synchronizes the count and density metrics regarding blacklists.")
public class BlacklistAwareMetricSynchronizer extends SolmeRioProcessorBase {

	/** Index containing the blacklist info data. */
	private FindingBlacklistIndex blacklistIndex;

	/** The changes in the finding blacklist index to process */
	private KeyDelta blackListDelta;

	/** Metric index to write to */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metric index to write the findings count to.")
	public MetricsIndex metricsIndex;

	/** Tracked Findings Index to read from */
	@ASolmeRioFieldParameter(parameter = "tracked-findings", attribute = "r-index", description = "The tracked findings index.")
	public TrackedFindingsIndex trackedFindingsIndex;

	/** Tracked Findings by ID Index to read from */
	@ASolmeRioFieldParameter(parameter = "tracked-findings-by-id", attribute = "r-index", description = "The tracked findings by ID index.")
	public TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** Finding Black List Index to read blacklist info from */
	@ASolmeRioParameter(name = "finding-blacklist", minOccurrences = 1, maxOccurrences = 1, description = "Sets the FindingsBlackListIndex")
	public void setBlacklistIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the blacklist info.") FindingBlacklistIndex findingBlacklistIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the findings blacklist index.") KeyDelta findingBlackListDelta) {
		// The delta decides which findings are looked at, while the index itself is only handed on
		// when metrics are persisted.
		blacklistIndex = findingBlacklistIndex;
		blackListDelta = findingBlackListDelta;
	}

	@Override
	public Object process() throws SolmeRioException {
		// Added, changed and deleted keys are merged because blacklisting and un-blacklisting can
		// both change counts; the set drops repeats, e.g. added {a,b} and deleted {b,c} give
		// {a,b,c}.
		HashSet<String> findingIds = CollectionUtils.unionSet(blackListDelta.getAddedOrChangedKeysAsStrings(),
				blackListDelta.getDeletedKeysAsStrings());
		// IDs with no tracked finding yield null values, which are filtered out; each remaining
		// finding contributes its file path, so a file with several changed findings appears more
		// than once.
		List<UniformPath> affectedPaths = UniformPathCompatibilityUtil.convertCollection(CollectionUtils.filterAndMap(
				trackedFindingsByIdIndex.getValues(new ArrayList<>(findingIds)), Objects::nonNull,
				finding -> finding.getLocation().getUniformPath()));

		// Findings are read from the tracked findings index for the affected paths, grouped by
		// path, not only the findings named in the delta.
		SetMap<UniformPath, TrackedFinding> uniformPathToTrackedFindings = FindingsCountMetricUtils
				.createPathToFindingsMap(trackedFindingsIndex, affectedPaths);

		// The blacklist index is passed alongside the path-to-findings map, and an empty set is
		// given as the third argument.
		FindingsCountMetricUtils.persistMetrics(metricsIndex, blacklistIndex, CollectionUtils.emptySet(),
				uniformPathToTrackedFindings);

		// The processor has no return value; its whole effect is the writes to the metric index.
		return null;
	}
}
