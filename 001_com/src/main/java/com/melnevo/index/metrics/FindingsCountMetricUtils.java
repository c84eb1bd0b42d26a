/*
 * Turns tracked findings, grouped by path, into per-path finding metrics and writes them to a
 * metrics index. createPathToFindingsMap builds that path-to-findings input from the tracked
 * findings index. persistMetrics first removes the metrics of deleted paths. It then has
 * collectFindingsData split each remaining path's findings into blacklisted and non-blacklisted
 * ones and gather the per-category values in a FindingsData holder. Finally it writes those values
 * once for each metric category and metric id.
 */
package com.melnevo.index.metrics;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.configuration.analyses.EMetricCategory;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility class to store finding count metrics.
 */
public class FindingsCountMetricUtils {

	/**
	 * Creates Set Map on paths to its corresponding Tracked Findings.
	 */
	public static SetMap<UniformPath, TrackedFinding> createPathToFindingsMap(TrackedFindingsIndex trackedFindingsIndex,
			List<UniformPath> affectedPaths) throws StorageException {
		SetMap<UniformPath, TrackedFinding> uniformPathToTrackedFindings = new SetMap<>(IdentityHashSet::new);

		// The result list is read by position, so entry i belongs to affectedPaths.get(i). A null
		// entry means the path has no stored findings, and it gets no key in the map.
		List<ArrayList<TrackedFinding>> trackedFindings = trackedFindingsIndex.getValuesForUniformPaths(affectedPaths);
		for (int i = 0; i < affectedPaths.size(); i++) {
			if (trackedFindings.get(i) != null) {
				uniformPathToTrackedFindings.addAll(affectedPaths.get(i), trackedFindings.get(i));
			}
		}
		return uniformPathToTrackedFindings;
	}

	/**
	 * Persists metrics for finding count, finding summary, blacklist counts and complete blacklist count.
	 */
	public static void persistMetrics(MetricsIndex metricsIndex, FindingBlacklistIndex blacklistIndex,
			Set<UniformPath> deletedKeys, SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath)
			throws StorageException {
		// Removal runs before any new values are set, so deleted paths lose the metrics of every
		// category; collectFindingsData also skips them so they are not written again.
		metricsIndex.removeEntriesForUniformPaths(deletedKeys, EMetricCategory.ALL_IDS);

		FindingsData findingsData = collectFindingsData(deletedKeys, blacklistIndex, findingsToPersistForUniformPath);

		// Each category gets five metric ids written; a category with no collected data writes an
		// empty list.
		for (EMetricCategory metricsCategory : EMetricCategory.values()) {
			metricsIndex.setValuesForUniformPaths(findingsData.getFindingsCount(metricsCategory),
					metricsCategory.getFindingsCountId());
			metricsIndex.setValuesForUniformPaths(findingsData.getFindingSummary(metricsCategory),
					metricsCategory.getFindingsSummaryId());
			metricsIndex.setValuesForUniformPaths(findingsData.getBlacklistCount(metricsCategory,
					EFindingBlacklistType.TOLERATION), metricsCategory.getToleratedBlacklistCountId());
			metricsIndex.setValuesForUniformPaths(findingsData.getBlacklistCount(metricsCategory,
					EFindingBlacklistType.FALSE_POSITIVE), metricsCategory.getFalsePositiveBlacklistCountId());
			metricsIndex.setValuesForUniformPaths(findingsData.getCompleteBlacklistCount(metricsCategory),
					metricsCategory.getCompleteBlacklistCountId());
		}
	}

	private static FindingsData collectFindingsData(Set<UniformPath> deletedKeys, FindingBlacklistIndex blacklistIndex,
			SetMap<UniformPath, TrackedFinding> findingsToPersistForUniformPath) throws StorageException {
		// All blacklist keys are loaded once so each finding needs only a set lookup; the full
		// blacklist info is fetched only for findings whose id matches.
		Set<String> blacklistedFindingIds = new HashSet<>(blacklistIndex.getAllKeys());

		FindingsData findingsData = new FindingsData();
		for (UniformPath key : findingsToPersistForUniformPath.getKeys()) {
			if (deletedKeys.contains(key)) {
				continue;
			}

			Set<TrackedFinding> findings = new HashSet<>();
			Map<TrackedFinding, FindingBlacklistInfo> blacklistedFindings = new HashMap<>();
			for (TrackedFinding finding : findingsToPersistForUniformPath.getCollection(key)) {
				// A blacklisted finding feeds only the blacklist counts, never the finding count
				// or summary of its path.
				if (blacklistedFindingIds.contains(finding.getId())) {
					blacklistedFindings.put(finding, blacklistIndex.getValue(finding.getId()));
				} else {
					findings.add(finding);
				}
			}

			for (EMetricCategory metricsCategory : EMetricCategory.values()) {
				// Example: a path with non-blacklisted RED, RED and YELLOW findings gets count 2
				// for the RED category and 3 for ALL, assuming those categories map to those
				// colors.
				List<TrackedFinding> findingsForCategory = CollectionUtils.filter(findings,
						hasCategory(metricsCategory));
				findingsData.addFindingCount(metricsCategory, key, findingsForCategory.size());
				findingsData.addFindingSummary(metricsCategory, key, createFindingsSummary(findingsForCategory));

				// Counts this category's blacklisted findings per blacklist type; the loop below
				// writes 0 for types absent from the grouping, so every path gets a value for
				// every type.
				Map<EFindingBlacklistType, Long> blacklistCount = blacklistedFindings.entrySet().stream()
						.filter(CollectionUtils.onKey(hasCategory(metricsCategory))).collect(
								Collectors.groupingBy(pair -> pair.getValue().getType(), Collectors.counting()));
				for (EFindingBlacklistType blacklistType : EFindingBlacklistType.values()) {
					findingsData.addBlacklistCount(metricsCategory, blacklistType, key,
							blacklistCount.getOrDefault(blacklistType, 0L));
				}
			}
		}
		return findingsData;
	}

	private static Predicate<TrackedFinding> hasCategory(EMetricCategory metricCategory) {
		// ALL accepts every finding; any other category accepts findings whose assessment equals
		// the category's traffic light color.
		if (metricCategory == EMetricCategory.ALL) {
			return ignored -> true;
		}
		return hasColor(metricCategory.getTrafficLightColor());
	}

	private static Predicate<TrackedFinding> hasColor(ETrafficLightColor trafficLightColor) {
		return finding -> finding.getAssessment() == trafficLightColor;
	}

	/**
	 * Counts findings per category name, e.g. two findings named a and one named b give a:2, b:1.
	 */
	private static CounterSet<String> createFindingsSummary(List<TrackedFinding> findings) {
		CounterSet<String> summary = new CounterSet<>();
		findings.forEach(finding -> summary.inc(finding.getCategoryName()));
		return summary;
	}

	/**
	 * Accumulates per metric category a map from path to value; collectFindingsData fills it and
	 * persistMetrics reads it.
	 */
	private static final class FindingsData {
		private final Map<EMetricCategory, Map<UniformPath, Double>> findingsCounts = new HashMap<>();
		private final Map<EMetricCategory, Map<UniformPath, CounterSet<String>>> findingsSummaries = new HashMap<>();
		private final Map<EMetricCategory, Map<EFindingBlacklistType, Map<UniformPath, Double>>> blacklistCounts = new HashMap<>();

		void addFindingCount(EMetricCategory metricCategory, UniformPath uniformPath, double count) {
			// Double::sum only matters if the same path is added twice for a category;
			// collectFindingsData visits each path once per category, so the value is simply
			// stored.
			findingsCounts.computeIfAbsent(metricCategory, ignored -> new HashMap<>())
					.merge(uniformPath, count, Double::sum);
		}

		PairList<UniformPath, Double> getFindingsCount(EMetricCategory metricCategory) {
			// Copies the category's path map into a pair list; a category never added yields an
			// empty list.
			return Optional.ofNullable(findingsCounts.get(metricCategory)).map(PairList::new)
					.orElseGet(PairList::emptyPairList);
		}

		void addFindingSummary(EMetricCategory metricCategory, UniformPath uniformPath, CounterSet counterSet) {
			findingsSummaries.computeIfAbsent(metricCategory, ignored -> new HashMap<>())
					.merge(uniformPath, counterSet, (c1, c2) -> {
						c1.add(c2);
						return c1;
					});
		}

		PairList<UniformPath, CounterSet<String>> getFindingSummary(EMetricCategory metricCategory) {
			return Optional.ofNullable(findingsSummaries.get(metricCategory)).map(PairList::new)
					.orElseGet(PairList::emptyPairList);
		}

		void addBlacklistCount(EMetricCategory metricCategory, EFindingBlacklistType blacklistType,
				UniformPath uniformPath, double count) {
			// Two levels are created on demand: category to blacklist type, then type to path map.
			blacklistCounts.computeIfAbsent(metricCategory, ignored -> new EnumMap<>(EFindingBlacklistType.class))
					.computeIfAbsent(blacklistType, ignored -> new HashMap<>())
					.merge(uniformPath, count, Double::sum);
		}

		PairList<UniformPath, Double> getBlacklistCount(EMetricCategory metricCategory,
				EFindingBlacklistType blacklistType) {
			return Optional.ofNullable(blacklistCounts.get(metricCategory)).map(m -> m.get(blacklistType))
					.map(PairList::new).orElseGet(PairList::emptyPairList);
		}

		PairList<UniformPath, Double> getCompleteBlacklistCount(EMetricCategory metricCategory) {
			// Sums each path over all blacklist types by reducing the per-type path maps. Example:
			// 2 tolerated and 1 false positive on one path give 3. A category with no blacklist
			// data gives an empty list.
			return blacklistCounts.getOrDefault(metricCategory, Collections.emptyMap()).values().stream()
					.reduce(combineMaps(Double::sum)).map(PairList::new).orElseGet(PairList::emptyPairList);
		}

		private static <K, V> BinaryOperator<Map<K, V>> combineMaps(
				BiFunction<? super V, ? super V, ? extends V> valueCombiner) {
			return (m1, m2) -> {
				// Starts from a copy of m1, so merging never changes the per-type maps held in
				// blacklistCounts.
				Map<K, V> result = new HashMap<>(m1);
				for (Map.Entry<K, V> kvEntry : m2.entrySet()) {
					result.merge(kvEntry.getKey(), kvEntry.getValue(), valueCombiner);
				}
				return result;
			};
		}
	}
}
