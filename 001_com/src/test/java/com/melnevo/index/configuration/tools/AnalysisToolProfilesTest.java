package com.melnevo.index.configuration.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melnevo.index.MelnevoServer;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Loads, through the server's file loader for analysis profiles, one profile per analysis tool that
 * selects only that tool (and its languages): each tool's configuration is built from its shipped rule
 * data, and the tools that the server runs itself must be installed (ESLint, TSLint and abaplint are
 * installed by {@code .ci/run}). RAEX is checked through the stand-ins of the .NET runtime ({@code dotnet}, on
 * the tests' PATH) and of raex.exe (set in the profile's RAEX options), both in {@code stubs/}.
 */
class AnalysisToolProfilesTest {

	@Test
	void profileSelectingEachToolLoads(@TempDir File storageDirectory, @TempDir File filesDirectory) throws Exception {
		// The abaplint toggle is a system property, so it is set before the server is created. It
		// is cleared in the finally block so it does not leak into other tests.
		System.setProperty(EFeatureToggle.PROPERTY_PREFIX + EFeatureToggle.ENABLE_ABAP_LINT.name().toLowerCase(), "true");
		MelnevoServer server = new MelnevoServer(storageDirectory);
		server.start();
		List<EAnalysisTool> failed = new ArrayList<>();
		try {
			for (EAnalysisTool tool : EAnalysisTool.values()) {
				File profile = new File(filesDirectory, tool.name() + ".tsanalysisprofile");
				Files.writeString(profile.toPath(), profileXml(tool), StandardCharsets.UTF_8);
				// An empty result means the profile did not load. Failures are collected so that
				// one assertion lists every failing tool instead of stopping at the first.
				if (server.loadFile(profile).isEmpty()) {
					failed.add(tool);
				}
			}
			assertEquals(List.of(), failed, "Profiles that did not load");
			// The RAEX profile is stored under "Profile RAEX", the name that profileXml writes.
			assertNotNull(server.getIndexLayer().openAnalysisProfileIndex().getValue("Profile " + EAnalysisTool.RAEX));
		} finally {
			// The server is stopped and the toggle cleared even when an assertion fails.
			server.stop();
			System.clearProperty(EFeatureToggle.PROPERTY_PREFIX + EFeatureToggle.ENABLE_ABAP_LINT.name().toLowerCase());
		}
	}

	/** Returns an analysis profile selecting the tool and its languages, as the server writes it. */
	private static String profileXml(EAnalysisTool tool) {
		String options = "<options/>";
		// Only RAEX gets an option, the path of raex.exe from the stubs build. It is made absolute
		// so that it does not rest on a relative folder.
		if (tool == EAnalysisTool.RAEX) {
			options = "<options><entry><string>RA\u00cbX executable path</string><string>"
					+ new File("../stubs/target/dotnet/raex.exe").getAbsolutePath() + "</string></entry></options>";
		}
		// Languages are joined with commas, the form used inside the enum-set element.
		String languages = tool.getLanguages().stream().map(ELanguage::name).collect(Collectors.joining(","));
		// The XML names the profile version and the payload class. The profile's name is "Profile
		// " followed by the tool's name.
		return "<com.melnevo.core.migration.MelnevoVersionContainer>\n"
				+ "  <version>ANALYSIS_PROFILE_VERSION_72</version>\n"
				+ "  <payload class=\"org.solmerio.engine.index.configuration.instance.AnalysisProfile\">\n"
				+ "    " + options + "\n" + "    <name>Profile " + tool + "</name>\n"
				+ "    <languages class=\"enum-set\" enum-type=\"eu.cqse.check.framework.scanner.ELanguage\">" + languages
				+ "</languages>\n"
				+ "    <tools class=\"enum-set\" enum-type=\"org.solmerio.engine.index.configuration.model.EAnalysisTool\">"
				+ tool + "</tools>\n" + "    <qualityIndicators/>\n" + "  </payload>\n"
				+ "</com.melnevo.core.migration.MelnevoVersionContainer>\n";
	}
}
