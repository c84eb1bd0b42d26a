/*
 * Tests how a project's line coverage gets rated by thresholds, on one shared server that loads
 * the sample profile before any test runs. Two tests load threshold and project files as XML,
 * store or embed thresholds, and check the traffic light colour for chosen values and dates.
 * Another test compares the trends of an assessment metric and a numeric metric, and the last one
 * checks a threshold migration on a literal XML string. The helper methods build a one-group
 * threshold configuration, wrap the project's and global storage systems as storage info, and rate
 * a value through the schema entry of the metric.
 */
package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationDefaults;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;

/**
 * Rates a project's line coverage by thresholds given as threshold files and as the project file's
 * own threshold configuration, on a server that loaded the sample profile.
 */
class ThresholdsTest extends ServerTestBase {

	/** The metric rated. */
	private static final String LINE_COVERAGE = "Line Coverage";

	/** The group of the thresholds. */
	private static final String GROUP = "Coverage";

	@BeforeAll
	static void loadProfile() throws Exception {
		server.loadFile(new File("samples/sample.tsanalysisprofile"));
	}

	@Test
	void datedThresholdListRatesAValueByTheEntryOfItsDate() throws Exception {
		// Lax sets yellow 0.4 and red 0.2, and Strict sets yellow 0.8 and red 0.5. Each
		// configuration is written under its own name with the .tsthresholds extension and must
		// load.
		for (MetricThresholdConfiguration configuration : Arrays.asList(lineCoverageThresholds("Lax", 0.4, 0.2),
				lineCoverageThresholds("Strict", 0.8, 0.5))) {
			assertTrue(load(configuration.getName() + ".tsthresholds", MelnevoVersionContainer.toXml(configuration,
					EMetricThresholdConfigurationVersion.CURRENT_VERSION)));
		}
		// The id "sample-project" below is the project this file must create.
		assertTrue(server.loadFile(new File("samples/sample.tsproject")).isPresent());
		IStorageInfo project = storageInfo("sample-project");

		ProjectThresholdConfigurationsOption option = new ProjectThresholdConfigurationsOption();
		// The dated entries are listed newest first, and Lax has no date. Both Strict entries
		// start in 2026, so the assertions below expect the undated Lax entry to apply on
		// 2025-06-01.
		option.thresholdConfigurationsWithTimeSpecification = Arrays.asList(
				new MetricThresholdConfigurationWithTimeSpecification("Strict", null, date(2026, 2, 1).getTime(), null),
				new MetricThresholdConfigurationWithTimeSpecification("Strict", null, date(2026, 1, 1).getTime(), null),
				new MetricThresholdConfigurationWithTimeSpecification("Lax", null, null, null));
		// A null result from validate is required for this list, which names Strict twice with
		// different dates.
		assertNull(option.validate(project));
		// The option is stored in the project's option index so that the ratings below can depend
		// on it.
		ProjectOptionRegistry.getInstance().putOption(ProjectOptionIndex.PROJECT_OPTION_CATEGORY,
				ProjectThresholdConfigurationsOption.OPTION_NAME, null, option,
				project.getProjectStorageSystem().openProjectIndex(ProjectOptionIndex.class, null));

		// Under Lax, 0.6 is above yellow 0.4, which gives GREEN. On 2026-06-01 Strict applies, and
		// 0.6 lies between red 0.5 and yellow 0.8, which gives YELLOW.
		assertEquals(ETrafficLightColor.GREEN, rateLineCoverage(project, 0.6, date(2025, 6, 1)));
		assertEquals(ETrafficLightColor.YELLOW, rateLineCoverage(project, 0.6, date(2026, 6, 1)));
	}

	@Test
	void projectsOwnThresholdsRateItsMetrics() throws Exception {
		ProjectConfiguration configuration = new ProjectConfiguration("Own thresholds", "own-thresholds",
				"Sample Java profile");
		// The thresholds are embedded in the project configuration, and no threshold file named
		// Own is written.
		configuration.setMetricThresholdConfiguration(lineCoverageThresholds("Own", 0.8, 0.5));
		assertTrue(load("own.tsproject",
				MelnevoVersionContainer.toXml(configuration, EProjectConfigurationVersion.CURRENT_VERSION)));

		IStorageInfo project = storageInfo("own-thresholds");
		// With yellow 0.8 and red 0.5, a value of 0.3 is below red and rates RED, while 0.9 is
		// above yellow and rates GREEN.
		assertEquals(ETrafficLightColor.RED, rateLineCoverage(project, 0.3, new Date()));
		assertEquals(ETrafficLightColor.GREEN, rateLineCoverage(project, 0.9, new Date()));
	}

	@Test
	void assessmentThatGetsWorseTrendsLikeAValueThatGetsWorse() {
		// The threshold is for "Findings" and sets no limits, and both computations below receive
		// it.
		EvaluatedMetricThreshold threshold = new EvaluatedMetricThreshold(new MetricThreshold("Findings"), new Date(),
				null, null);
		// The trend of a numeric sum going from 12.0 to 10.0 must equal the trend of an assessment
		// going from RED to GREEN, in the same argument order.
		assertEquals(
				MetricComputationBase.createInstance(new MetricDirectorySchemaEntry("Findings", "",
						EMetricValueType.NUMERIC, EAggregation.SUM, null)).computeTrend(threshold, 12.0, 10.0),
				MetricComputationBase.createInstance(new MetricDirectorySchemaEntry("Assessment", "",
						EMetricValueType.ASSESSMENT, EAggregation.SUM, null))
						.computeTrend(threshold, new Assessment(ETrafficLightColor.RED), new Assessment(ETrafficLightColor.GREEN)));
	}

	/** Migrating a threshold whose sub path holds a backslash keeps the backslash. */
	@Test
	void migrationKeepsBackslashOfSubPath() throws Exception {
		// The Java literal "src\\main" is one backslash in the XML. The version 6 migration must
		// keep it and append an empty linked-hash-set of evaluation options after the sub path.
		String open = "<org.solmerio.engine.index.configuration.instance.MetricThreshold>";
		String close = "</org.solmerio.engine.index.configuration.instance.MetricThreshold>";
		assertEquals(open + "<subPath>src\\main</subPath><evaluationOptions class=\"linked-hash-set\"/>" + close,
				EMetricThresholdConfigurationVersion.THRESHOLD_CONFIGURATION_VERSION_6
						.migrate(open + "<subPath>src\\main</subPath>" + close));
	}

	/** Returns a configuration with a group of a line coverage threshold. */
	private static MetricThresholdConfiguration lineCoverageThresholds(String name, double yellow, double red) {
		MetricThresholdConfiguration configuration = new MetricThresholdConfiguration(name);
		MetricThresholdGroup group = new MetricThresholdGroup(GROUP);
		MetricThreshold threshold = new MetricThreshold(LINE_COVERAGE);
		threshold.setThresholds(yellow, red);
		group.getMetricThresholdList().add(threshold);
		configuration.getMetricThresholdGroupList().add(group);
		return configuration;
	}

	/** Rates the line coverage value of the project at the date by the project's thresholds. */
	private static ETrafficLightColor rateLineCoverage(IStorageInfo project, double value, Date date) throws Exception {
		EvaluatedMetricThreshold threshold = ProjectThresholdConfigurationUtils.evaluateThreshold(
				MetricThresholdConfigurationDefaults.PROJECT_DEFAULT_CONFIGURATION_NAME, project, GROUP, LINE_COVERAGE,
				date).get();
		MetricDirectorySchema schema = project.getProjectStorageSystem()
				.openProjectIndex(MetricSchemaIndex.class, MetricSchemaIndex.INDEX_NAME, null).getSchema(false);
		return MetricComputationBase.createInstance(schema.getEntry(schema.getValuePosition(LINE_COVERAGE)))
				.computeMetricRating(threshold, value);
	}

	/** Returns the storage of the project as the threshold utilities read it. */
	private static IStorageInfo storageInfo(String projectId) throws Exception {
		SchemaAwareStorageSystem projectStorageSystem = server.getIndexLayer().openProjectStorageSystem(projectId);
		SchemaAwareStorageSystem globalStorageSystem = server.getIndexLayer().openGlobalStorageSystem();
		return new IStorageInfo() {
			@Override
			public String getProjectId() {
				return projectId;
			}

			@Override
			public SchemaAwareStorageSystem getProjectStorageSystem() {
				return projectStorageSystem;
			}

			@Override
			public SchemaAwareStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}
		};
	}

	/** Returns the start of the day. */
	private static Date date(int year, int month, int day) {
		return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
