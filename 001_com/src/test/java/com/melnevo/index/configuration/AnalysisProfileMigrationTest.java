/*
 * Checks that analysis profiles stored in older formats are migrated when the server loads them
 * from profile files. Each test writes a file, has the server load it, and then reads the result
 * from the analysis profile index by the profile's name. load(name, version, payload) writes the
 * version container XML by hand, so the payload can keep an old layout. loadWithOneOption instead
 * builds a profile in code and writes it with MelnevoVersionContainer.toXml at the chosen version.
 */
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
		// Loading the file succeeds even though the profile is not kept: the load returns true
		// here, and the assertion below finds no stored profile.
		assertTrue(load("magik", "ANALYSIS_PROFILE_VERSION_39", "<name>Magik profile</name><languages>"
				+ "<eu.cqse.check.framework.scanner.ELanguage>MAGIK</eu.cqse.check.framework.scanner.ELanguage>"
				+ "</languages>"));
		assertNull(server.getIndexLayer().openAnalysisProfileIndex().getValue("Magik profile"));
	}

	@Test
	void gcovProfileOfVersion26KeepsBranchCoverage() throws Exception {
		// A C++ profile with the GCOV tool and one option: indicator "Testing", group "Test
		// Coverage", option "Branch Coverage" set to "true", written at version 26.
		AnalysisProfile loaded = loadWithOneOption("Gcov profile", EnumSet.of(ELanguage.CPP), EnumSet.of(EAnalysisTool.GCOV),
				"Testing", "Test Coverage", "Branch Coverage", "true", EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_26);
		assertEquals(EnumSet.of(EAnalysisTool.GCOV), loaded.getTools());
		// The profile was built with exactly one indicator holding one group, so index 0 of each
		// reaches the option that was set.
		assertEquals("true", loaded.getQualityIndicators().get(0).getGroups().get(0).getOptionValue("Branch Coverage"));
	}

	@Test
	void missingBracesFindingOfVersion32StaysWithUnaffectedLanguage() throws Exception {
		// Java and Python are both selected, and the option is set to "Red" in a version 32
		// profile; the value must survive the migration.
		AnalysisProfile loaded = loadWithOneOption("Braces profile", EnumSet.of(ELanguage.JAVA, ELanguage.PYTHON),
				EnumSet.noneOf(EAnalysisTool.class), "Code Anomalies", "Code formatting",
				"Missing braces for block statements", "Red", EAnalysisProfileVersion.ANALYSIS_PROFILE_VERSION_32);
		assertEquals("Red", loaded.getQualityIndicators().get(0).getGroups().get(0)
				.getOptionValue("Missing braces for block statements"));
	}

	/** Loads a profile of one indicator, group and option written at the given version, and returns it as stored. */
	private AnalysisProfile loadWithOneOption(String name, EnumSet<ELanguage> languages, EnumSet<EAnalysisTool> tools,
			String indicatorName, String groupName, String option, String value, EAnalysisProfileVersion version)
			throws Exception {
		AnalysisGroup group = new AnalysisGroup(groupName);
		group.setOptionValue(option, value);
		QualityIndicator indicator = new QualityIndicator(indicatorName);
		indicator.addGroup(group);
		AnalysisProfile profile = new AnalysisProfile(name, languages, tools);
		profile.addQualityIndicator(indicator);
		// The file name gets the profile suffix, and toXml writes the container at the given old
		// version, so the server has to migrate the payload when it loads it.
		assertTrue(load(name + ".tsanalysisprofile", MelnevoVersionContainer.toXml(profile, version)));
		// Looks the profile up by the name it was built with; the result is null when the profile
		// was not stored.
		return server.getIndexLayer().openAnalysisProfileIndex().getValue(name);
	}

	/** Writes a profile file of the given version and payload and returns whether the server loaded it. */
	private static boolean load(String name, String version, String payload) throws Exception {
		// The container element carries the version as text and names the payload's class in an
		// attribute; the inner XML is inserted as given, and the whole document goes to the
		// two-argument load.
		return load(name + ".tsanalysisprofile", "<com.melnevo.core.migration.MelnevoVersionContainer><version>" + version
				+ "</version><payload class=\"org.solmerio.engine.index.configuration.instance.AnalysisProfile\">"
				+ payload + "</payload></com.melnevo.core.migration.MelnevoVersionContainer>");
	}
}
