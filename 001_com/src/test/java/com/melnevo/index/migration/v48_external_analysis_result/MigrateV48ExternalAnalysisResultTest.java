/*
 * Serializes an old external analysis result under its stored class names, runs
 * MigrateV48ExternalAnalysisResult.migrateValue on it, and reads the output back through classes
 * registered under the new names. ClassNameMigrator maps stored class names to local classes:
 * registerMigratedClass is used on the writing side and registerIntermediateClass on the reading
 * side. Each class in the object graph needs a mapping on the side that handles it. The old result
 * holds coverage, a test execution, empty findings and empty metrics, and only the first two
 * should appear as keys of the new container's results map.
 */
package com.melnevo.index.migration.v48_external_analysis_result;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultLineCoverage;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResultTestExecution;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.UnmigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48LineCoverageInfo;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48PairList;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48TestExecution;

import java.util.ArrayList;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.string.StringUtils;

/** Migrates a stored single-object external analysis result into the container of typed results. */
class MigrateV48ExternalAnalysisResultTest {

	/** Package of the new result types. */
	private static final String RESULTS_PACKAGE = "org.solmerio.engine.service.shared.data.external_analysis.";

	/** Each kind that is set becomes one typed result; empty findings and metrics are left out. */
	@Test
	void setKindsBecomeTypedResults() throws Exception {
		// All four kinds are set, but findings and metrics are empty, so the test can check that
		// empty kinds are dropped.
		UnmigratedV48ExternalAnalysisResult oldResult = new UnmigratedV48ExternalAnalysisResult();
		oldResult.coverageInfo = new V48LineCoverageInfo();
		oldResult.testExecution = new V48TestExecution();
		oldResult.findings = new ArrayList<>();
		oldResult.metrics = new V48PairList<>();

		ClassNameMigrator oldWriter = new ClassNameMigrator();
		// Each registration writes a frozen V48 class under the name the stored data used, so the
		// bytes look as if they came from an old store.
		oldWriter.registerMigratedClass("com.melnevo.index.external.ExternalAnalysisResult",
				UnmigratedV48ExternalAnalysisResult.class);
		oldWriter.registerMigratedClass("org.solmerio.engine.sourcecode.coverage.LineCoverageInfo",
				V48LineCoverageInfo.class);
		oldWriter.registerMigratedClass("org.solmerio.engine.index.shared.tests.TestExecution", V48TestExecution.class);
		oldWriter.registerMigratedClass("org.solmerio.lib.commons.collections.PairList", V48PairList.class);

		// The key, passed as bytes, is a partition and a path joined by ##; the test checks only
		// the migrated value.
		byte[] newValue = new MigrateV48ExternalAnalysisResult()
				.migrateValue(StringUtils.stringToBytes("partition##src/A.java"), oldWriter.serialize(oldResult));

		// A separate migrator is used because reading needs the new result names, which the writer
		// does not map.
		ClassNameMigrator reader = new ClassNameMigrator();
		reader.registerIntermediateClass(RESULTS_PACKAGE + "ExternalAnalysisResults",
				MigratedV48ExternalAnalysisResults.class);
		reader.registerIntermediateClass(RESULTS_PACKAGE + "ExternalAnalysisResult",
				MigratedV48ExternalAnalysisResult.class);
		reader.registerIntermediateClass(RESULTS_PACKAGE + "ExternalAnalysisResultLineCoverage",
				MigratedV48ExternalAnalysisResultLineCoverage.class);
		reader.registerIntermediateClass(RESULTS_PACKAGE + "ExternalAnalysisResultTestExecution",
				MigratedV48ExternalAnalysisResultTestExecution.class);
		// The coverage and test execution types are also mapped under their old names, so the
		// values nested in the new results can be read.
		reader.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.LineCoverageInfo",
				V48LineCoverageInfo.class);
		reader.registerIntermediateClass("org.solmerio.engine.index.shared.tests.TestExecution",
				V48TestExecution.class);
		MigratedV48ExternalAnalysisResults results = reader.deserialize(newValue);

		// The map is keyed by each typed result's class name; there is no findings or metrics
		// entry because both were empty.
		assertEquals(Set.of(RESULTS_PACKAGE + "ExternalAnalysisResultLineCoverage",
				RESULTS_PACKAGE + "ExternalAnalysisResultTestExecution"), results.results.keySet());
	}
}
