package com.melnevo.index.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

import com.melnevo.core.migration.MelnevoVersionContainer;

import com.melnevo.index.ServerTestBase;

import eu.cqse.check.framework.scanner.ELanguage;

/** Loads analysis profiles of older versions through the server's file loader. */
class AnalysisProfileMigrationTest extends ServerTestBase {

	@Test
	void magikProfileIsDropped() throws Exception {
		assertTrue(load("magik", "ANALYSIS_PROFILE_VERSION_39", "<name>Magik profile</name><languages>"
				+ "<eu.cqse.check.framework.scanner.ELanguage>MAGIK</eu.cqse.check.framework.scanner.ELanguage>"
				+ "</languages>"));
		assertNull(server.getIndexLayer().openAnalysisProfileIndex().getValue("Magik profile"));
	}

	@Test
	void gcovProfileOfVersion26KeepsBranchCoverage() throws Exception {
		AnalysisGroup coverage = new AnalysisGroup("Test Coverage");
		coverage.setOptionValue("Branch Coverage", "true");
		QualityIndicator testing = new QualityIndicator("Testing");
		testing.addGroup(coverage);
		AnalysisProfile profile = new AnalysisProfile("Gcov profile", EnumSet.of(ELanguage.CPP),
				EnumSet.of(EAnalysisTool.GCOV));
		profile.addQualityIndicator(testing);
		assertTrue(load("gcov.tsanalysisprofile",
				MelnevoVersionContainer.toXml(profile, EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_26)));

		AnalysisProfile loaded = server.getIndexLayer().openAnalysisProfileIndex().getValue("Gcov profile");
		assertEquals(EnumSet.of(EAnalysisTool.GCOV), loaded.getTools());
		assertEquals("true", loaded.getQualityIndicators().get(0).getGroups().get(0).getOptionValue("Branch Coverage"));
	}

	@Test
	void missingBracesFindingOfVersion32StaysWithUnaffectedLanguage() throws Exception {
		AnalysisGroup formatting = new AnalysisGroup("Code formatting");
		formatting.setOptionValue("Missing braces for block statements", "Red");
		QualityIndicator anomalies = new QualityIndicator("Code Anomalies");
		anomalies.addGroup(formatting);
		AnalysisProfile profile = new AnalysisProfile("Braces profile", EnumSet.of(ELanguage.JAVA, ELanguage.PYTHON),
				EnumSet.noneOf(EAnalysisTool.class));
		profile.addQualityIndicator(anomalies);
		assertTrue(load("braces.tsanalysisprofile",
				MelnevoVersionContainer.toXml(profile, EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_32)));

		AnalysisProfile loaded = server.getIndexLayer().openAnalysisProfileIndex().getValue("Braces profile");
		assertEquals("Red", loaded.getQualityIndicators().get(0).getGroups().get(0)
				.getOptionValue("Missing braces for block statements"));
	}

	/** Writes a profile file of the given version and payload and returns whether the server loaded it. */
	private static boolean load(String name, String version, String payload) throws Exception {
		return load(name + ".tsanalysisprofile", "<com.melnevo.core.migration.MelnevoVersionContainer><version>" + version
				+ "</version><payload class=\"org.solmerio.engine.index.configuration.instance.AnalysisProfile\">"
				+ payload + "</payload></com.melnevo.core.migration.MelnevoVersionContainer>");
	}
}
