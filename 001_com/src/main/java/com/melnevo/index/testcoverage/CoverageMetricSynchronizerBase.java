package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.preprocessor.PreprocessorFactory;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.ShallowParserException;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableStatementUtils;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.LineBasedCtcSkipPragmaFilter;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov.LcovExclusionFilter;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for line and probe coverage metric synchronizing.
 */
public abstract class CoverageMetricSynchronizerBase extends ContentIndexInputProcessorBase {

	/** Index to write the metrics to. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The index to write the metrics to.")
	public MetricsIndex metricsIndex;

	/** Coverage index to read line coverage info. */
	protected LineCoverageIndex lineCoverageIndex;

	/** Delta for line coverage info. */
	protected KeyDelta lineCoverageDelta;

	/** All configured coverage info groups. */
	private final List<CoveragePartitionGroup> coveragePartitionGroups = new ArrayList<>();

	/** Coverage index for probe coverage */
	protected ProbeCoverageIndex probeCoverageIndex;

	/** Delta for probe coverage info. */
	private KeyDelta probeCoverageDelta;

	/** Whether coverable partition data has already been stored. */
	private boolean coverableDataHasBeenStored = false;

	/** Sets the line coverage index and delta. */
	@ASolmeRioParameter(name = "line-coverage", description = "Connection to the line coverage data.", minOccurrences = 1, maxOccurrences = 1)
	public void setLineCoverageIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") LineCoverageIndex lineCoverageIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta lineCoverageChanges) {
		this.lineCoverageIndex = lineCoverageIndex;
		this.lineCoverageDelta = lineCoverageChanges;
	}

	/** Adds a coverage info group. */
	@ASolmeRioParameter(name = "coverage-group")
	public void addCoverageGroup(
			@ASolmeRioAttribute(name = "covered-partition") String coveredPartition,
			@ASolmeRioAttribute(name = "pattern") String pattern) {
		coveragePartitionGroups.add(new CoveragePartitionGroup(coveredPartition, pattern));
	}

	/** Sets the probe coverage index and delta */
	@ASolmeRioParameter(name = "probe-coverage", description = "Connection to the probe coverage data.", minOccurrences = 1, maxOccurrences = 1)
	public void setProbeCoverageIndexAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") ProbeCoverageIndex probeCoverageIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta probeCoverageChanges) {
		this.probeCoverageIndex = probeCoverageIndex;
		this.probeCoverageDelta = probeCoverageChanges;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// Without any configured group, one default group is added whose pattern ".*" matches
		// every coverage partition, so all reports are merged into the default covered partition.
		if (coveragePartitionGroups.isEmpty()) {
			addCoverageGroup(getDefaultCoveredPartitionName(), ".*");
		}

		// Deleted resources are purged from every partition before any group writes, so stale
		// values never remain for files that no longer exist.
		removeDeletedMetrics();

		for (CoveragePartitionGroup partitionGroup : coveragePartitionGroups) {
			updateCoverageMetrics(contentDelta, lineCoverageDelta, probeCoverageDelta, partitionGroup);
		}

		return null;
	}

	/** Returns the list of LineCoverageInfos that need to be updated */
	protected PairList<String, LineCoverageInfo> getLineCoverageInfosToUpdate(CoveragePartitionGroup partitionGroup,
			boolean includeMethodAccurate) throws StorageException {
		Set<String> keysToUpdate = getUniformPathsToUpdate(lineCoverageDelta);

		if (keysToUpdate.isEmpty()) {
			return new PairList<>();
		}

		return loadLineCoverageInfosWithCorrection(new ArrayList<>(keysToUpdate), partitionGroup,
				includeMethodAccurate);
	}

	/** Returns relevant uniform paths for an update from one or multiple deltas. */
	protected Set<String> getUniformPathsToUpdate(KeyDelta coverageDelta) {
		// Changed source files are included as well as changed coverage, because a content change
		// alters the coverable lines even when the report is unchanged.
		Set<String> keysToUpdate = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		// Coverage delta keys combine partition and path; splitting them and keeping only the
		// values yields the uniform paths, so one path reported in several partitions is updated
		// once.
		keysToUpdate.addAll(PartitionIndexBase.splitKeys(coverageDelta.getAddedOrChangedKeysAsStrings()).getValues());
		keysToUpdate.addAll(PartitionIndexBase.splitKeys(coverageDelta.getDeletedKeysAsStrings()).getValues());
		return keysToUpdate;
	}

	/** Updates all coverage metrics. */
	protected abstract void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta,
			KeyDelta probeCoverageDelta, CoveragePartitionGroup partitionGroup) throws SolmeRioException;

	/**
	 * Loads the {@link LineCoverageInfo} for a list of uniform paths and
	 * partition group and corrects them.
	 *
	 * @param uniformPaths
	 *            the uniform paths for which the line coverage infos are
	 *            requested.
	 * @param partitionGroup
	 *            the parition group to load line coverage for.
	 * @param includeMethodAccurate
	 *            If true, method accurate coverage is also included.
	 * @return a list of corrected line coverage infos.
	 * @throws StorageException
	 *             in case the data couldn't be read.
	 */
	protected PairList<String, LineCoverageInfo> loadLineCoverageInfosWithCorrection(List<String> uniformPaths,
			CoveragePartitionGroup partitionGroup, boolean includeMethodAccurate) throws StorageException {
		List<LineCoverageInfo> lineCoverageInfos = loadLineCoverageInfos(uniformPaths, partitionGroup,
				includeMethodAccurate);

		// The element infos come back aligned with uniformPaths; index i in both lists refers to
		// the same path, which the loop relies on.
		List<TokenElementInfo> elementInfos = contentIndex.getValues(uniformPaths);
		PairList<String, LineCoverageInfo> correctedLineCoverageInfos = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			TokenElementInfo tokenElementInfo = elementInfos.get(i);
			// Paths without a token element, such as deleted or unknown files, are skipped, so the
			// result can hold fewer entries than uniformPaths.
			if (tokenElementInfo != null) {
				LineCoverageInfo lineCoverageInfo = lineCoverageInfos.get(i);
				List<ShallowEntity> entities = getShallowEntitiesForLineCoverageCorrection(tokenElementInfo);
				boolean lineCoverageInfoPresent = lineCoverageInfo != null;
				if (!lineCoverageInfoPresent) {
					// A file with no coverage still gets an empty info so that its coverable lines
					// are counted, giving it zero covered lines rather than no metric at all.
					lineCoverageInfo = new LineCoverageInfo(false);
				}

				correctLineCoverage(tokenElementInfo, lineCoverageInfo, entities, lineCoverageInfoPresent);
				correctedLineCoverageInfos.add(uniformPaths.get(i), lineCoverageInfo);
			}
		}
		return correctedLineCoverageInfos;
	}

	/**
	 * Loads the coverage info for the given uniform paths from the line coverage
	 * index.
	 *
	 * This method also takes care of including only those coverage reports which
	 * belong to the given partition group and merges them together to get the
	 * overall coverage of a line.
	 *
	 * @return list of coverage infos in the order of the given uniform paths,
	 *         with <code>null</code> where no coverage was found.
	 */
	private List<LineCoverageInfo> loadLineCoverageInfos(List<String> uniformPaths,
			CoveragePartitionGroup partitionGroup, boolean includeMethodAccurate) throws StorageException {
		// The list is filled with nulls first so that results can be set by index in the order of
		// uniformPaths.
		List<LineCoverageInfo> lineCoverageInfos = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			lineCoverageInfos.add(null);
		}

		List<String> partitions = partitionGroup.filterPartitions(lineCoverageIndex.getPartitions());
		if (partitions.isEmpty()) {
			return lineCoverageInfos;
		}

		Map<String, Map<String, LineCoverageInfo>> partitionCoverageInfos = lineCoverageIndex
				.getCoverageInfos(partitions, uniformPaths);

		for (String partition : partitions) {
			for (int i = 0; i < uniformPaths.size(); i++) {
				// Every requested partition is expected to have an entry in the returned map, even
				// if that entry is empty; otherwise this call would fail on null.
				LineCoverageInfo partitionCoverage = partitionCoverageInfos.get(partition).get(uniformPaths.get(i));
				// Method-accurate reports are merged only when they are asked for; line-coverage
				// metrics pass false, so such reports never count there.
				if (partitionCoverage != null && (!partitionCoverage.isMethodAccurate() || includeMethodAccurate)) {
					if (lineCoverageInfos.get(i) == null) {
						// The first matching partition's info object is used directly and later
						// partitions are merged into it with addAll, so that object is changed in
						// place.
						lineCoverageInfos.set(i, partitionCoverage);
					} else {
						lineCoverageInfos.get(i).addAll(partitionCoverage);
					}
				}
			}
		}

		return lineCoverageInfos;
	}

	/**
	 * Corrects the coverage of the given line coverage info to the syntactic tree
	 * built by the given ShallowEntities and the information in the given token
	 * element.
	 *
	 * <p>
	 * After calling this method, the lineCoverageInfo's all coverable lines are set
	 * to the correct lines.
	 *
	 * @param elementInfo
	 *            the {@link org.solmerio.engine.index.shared.TokenElementInfo}
	 *            defining the coverable lines.
	 * @param coverageInfo
	 *            an uncorrected line coverage info.
	 * @param entities
	 *            shallow entities parsed from the element.
	 * @param coverageInfoPresent
	 *            true if a line coverage was present for the element, false if it
	 *            is empty.
	 */
	public static void correctLineCoverage(TokenElementInfo elementInfo, LineCoverageInfo coverageInfo,
			List<ShallowEntity> entities, boolean coverageInfoPresent) {
		// Unsupported languages are left exactly as the report gave them, because no entities can
		// be parsed to correct them.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return;
		}

		// count the statements that also include local declarations and
		// condition block control entities as Melnevo counts them as well.
		// Only count those statements which shallow parser would recognize as
		// such.
		Collection<ShallowEntity> coverableEntities = CoverableStatementUtils
				.filterNonCoverableStatements(ShallowEntityTraversalUtils.listEntitiesOfTypes(entities,
						EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE)));
		// This must run before the coverable lines are worked out, because those lines are taken
		// from coverableEntities.
		addLanguageDependentStatements(elementInfo, entities, coverableEntities);

		// every line that has a statement is considered coverable unless it
		// only contains braces
		Set<Integer> coverableLines;
		// Report lines are used as-is only when a report exists, the setting is enabled and the
		// language uses the C preprocessor; every other case derives the lines from entities.
		if (coverageInfoPresent && CoverableVolumeUtils.useCoverableLinesFromCoverageReports()
				&& PreprocessorFactory.C_PREPROCESSOR_LANGUAGES.contains(elementInfo.getLanguage())) {
			// For languages using the C preprocessor, we trust the coverage report to include the
			// exact coverable lines and do not try to imitate this behavior ourself.
			coverableLines = coverageInfo.getAllCoverableLines();
		} else {
			coverableLines = CoverableLineUtils.determineLinesFromEntities(elementInfo.getLanguage(), coverableEntities);

			if (elementInfo.getLanguage() == ELanguage.CPP) {
				removeExcludedLines(coverableLines, entities, elementInfo.getPreprocessedTokens());
			}
			if (coverageInfoPresent && CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())) {
				// If coverableVolumeFilter is set, we should filter the coverable lines to
				// consider when the uniform path contains information about C/C++.
				// We do, however, not have any other way to exclude coverable lines here, except
				// for taking the intersection with lines taken from coverage reports.
				coverableLines.retainAll(coverageInfo.getAllCoverableLines());
			}
		}

		// Coverage is extended to statements before the coverable lines are set, so the final
		// coverable set from this method is the one that remains.
		coverageInfo.extendCoverageToStatements(coverableEntities);
		coverageInfo.setCoverableLines(coverableLines);
	}

	/**
	 * Adds additional language-dependent shallow entities to the coverable
	 * entities.
	 */
	private static void addLanguageDependentStatements(TokenElementInfo elementInfo,
			List<ShallowEntity> parsedEntities, Collection<ShallowEntity> coverableEntities) {
		switch (elementInfo.getLanguage()) {
		case CPP:
			addCppConstructorsWithInitializerLists(parsedEntities, coverableEntities);
			break;
		default:
			// do nothing
		}
	}

	/**
	 * Adds constructors with initializer lists in C++ to the coverable
	 * statements. They are not parsed as STATEMENT entities but we
	 * need them to be counted as STATEMENTs.
	 */
	private static void addCppConstructorsWithInitializerLists(List<ShallowEntity> entities,
			Collection<ShallowEntity> coverableEntities) {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			// Only constructors with a colon among their own start tokens, meaning an initializer
			// list, are added; plain constructors stay uncountable.
			if ("constructor".equals(method.getSubtype()) && TokenStreamUtils
					.firstTokenOfType(method.ownStartTokens(), ETokenType.COLON) != -1) {
				coverableEntities.add(method);
			}
		}
	}

	/**
	 * Returns shallow entities used for the line coverage correction. If the
	 * CoverableVolumeFilter or the coverable lines from coverage reports are
	 * enabled, the entities are parsed with the C++ parser from all tokens.
	 * Otherwise the entities without preprocessor tokens are used.
	 */
	static List<ShallowEntity> getShallowEntitiesForLineCoverageCorrection(TokenElementInfo elementInfo) {
		// If either setting is active, the whole token stream, including preprocessor tokens, is
		// reparsed with the C++ parser, whatever the element's own language.
		if (!CoverableVolumeUtils.useCoverableVolumeFilterForCpp(elementInfo.getUniformPath())
				&& !CoverableVolumeUtils.useCoverableLinesFromCoverageReports()) {
			return elementInfo.getShallowEntitiesWithoutPreprocessorTokens();
		}

		try {
			return ShallowParserFactory.createParser(ELanguage.CPP).parseTopLevel(elementInfo.getTokens());
		} catch (ShallowParserException e) {
			// A C++ parser is always expected to exist, so a parse failure is treated as an
			// internal error and not as bad input.
			throw new AssertionError("Expecting C++ parser to be present!", e);
		}
	}

	/** Removes all coverable lines that are excluded. */
	private static void removeExcludedLines(Set<Integer> coverableLines, Collection<ShallowEntity> coverableEntities,
			List<IToken> tokens) {
		LineBasedCtcSkipPragmaFilter coverableLinesCtcFilter = new LineBasedCtcSkipPragmaFilter();
		ShallowEntityTraversalUtils.selectEntities(coverableEntities, coverableLinesCtcFilter);
		coverableLines.removeAll(coverableLinesCtcFilter.getLinesInCtcSkip());
		coverableLines.removeAll(LcovExclusionFilter.computeExcludedLines(tokens));
	}

	/** Removes metrics for deleted resources. */
	private void removeDeletedMetrics() throws StorageException {
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// The removal covers the coverable partition and every group's covered partition, not
			// only the partitions that currently hold data.
			metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), getAllPartitionNames());
		}
	}

	/** Returns the complete list of partition names, not just those in use. */
	private List<String> getAllPartitionNames() {
		List<String> partitionNames = new ArrayList<>();
		partitionNames.add(getCoverablePartitionName());

		for (CoveragePartitionGroup coverageGroup : coveragePartitionGroups) {
			partitionNames.add(coverageGroup.getCoveredPartition());
		}
		return partitionNames;
	}

	/**
	 * Stores the given data to the metrics index.
	 *
	 * @param coverableData
	 *            coverable elements data
	 * @param coveredData
	 *            covered elements data
	 * @param group
	 *            used to get the name of the coverage partition to store the data
	 *            to.
	 */
	protected void storeData(PairList<String, Double> coverableData, PairList<String, Double> coveredData,
			CoveragePartitionGroup group) throws StorageException {
		// With nothing to store, the first-store flag stays unset, so a later group can still
		// write the coverable partition.
		if (coverableData.isEmpty()) {
			return;
		}

		// we do not store the coverable lines partition for incremental
		// updates if we have another partition - otherwise the coverable lines
		// values might be overwritten
		if (coverableDataHasBeenStored) {
			metricsIndex.setValues(coveredData, group.getCoveredPartition());
		} else {
			coverableDataHasBeenStored = true;
			metricsIndex.setValues(Arrays.asList(coverableData, coveredData),
					Arrays.asList(getCoverablePartitionName(), group.getCoveredPartition()));
		}
	}

	/** Returns the name of the coverable partition. */
	protected abstract String getCoverablePartitionName();

	/** Returns the name of the default covered partition. */
	protected abstract String getDefaultCoveredPartitionName();

	/** Data structure for a covered info partition and corresponding regex. */
	protected static class CoveragePartitionGroup {

		/** Name of the coverage metric partition to write to. */
		private final String coveredPartition;

		/** Patterns matching relevant coverage info partitions. */
		private final Pattern pattern;

		public CoveragePartitionGroup(String coveredPartition, String pattern) {
			this.coveredPartition = coveredPartition;
			// Patterns are case-insensitive and have to match the whole partition name, so "unit"
			// does not match "unit-tests".
			this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		}

		/** Filters the given partitions to get those partitions relevant to this group. */
		public List<String> filterPartitions(List<String> partitions) {
			return CollectionUtils.filter(partitions, partition -> pattern.matcher(partition).matches());
		}

		public String getCoveredPartition() {
			return coveredPartition;
		}

		public Pattern getPattern() {
			return pattern;
		}
	}

}
