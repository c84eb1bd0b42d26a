package com.melnevo.index.configuration;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnevo.index.MelnevoServer;

/** Loads analysis profiles of older versions through the server's file loader. */
class AnalysisProfileMigrationTest {

	@TempDir
	static File tempDir;

	private static MelnevoServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = new MelnevoServer(new File(tempDir, "storage"));
		server.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	void magikProfileIsDropped() throws Exception {
		assertTrue(load("magik", "ANALYSIS_PROFILE_VERSION_39", "<name>Magik profile</name><languages>"
				+ "<eu.cqse.check.framework.scanner.ELanguage>MAGIK</eu.cqse.check.framework.scanner.ELanguage>"
				+ "</languages>"));
		assertNull(server.getIndexLayer().openAnalysisProfileIndex().getValue("Magik profile"));
	}

	/** Writes a profile file of the given version and payload and returns whether the server loaded it. */
	private static boolean load(String name, String version, String payload) throws Exception {
		File file = new File(tempDir, name + ".tsanalysisprofile");
		Files.writeString(file.toPath(), "<com.melnevo.core.migration.MelnevoVersionContainer><version>" + version
				+ "</version><payload class=\"org.solmerio.engine.index.configuration.instance.AnalysisProfile\">"
				+ payload + "</payload></com.melnevo.core.migration.MelnevoVersionContainer>");
		return server.loadFile(file).isPresent();
	}
}
