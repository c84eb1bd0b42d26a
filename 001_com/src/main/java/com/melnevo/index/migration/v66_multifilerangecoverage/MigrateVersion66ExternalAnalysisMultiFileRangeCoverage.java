/*
 * Turns stored multi-file range coverage into line coverage for storage version 66. Only entries
 * whose key splits into a partition and a path starting with -test- are changed. Their value is
 * deserialized through classNameMigrator into an ExternalAnalysisResults map. Every
 * MultiFileRangeCoverage result in each list is replaced by one that holds line numbers, and the
 * map is serialized again. Every other value is returned unchanged.
 */
package com.melnevo.index.migration.v66_multifilerangecoverage;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.UnmigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MultiFileRangeCoverageInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48Range;
import com.melnevo.index.migration.v66_multifilerangecoverage.migrated.MigratedV66ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v66_multifilerangecoverage.migrated.MigratedV66MultiFileRangeCoverageInfo;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestExecution;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ManagedIntArray;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestExecution;

import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This migration performs the following steps.
 * <ul>
 * <li>Inside every result list of {@link MigratedV48ExternalAnalysisResults} stored under a test key,
 * replace each {@link MigratedV48ExternalAnalysisResultMultiFileRangeCoverage} by the new
 * {@link MigratedV66ExternalAnalysisResultMultiFileRangeCoverage} using {@link #migrateMultiFileRangeCoverage}, which
 * converts the covered ranges into covered line numbers.</li>
 * </ul>
 */
public class MigrateVersion66ExternalAnalysisMultiFileRangeCoverage extends BranchBasedStoreBatchMigratorBase {

	/**
	 * Passed to String.split as a regular expression, which matches two literal hash signs.
	 */
	private static final String PARTITION_SEPARATOR = "##";

	private static final String TEST_PREFIX = "-test-";

	/**
	 * Holds the constructor's registrations and is used both to read and to write test entry
	 * values.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	public MigrateVersion66ExternalAnalysisMultiFileRangeCoverage() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V66, true);

		// The coverage-info name and the coverage-result name are each registered twice: as
		// unmigrated with the V48 shape and as migrated with the V66 shape. migrateValue expects
		// deserialized coverage results to arrive as
		// MigratedV48ExternalAnalysisResultMultiFileRangeCoverage and checks for that type with
		// instanceof.
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo",
				V48MultiFileRangeCoverageInfo.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo",
				MigratedV66MultiFileRangeCoverageInfo.class);

		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
				MigratedV66ExternalAnalysisResultMultiFileRangeCoverage.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
				MigratedV48ExternalAnalysisResultMultiFileRangeCoverage.class);
		// The remaining names are registered as intermediate, each with one local class. They
		// cover the types nested in a results map: result base classes, test details and
		// executions, the execution result, ranges and int lists.
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults",
				MigratedV48ExternalAnalysisResults.class);

		classNameMigrator.registerIntermediateClass("com.melnevo.index.external.ExternalAnalysisResult",
				UnmigratedV48ExternalAnalysisResult.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult",
				MigratedV48ExternalAnalysisResult.class);

		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails",
				V66ExternalAnalysisResultTestDetails.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
				V66ExternalAnalysisResultTestExecution.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.TestDetails",
				V66TestDetails.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.TestExecution",
				V66TestExecution.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.ETestExecutionResult",
				V48ETestExecutionResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.math.Range", V48Range.class);

		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.IntList", V66IntList.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ManagedIntArray",
				V66ManagedIntArray.class);
	}

	@Override
	public byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);

		if (shouldMigrateEntry(key)) {
			// Every test key's value must hold an ExternalAnalysisResults object, or this cast
			// fails.
			MigratedV48ExternalAnalysisResults result = (MigratedV48ExternalAnalysisResults) classNameMigrator.deserialize(value);

			for (List<MigratedV48ExternalAnalysisResult<?>> analysisResults : result.results.values()) {
				// The converted results are built before removeIf runs, because removing first
				// would leave nothing to convert. Each list is changed in place: the other results
				// keep their order and the new coverage results go at the end.
				List<MigratedV66ExternalAnalysisResultMultiFileRangeCoverage> migratedCoverage = CollectionUtils.filterAndMap(
						analysisResults,
						r -> (r instanceof MigratedV48ExternalAnalysisResultMultiFileRangeCoverage),
						r -> migrateMultiFileRangeCoverage((MigratedV48ExternalAnalysisResultMultiFileRangeCoverage) r)
				);
				analysisResults.removeIf(r -> (r instanceof MigratedV48ExternalAnalysisResultMultiFileRangeCoverage));
				analysisResults.addAll(migratedCoverage);
			}

			return classNameMigrator.serialize(result);
		} else {
			return value;
		}
	}

	private static MigratedV66ExternalAnalysisResultMultiFileRangeCoverage migrateMultiFileRangeCoverage(
			MigratedV48ExternalAnalysisResultMultiFileRangeCoverage multiFileRangeCoverage) {

		// The new info keeps the old timestamp and receives one line list per uniform path.
		MigratedV66MultiFileRangeCoverageInfo info = new MigratedV66MultiFileRangeCoverageInfo(
				multiFileRangeCoverage.coverageInfo.timestamp);

		multiFileRangeCoverage.coverageInfo.uniformPathToRanges.forEach((path, ranges) -> {
			// Line numbers are appended range by range in the order the ranges come. They are not
			// sorted or merged here.
			V66IntList lines = new V66IntList();
			for (V48Range range : ranges) {
				// Calculate the linenumbers from its lower to its upper borders, including both ends
				for (int lineNumber = (int) Math.round(range.lower); lineNumber <= Math.round(range.upper); lineNumber++) {
					lines.add(lineNumber);
				}
			}
			info.setLineCoverage(path, lines);
		});

		return new MigratedV66ExternalAnalysisResultMultiFileRangeCoverage(info);
	}

	private static boolean shouldMigrateEntry(String originalKey) {
		PartitionAndPath partitionAndPath = splitKey(originalKey);
		if (partitionAndPath == null) {
			// Keys like the commit and partition-list objects can't be split
			return false;
		}

		// True only for test entries. Unsplittable keys and other paths keep their value as it is.
		return partitionAndPath.getUniformPath().startsWith(TEST_PREFIX);
	}

	private static PartitionAndPath splitKey(String originalKey) {
		// Exactly two parts are needed. Keys with no separator, more than one separator, or a
		// trailing one (split drops the empty last part) return null.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}

}
