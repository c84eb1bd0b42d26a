/*
 * Rewrites stored external analysis results so that multi-file range coverage written in the v66
 * layout is stored again in the v78 layout. For each entry, migrateValue decodes the key and
 * splits it on the partition separator. Only keys with exactly two parts whose uniform path starts
 * with the test prefix are deserialized through the class name migrator that the constructor sets
 * up. Within every result list, each v66 coverage result is replaced by a v78 one carrying the
 * same timestamp and file-to-ranges map. The whole results object is then serialized again, and
 * all other entries are returned byte for byte.
 */
package com.melnevo.index.migration.v78_multifilerangecoverage;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48Range;
import com.melnevo.index.migration.v66_multifilerangecoverage.migrated.MigratedV66ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v66_multifilerangecoverage.migrated.MigratedV66MultiFileRangeCoverageInfo;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestExecution;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ManagedIntArray;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestExecution;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78MultiFileRangeCoverageInfo;

import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Loads the old serialized coverage info into a new object compatible with v78 and stores it again.
 */
public class MigrateVersion78ExternalAnalysisMultiFileRangeCoverage extends BranchBasedStoreBatchMigratorBase {

	/**
	 * Separates partition from uniform path in entry keys; as a split regex it has no special
	 * characters, so "p##-test-a" splits into "p" and "-test-a".
	 */
	private static final String PARTITION_SEPARATOR = "##";

	/**
	 * Only entries whose uniform path starts with this prefix are rewritten.
	 */
	private static final String TEST_PREFIX = "-test-";

	/** The class name migrator */
	private final ClassNameMigrator classNameMigrator;

	/** Constructor */
	public MigrateVersion78ExternalAnalysisMultiFileRangeCoverage() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V78, true);

		classNameMigrator = new ClassNameMigrator();

		// The same class name is registered with the v66 class as its unmigrated form and the v78
		// class as its migrated form, matching the v66 object migrateValue reads and the v78
		// object it writes back.
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo",
				MigratedV66MultiFileRangeCoverageInfo.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo",
				MigratedV78MultiFileRangeCoverageInfo.class);

		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
				MigratedV78ExternalAnalysisResultMultiFileRangeCoverage.class);
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
				MigratedV66ExternalAnalysisResultMultiFileRangeCoverage.class);

		// Every other class name that can occur inside a stored results object is paired with a
		// local class, so lists holding test details, test executions or ranges can still be read
		// and written back.
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults",
				MigratedV48ExternalAnalysisResults.class);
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
		// Both names are needed because V66IntList extends the serializable V66ManagedIntArray,
		// whose size and array fields are part of each list's serialized form.
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.IntList", V66IntList.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ManagedIntArray",
				V66ManagedIntArray.class);
	}

	@Override
	public byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);
		// Non-matching keys keep their original bytes without being deserialized.
		if (!shouldMigrateEntry(key)) {
			return value;
		}

		// The cast requires every test entry value to be a results object; any other type throws
		// ClassCastException.
		MigratedV48ExternalAnalysisResults result = (MigratedV48ExternalAnalysisResults) classNameMigrator
				.deserialize(value);

		// Each list is changed in place, so the lists in the results map must be mutable.
		for (List<MigratedV48ExternalAnalysisResult<?>> analysisResults : result.results.values()) {
			// The v78 replacements are built before removeIf drops the originals, and addAll then
			// appends them at the end: a list [A, C66, B] becomes [A, B, C78].
			List<MigratedV78ExternalAnalysisResultMultiFileRangeCoverage> migratedCoverage = CollectionUtils
					.filterAndMap(analysisResults,
							r -> r instanceof MigratedV66ExternalAnalysisResultMultiFileRangeCoverage,
							r -> migrateMultiFileRangeCoverage(
									(MigratedV66ExternalAnalysisResultMultiFileRangeCoverage) r));
			analysisResults.removeIf(r -> r instanceof MigratedV66ExternalAnalysisResultMultiFileRangeCoverage);
			analysisResults.addAll(migratedCoverage);
		}

		// Serializes the whole results object again, including entries that did not change.
		return classNameMigrator.serialize(result);
	}

	private static MigratedV78ExternalAnalysisResultMultiFileRangeCoverage migrateMultiFileRangeCoverage(
			MigratedV66ExternalAnalysisResultMultiFileRangeCoverage multiFileRangeCoverage) {
		// The v78 info receives the v66 map itself, not a copy, together with the unchanged
		// timestamp.
		MigratedV78MultiFileRangeCoverageInfo info = new MigratedV78MultiFileRangeCoverageInfo(
				multiFileRangeCoverage.coverageInfo.timestamp, multiFileRangeCoverage.coverageInfo.uniformPathToRanges);
		return new MigratedV78ExternalAnalysisResultMultiFileRangeCoverage(info);
	}

	private static boolean shouldMigrateEntry(String originalKey) {
		PartitionAndPath partitionAndPath = splitKey(originalKey);

		// Keys that do not split into exactly two parts are left alone.
		if (partitionAndPath == null) {
			return false;
		}

		// For example, "p##-test-foo" is migrated but "p##src/foo" is not.
		return partitionAndPath.getUniformPath().startsWith(TEST_PREFIX);
	}

	private static PartitionAndPath splitKey(String originalKey) {
		// String.split drops trailing empty strings, so "p##" yields one part and "a##b##c" yields
		// three; both return null.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}

}
