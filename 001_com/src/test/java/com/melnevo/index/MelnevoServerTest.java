package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server in an empty storage directory with the sample files of the README: the analysis
 * profile is stored, the project is created, and a file without a loader and a broken file are
 * reported while the server keeps running.
 */
class MelnevoServerTest {

	@Test
	void startLoadsSampleFilesAndReportsUnknownAndBrokenFiles(@TempDir File storageDirectory, @TempDir File filesDirectory)
			throws Exception {
		MelnevoServer server = new MelnevoServer(storageDirectory);
		server.start();
		try {
			assertTrue(server.loadFile(new File("samples/sample.tsanalysisprofile")).isPresent());
			assertNotNull(server.getIndexLayer().openAnalysisProfileIndex().getValue("Sample Java profile"));

			assertTrue(server.loadFile(new File("samples/sample.tsproject")).isPresent());
			assertNotNull(server.getIndexLayer().openProjectIndex().getProjectWithoutAliasResolution("sample-project"));

			File unknown = new File(filesDirectory, "notes.txt");
			Files.writeString(unknown.toPath(), "no loader", StandardCharsets.UTF_8);
			assertFalse(server.loadFile(unknown).isPresent());
			File broken = new File(filesDirectory, "broken.tsproject");
			Files.writeString(broken.toPath(), "<no-project>", StandardCharsets.UTF_8);
			assertFalse(server.loadFile(broken).isPresent());
			assertEquals(1, server.getIndexLayer().openProjectIndex().getAllProjectInfos().size());
		} finally {
			server.stop();
		}
	}
}
