package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TestGapLineCoverageUtils;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses the coverage report output by the SAP coverage tool. Each line consists of a feature (SCOV ID) and its count,
 * separated by the last {@code ->} in the line. Leading lines starting with {@code #} are options; only
 * {@code #all-delta=<boolean>} is supported, which marks the counts as deltas.
 * <p>
 * The features with a positive count are mapped to methods via the {@link AbapScovMethodMappingIndex}, and these
 * methods are regarded as covered.
 */
public class SapCoverageReportParser extends CoverageReportParserBase
		implements IAbapScovHandlingParser, IUsageDataProvider {

	/**
	 * Used to cut the separator off after the count part, e.g. "a->b->5" has count "5" and feature
	 * "a->b".
	 */
	private static final int COVERAGE_FILE_COUNT_SEPARATOR_LENGTH = "->".length();

	/**
	 * Index that can retrieve the corresponding {@link MethodLocation}s from #SCOV IDs.
	 */
	private AbapScovMethodMappingIndex mappingIndex;

	/**
	 * Map from features to their respective counts obtained during parsing of the provided
	 * {@link #parseCoverageReport(String, CoverageInfoRetriever) coverage report}.
	 */
	private FeatureCountsMap featureCounts;

	/**
	 * List of only those features which have been covered in the current run.
	 */
	private List<String> featuresWithPositiveCounts;

	/**
	 * List of method sets that correspond to the {@link #featuresWithPositiveCounts} and were retrieved from the
	 * mapping-{@link #mappingIndex}.
	 */
	private List<Set<MethodLocation>> methodSets;

	/**
	 * Union of all the locations in the {@link #methodSets}.
	 */
	private Set<MethodLocation> methodLocations;

	@Override
	public void setAbapScovMethodMappingIndex(AbapScovMethodMappingIndex index) {
		this.mappingIndex = index;
	}

	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		// The index must have been set through setAbapScovMethodMappingIndex before parsing.
		CCSMAssert.isNotNull(mappingIndex, "Mapping index not properly initialized!");

		try {
			// Stored in fields because extractUsageDataDelta reads these results later, so it has
			// to run after parsing on the same instance.
			featureCounts = parseFeaturesToCountsMap(report);
			convertFeaturesToCoverage(retriever, featureCounts);
		} catch (StorageException e) {
			throw new ReportParserException(e);
		}
	}

	private void convertFeaturesToCoverage(CoverageInfoRetriever retriever, FeatureCountsMap featureCountsMap)
			throws StorageException {
		// Counts of zero or below are dropped. mapFeatureDeltasToMethodDeltas pairs this list with
		// methodSets by index.
		featuresWithPositiveCounts = CollectionUtils.filter(featureCountsMap.featuresToCounts.keySet(),
				feature -> featureCountsMap.featuresToCounts.get(feature) > 0);
		methodSets = mappingIndex.getMappings(featuresWithPositiveCounts);
		methodLocations = CollectionUtils.unionSetAll(methodSets);
		Map<String, List<MethodLocation>> locationsByUniformPath = methodLocations.stream()
				.collect(Collectors.groupingBy(MethodLocation::getUniformPath));
		List<String> uniformPaths = new ArrayList<>(locationsByUniformPath.keySet());
		// The loop reads this list by the same index as uniformPaths; a null entry means no
		// content was found for that path.
		List<TokenElementInfo> elements = tokenElementIndex.getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			TokenElementInfo element = elements.get(i);
			if (element == null) {
				LOGGER.error("Could not obtain content for '" + uniformPath + "'. Coverage discarded for this file.");
				continue;
			}

			LineCoverageInfo lineCoverageInfo = retriever.getOrCreateLineCoverageInfo(uniformPath);
			lineCoverageInfo.setMethodAccurate(true);
			TestGapLineCoverageUtils.appendToLineCoverageInfo(element, locationsByUniformPath.get(uniformPath),
					lineCoverageInfo);
		}
	}

	private static FeatureCountsMap parseFeaturesToCountsMap(String report) throws ReportParserException {
		FeatureCountsMap result = new FeatureCountsMap();
		boolean isOptionParsing = true;
		// Empty lines are skipped. Options are only recognised before the first count line, and a
		// later "#" line is parsed as a feature.
		for (String line : StringUtils.splitLinesAsList(report)) {
			if (StringUtils.isEmpty(line)) {
				continue;
			}

			if (isOptionParsing && line.startsWith("#")) {
				parseOption(line, result);
				continue;
			}

			isOptionParsing = false;
			String countPart = StringUtils.getLastPart(line, "->");
			String feature = line.substring(0,
					line.length() - countPart.length() - COVERAGE_FILE_COUNT_SEPARATOR_LENGTH);
			try {
				// A repeated feature keeps the last count. Long.parseLong rejects surrounding
				// spaces, so "a-> 5" fails.
				result.featuresToCounts.put(feature, Long.parseLong(countPart));
			} catch (NumberFormatException e) {
				throw new ReportParserException("Invalid report format: " + countPart + " is not a valid count!", e);
			}
		}
		return result;
	}

	private static void parseOption(String optionLine, FeatureCountsMap result) throws ReportParserException {
		if (optionLine.startsWith("#all-delta=")) {
			// Anything other than "true" (ignoring case) yields false.
			boolean value = Boolean.parseBoolean(StringUtils.stripPrefix(optionLine, "#all-delta="));
			result.isAllDelta = value;
			return;
		}
		// Any other option line rejects the whole report.
		throw new ReportParserException("Unsupported option line in coverage report: " + optionLine);
	}

	@Override
	public PairList<MethodLocation, Long> extractUsageDataDelta(Optional<String> previousReportContent)
			throws ReportParserException {
		Map<String, Long> featureDeltas = determineFeatureDeltas(previousReportContent);
		Map<MethodLocation, Long> methodDeltas = mapFeatureDeltasToMethodDeltas(featureDeltas,
				featuresWithPositiveCounts, methodSets);

		PairList<MethodLocation, Long> locationAndDeltas = new PairList<>();
		// Every location came from one of methodSets, so each one has a summed delta.
		for (MethodLocation newId : methodLocations) {
			locationAndDeltas.add(newId, methodDeltas.get(newId));
		}

		return locationAndDeltas;
	}

	/**
	 * Takes the features and their deltas also provided as parameters and maps them to their corresponding methods
	 * provided the respective method IDs for each feature.
	 */
	static Map<MethodLocation, Long> mapFeatureDeltasToMethodDeltas(Map<String, Long> featureDeltas,
			List<String> features, List<Set<MethodLocation>> methodSets) {
		List<String> unmappedFeatures = new ArrayList<>();
		Map<MethodLocation, Long> methodDeltas = new HashMap<>();
		for (int i = 0; i < features.size(); i++) {
			// featureDeltas holds every feature of the current report, so this unboxing finds a
			// value.
			long featureDelta = featureDeltas.get(features.get(i));
			Set<MethodLocation> methodLocations = methodSets.get(i);
			if (methodLocations.isEmpty()) {
				unmappedFeatures.add(features.get(i));
			}

			for (MethodLocation location : methodLocations) {
				// Features that share a method add up: deltas 3 and 4 for one method give 7.
				methodDeltas.merge(location, featureDelta, Long::sum);
			}
		}

		if (!unmappedFeatures.isEmpty()) {
			LOGGER.warn("Could not map the following SCOV IDs to methods in the code: " + unmappedFeatures);
		}

		return methodDeltas;
	}

	private Map<String, Long> determineFeatureDeltas(Optional<String> previousReportContent)
			throws ReportParserException {
		// With all-delta set or no previous report, the uploaded counts are used directly as
		// deltas.
		if (featureCounts.isAllDelta || !previousReportContent.isPresent()) {
			return featureCounts.featuresToCounts;
		}

		// The previous report's own all-delta option is not consulted; only its counts are used.
		Map<String, Long> previousFeatureCounts = parseFeaturesToCountsMap(previousReportContent.get()).featuresToCounts;
		Map<String, Long> deltaCounts = new HashMap<>();
		featureCounts.featuresToCounts.forEach((feature, uploadedCount) -> {
			// A feature missing from the previous report counts from 0.
			long previousCount = previousFeatureCounts.getOrDefault(feature, 0L);
			long delta = uploadedCount - previousCount;
			// A count lower than before is taken as a new total: previous 10 and uploaded 4 give
			// 4, not -6.
			if (delta < 0) {
				delta = uploadedCount;
			}

			deltaCounts.put(feature, delta);
		});

		return deltaCounts;
	}

	/**
	 * Encapsulates a set of counts for features which can either be interpreted as deltas or total numbers of covered
	 * features, depending
	 * on the {@link #isAllDelta} flag.
	 */
	private static class FeatureCountsMap {

		/** Whether the counts are deltas. Absolute counts are assumed if not specified otherwise. */
		private boolean isAllDelta = false;

		/** The Map feature ID/count-pairs, either as plain counts or as deltas, interpreted by {@link #isAllDelta}. */
		private final Map<String, Long> featuresToCounts = new HashMap<>();

	}
}
