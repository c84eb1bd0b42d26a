/*
 * Counts, for each path whose line coverage needs updating, how many top-level methods are
 * coverable and how many are covered, and stores both counts per path. A method is covered if any
 * line between its start and end is fully or partially covered. It is coverable if it is covered
 * or if any of those lines is coverable. Element content is fetched for the same paths in the same
 * order as the coverage infos, so both lists are read by one index.
 */
package com.melnevo.index.testcoverage;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** This processor synchronizes the test coverage metric into the index. */
@ASolmeRioProcessor
public class MethodCoverageMetricSynchronizer extends CoverageMetricSynchronizerBase {

	/** Name of coverable methods partition. */
	public static final String COVERABLE_METHODS_PARTITION = "test-coverable-methods";

	/** Name of covered methods partition. */
	public static final String COVERED_METHODS_PARTITION = "test-covered-methods";

	/** {@inheritDoc} */
	@Override
	protected void updateCoverageMetrics(KeyDelta contentDelta, KeyDelta lineCoverageDelta, KeyDelta probeCoverageDelta,
			CoveragePartitionGroup partitionGroup) throws StorageException {
		// Coverage infos arrive paired with their paths; the contents are fetched for the same
		// paths, so index i in both lists refers to one file.
		PairList<String, LineCoverageInfo> coverageInfos = getLineCoverageInfosToUpdate(partitionGroup, true);
		List<TokenElementInfo> elements = contentIndex.getValues(coverageInfos.extractFirstList());

		PairList<String, Double> coverableMethodsData = new PairList<>();
		PairList<String, Double> coveredMethodsData = new PairList<>();

		for (int i = 0; i < coverageInfos.size(); i++) {
			String uniformPath = coverageInfos.getFirst(i);
			TokenElementInfo element = elements.get(i);
			LineCoverageInfo coverage = coverageInfos.getSecond(i);
			insertMethodCoverage(uniformPath, element, coverage, coverableMethodsData, coveredMethodsData);
		}

		storeData(coverableMethodsData, coveredMethodsData, partitionGroup);
	}

	/** Obtain method coverage data from {@link LineCoverageInfo} */
	@SuppressWarnings("unchecked")
	private static void insertMethodCoverage(String uniformPath, TokenElementInfo element, LineCoverageInfo coverage,
			PairList<String, Double> coverableMethodsData, PairList<String, Double> coveredMethodsData) {
		// When the element has no entities, both counts stay 0, but the path is still recorded
		// with zeros.
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		int methodCount = 0;
		int coveredMethodCount = 0;
		if (entities != null) {
			List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMethodsNonRecursive(entities);

			// Fully and partially covered lines are merged, so a method with only partially
			// covered lines still counts as covered.
			Set<Integer> covered = CollectionUtils.unionSet(coverage.getFullyCoveredLines(),
					new Collection[] { coverage.getPartiallyCoveredLines() });
			Set<Integer> coverable = coverage.getAllCoverableLines();
			// Each method is counted at most once, and covered methods count in both totals; with
			// three methods where one has a partially covered line, one only coverable lines and
			// one no listed lines, methodCount is 2 and coveredMethodCount is 1.
			for (ShallowEntity method : methods) {
				if (isAnyMethodLineContained(method, covered)) {
					methodCount++;
					coveredMethodCount++;
				} else if (isAnyMethodLineContained(method, coverable)) {
					methodCount++;
				}
			}
		}

		coverableMethodsData.add(uniformPath, (double) methodCount);
		coveredMethodsData.add(uniformPath, (double) coveredMethodCount);
	}

	/** Returns whether the set contains any line of the method */
	private static boolean isAnyMethodLineContained(ShallowEntity method, Set<Integer> lines) {
		// The range includes both start and end line and is checked line by line, so the work
		// grows with method length.
		for (int line = method.getStartLine(); line <= method.getEndLine(); line++) {
			if (lines.contains(line)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected String getCoverablePartitionName() {
		return COVERABLE_METHODS_PARTITION;
	}

	@Override
	protected String getDefaultCoveredPartitionName() {
		return COVERED_METHODS_PARTITION;
	}

}
