/*
 * Rewrites each value of a branch-based store into the v48 layout for external analysis results.
 * The constructor loads one ClassNameMigrator with mappings from old fully qualified class names
 * to local classes, grouped as intermediate, unmigrated and migrated registrations. migrateValue
 * uses that migrator to read and write values, choosing a path by key. The partition-list entry
 * passes through untouched, and the commit entry is read and rebuilt. Every other value is read as
 * one old result and split into a MigratedV48ExternalAnalysisResults container that holds one
 * typed part per populated field. The migrator is the only shared state: it is filled once in the
 * constructor and used by every later call.
 */
package com.melnevo.index.migration.v48_external_analysis_result;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultDependencyInfo;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultFindings;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultIssues;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultLibraryTypes;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultLineCoverage;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultMetricSchemaChange;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultMetrics;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultProbeCoverage;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultProcessStepInfo;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultReport;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultTestDetails;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultTestExecution;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.UnmigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48Assessment;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ByteArrayWrapper;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48CoverageProbeBase;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48DecisionProbe;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48DecisionProbeConfiguration;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48DetachedFinding;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48EMetricProperty;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48EMetricValueType;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETrafficLightColor;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ElementLocation;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalDependencyInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ExternalProcessStepInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48IndexFinding;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48LineCoverageInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48McDcCondition;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MetricDirectorySchemaEntry;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MetricSchemaChangeEntry;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MultiFileRangeCoverageInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48PairList;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ProbeCoverageInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48Range;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48SimpleStatementCoverageProbe;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48StatementPathElement;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48StorageKey;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MelnevoIssue;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48TestCase;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48TestDetails;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48TestExecution;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48TextRegionLocation;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Migration for external analysis results
 */
public class MigrateV48ExternalAnalysisResult extends BranchBasedStoreBatchMigratorBase {

	/**
	 * Single migrator used for every deserialize and serialize call in migrateValue. Any class
	 * that can appear in a stored value must be registered here before the first value is
	 * migrated, and the constructor guarantees that by doing all registrations.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	public MigrateV48ExternalAnalysisResult() {
		// Binds this migrator to the v48 storage system version and passes the base class a fixed
		// true flag.
		super(EStorageSystemVersion.STORAGE_SYSTEM_V48, true);

		// Intermediate registrations map each old class name to a local V48 copy, so types nested
		// inside stored objects can be resolved when a value is deserialized. A nested type that
		// appears in stored data but is left out of this list would not map to a local class.
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.assessment.Assessment",
				V48Assessment.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.CoverageProbeBase",
				V48CoverageProbeBase.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.commons.findings.DetachedFinding",
				V48DetachedFinding.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.EMetricProperty",
				V48EMetricProperty.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.EMetricValueType",
				V48EMetricValueType.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.ETestExecutionResult",
				V48ETestExecutionResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.assessment.ETrafficLightColor",
				V48ETrafficLightColor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.commons.findings.location.ElementLocation",
				V48ElementLocation.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ExternalDependencyInfo",
				V48ExternalDependencyInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.ExternalProcessStepInfo",
				V48ExternalProcessStepInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.IndexFinding",
				V48IndexFinding.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.LineCoverageInfo",
				V48LineCoverageInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.MetricDirectorySchemaEntry",
				V48MetricDirectorySchemaEntry.class);
		// Nested types are registered under their binary name with a dollar sign, which is the
		// form Java uses for a nested class name. The old name here is
		// MetricDirectorySchemaEntry$EAggregation, mapped to the nested V48EAggregation enum.
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.MetricDirectorySchemaEntry$EAggregation",
				V48MetricDirectorySchemaEntry.V48EAggregation.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry",
				V48MetricSchemaChangeEntry.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo", V48MultiFileRangeCoverageInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.PairList",
				V48PairList.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo",
				V48ProbeCoverageInfo.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.sourcecode.coverage.SimpleStatementCoverageProbe",
				V48SimpleStatementCoverageProbe.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.McDcCondition",
				V48McDcCondition.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.DecisionProbe",
				V48DecisionProbe.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.DecisionProbeConfiguration",
				V48DecisionProbeConfiguration.class);
		// Range and the other general-purpose helper types are listed too, because stored results
		// can contain them as field values.
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.math.Range", V48Range.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.commons.findings.StatementPathElement",
				V48StatementPathElement.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.MelnevoIssue",
				V48MelnevoIssue.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.per.test.TestCase",
				V48TestCase.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.TestDetails",
				V48TestDetails.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.TestExecution",
				V48TestExecution.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.commons.findings.location.TextRegionLocation", V48TextRegionLocation.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.core.KeyDelta",
				V48KeyDelta.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.persistence.store.util.StorageKey",
				V48StorageKey.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ByteArrayWrapper",
				V48ByteArrayWrapper.class);
		classNameMigrator.registerIntermediateClass("com.melnevo.index.external.ExternalAnalysisCommitInfo",
				V48ExternalAnalysisCommitInfo.class);

		// The commit descriptor types reuse the classes from the v42 migration package instead of
		// new V48 copies.
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor",
				MigrateV42ParentedCommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
				MigrateV42CommitAssociatedObjectBase.class);

		// The only unmigrated registration. migrateValue casts every value that is not the
		// partition list or commit entry to this class, so it is the old top-level result type.
		classNameMigrator.registerUnmigratedClass("com.melnevo.index.external.ExternalAnalysisResult",
				UnmigratedV48ExternalAnalysisResult.class);

		// Migrated registrations give the new class names for the output. Each part type built in
		// migrateValue has an entry here.
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult",
				MigratedV48ExternalAnalysisResult.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultDependencyInfo",
				MigratedV48ExternalAnalysisResultDependencyInfo.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings",
				MigratedV48ExternalAnalysisResultFindings.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultIssues",
				MigratedV48ExternalAnalysisResultIssues.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLibraryTypes",
				MigratedV48ExternalAnalysisResultLibraryTypes.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage",
				MigratedV48ExternalAnalysisResultLineCoverage.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetricSchemaChange",
				MigratedV48ExternalAnalysisResultMetricSchemaChange.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMetrics",
				MigratedV48ExternalAnalysisResultMetrics.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
				MigratedV48ExternalAnalysisResultMultiFileRangeCoverage.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage",
				MigratedV48ExternalAnalysisResultProbeCoverage.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo",
				MigratedV48ExternalAnalysisResultProcessStepInfo.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultReport",
				MigratedV48ExternalAnalysisResultReport.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails",
				MigratedV48ExternalAnalysisResultTestDetails.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
				MigratedV48ExternalAnalysisResultTestExecution.class);

		// The container itself is registered as well, because it is the top-level object
		// serialized for every migrated result.
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults",
				MigratedV48ExternalAnalysisResults.class);
	}

	@Override
	protected byte[] migrateValue(byte[] key, byte[] value) throws StorageException {
		// The key is turned into a string only so it can be compared with the two reserved keys
		// below.
		String keyAsString = StringUtils.bytesToString(key);
		// The partition-list entry is returned as the same byte array, unchanged and never
		// deserialized.
		if ("#-#partition-list#-#".equals(keyAsString)) {
			return value;
		}
		// The commit entry holds commit info rather than a result. It is deserialized, rebuilt and
		// serialized again, and its key stays the same.
		if ("#-#commit#-#".equals(keyAsString)) {
			V48ExternalAnalysisCommitInfo oldCommitInfo = (V48ExternalAnalysisCommitInfo) classNameMigrator
					.deserialize(value);
			// The new commit info is built from only these five fields of the old object: commit,
			// username, message, partition and fileDelta. Serializing the rebuilt object, not the
			// old one, writes it through the migrator's current registrations.
			V48ExternalAnalysisCommitInfo commitInfo = new V48ExternalAnalysisCommitInfo(oldCommitInfo.commit,
					oldCommitInfo.username,
					oldCommitInfo.message,
					oldCommitInfo.partition,
					oldCommitInfo.fileDelta);
			return classNameMigrator.serialize(commitInfo);
		}

		// Every other key is treated as an old result. A value of any other type fails this cast
		// with a ClassCastException, and that exception is not a StorageException.
		UnmigratedV48ExternalAnalysisResult oldExternalAnalysisResult = (UnmigratedV48ExternalAnalysisResult) classNameMigrator
				.deserialize(value);
		// The container starts empty. The checks below add at most one part each, in a fixed
		// order: line coverage, probe coverage, dependency info, findings, multi-file range
		// coverage, test details, metrics, metric schema changes, process info and test execution.
		// If an old result has every field null or empty, an empty container is still serialized
		// and returned.
		MigratedV48ExternalAnalysisResults newExternalAnalysisResults = new MigratedV48ExternalAnalysisResults();

		// Single-object fields are tested only for null. So a coverageInfo object with no data
		// inside still produces a line coverage part.
		if (oldExternalAnalysisResult.coverageInfo != null) {
			// Each addResult call gets the shared migrator along with the new part.
			newExternalAnalysisResults
					.addResult(new MigratedV48ExternalAnalysisResultLineCoverage(oldExternalAnalysisResult.coverageInfo),
							classNameMigrator);
		}

		// Probe coverage is a separate field from line coverage. A result that has both yields two
		// parts.
		if (oldExternalAnalysisResult.coverageProbeInfo != null) {
			newExternalAnalysisResults.addResult(
					new MigratedV48ExternalAnalysisResultProbeCoverage(oldExternalAnalysisResult.coverageProbeInfo),
					classNameMigrator);
		}

		// Dependency info is a single object, so a null check is enough.
		if (oldExternalAnalysisResult.dependencyInfo != null) {
			newExternalAnalysisResults.addResult(
					new MigratedV48ExternalAnalysisResultDependencyInfo(oldExternalAnalysisResult.dependencyInfo),
					classNameMigrator);
		}

		// For collection fields, a null or an empty list produces no part. For example, an old
		// result with findings set to an empty list gets no findings part, while a list with one
		// finding gets one part that wraps that list.
		if (!CollectionUtils.isNullOrEmpty(oldExternalAnalysisResult.findings)) {
			newExternalAnalysisResults
					.addResult(new MigratedV48ExternalAnalysisResultFindings(oldExternalAnalysisResult.findings),
							classNameMigrator);
		}

		// Multi-file range coverage is kept apart from plain line coverage and gets its own part
		// type.
		if (oldExternalAnalysisResult.multiFileRangeCoverageInfo != null) {
			newExternalAnalysisResults.addResult(new MigratedV48ExternalAnalysisResultMultiFileRangeCoverage(
							oldExternalAnalysisResult.multiFileRangeCoverageInfo),
					classNameMigrator);
		}

		// Test details become their own part whenever the field is set, even if the details are
		// empty.
		if (oldExternalAnalysisResult.testDetails != null) {
			newExternalAnalysisResults.addResult(
					new MigratedV48ExternalAnalysisResultTestDetails(oldExternalAnalysisResult.testDetails),
					classNameMigrator);
		}

		// Metrics use an explicit null test plus isEmpty, which has the same effect as the
		// isNullOrEmpty checks: an empty metrics value adds no part.
		if (oldExternalAnalysisResult.metrics != null && !oldExternalAnalysisResult.metrics.isEmpty()) {
			newExternalAnalysisResults.addResult(
					new MigratedV48ExternalAnalysisResultMetrics(oldExternalAnalysisResult.metrics),
					classNameMigrator);
		}

		// Schema changes follow the same rule as findings: the part is added only when the list
		// has at least one entry.
		if (!CollectionUtils.isNullOrEmpty(oldExternalAnalysisResult.metricSchemaChanges)) {
			newExternalAnalysisResults.addResult(
					new MigratedV48ExternalAnalysisResultMetricSchemaChange(
							oldExternalAnalysisResult.metricSchemaChanges), classNameMigrator);
		}

		// Process step info is a single object and is wrapped as it is when present.
		if (oldExternalAnalysisResult.processInfo != null) {
			newExternalAnalysisResults
					.addResult(new MigratedV48ExternalAnalysisResultProcessStepInfo(oldExternalAnalysisResult.processInfo),
							classNameMigrator);
		}

		// Test execution is the last optional field. A null here simply leaves the container
		// without that part.
		if (oldExternalAnalysisResult.testExecution != null) {
			newExternalAnalysisResults
					.addResult(
							new MigratedV48ExternalAnalysisResultTestExecution(oldExternalAnalysisResult.testExecution),
							classNameMigrator);
		}

		// The container is serialized through the same migrator, so the output is written with the
		// migrated class registrations above.
		return classNameMigrator.serialize(newExternalAnalysisResults);
	}
}
