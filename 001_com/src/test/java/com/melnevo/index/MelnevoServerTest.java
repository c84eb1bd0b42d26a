package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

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

			File withoutIndicators = new File(filesDirectory, "bare.tsanalysisprofile");
			Files.writeString(withoutIndicators.toPath(), Files.readString(new File("samples/sample.tsanalysisprofile").toPath())
					.replace("<qualityIndicators/>", "").replace("Sample Java profile", "Bare"), StandardCharsets.UTF_8);
			assertTrue(server.loadFile(withoutIndicators).isPresent());
			assertTrue(server.getIndexLayer().openAnalysisProfileIndex().getValue("Bare").getQualityIndicators().isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	void failingMigratorLeavesStorageAtLastFinishedVersion(@TempDir File storageDirectory) throws Exception {
		MelnevoServer server = new MelnevoServer(storageDirectory);
		server.start();
		server.loadFile(new File("samples/sample.tsanalysisprofile"));
		server.loadFile(new File("samples/sample.tsproject"));
		// a .NET version index of version 23 holds timestamps; the user groups are of today's format,
		// which the migrator to version 45 can not read
		openDotNetVersions(server).putWithString("1.0", LZ4Utils.compress(ByteArrayUtils.longToByteArray(1000)));
		server.stop();
		File versionFile = new File(storageDirectory, MelnevoServer.STORAGE_VERSION_FILE);
		Files.writeString(versionFile.toPath(), "STORAGE_SYSTEM_V23");

		for (int start = 0; start < 2; start++) {
			server = new MelnevoServer(storageDirectory);
			assertThrows(Throwable.class, server::start);
			try {
				assertEquals("STORAGE_SYSTEM_V44", Files.readString(versionFile.toPath()));
				assertEquals(new CommitDescriptor("##ext-main-branch##", 1000),
						StorageUtils.deserialize(LZ4Utils.decompress(openDotNetVersions(server).getWithString("1.0"))));
				assertNotNull(server.getIndexLayer().openProjectIndex().getProjectWithoutAliasResolution("sample-project"));
			} finally {
				server.stop();
			}
		}
	}

	/** Opens the store of the .NET version index of the sample project. */
	private static IStore openDotNetVersions(MelnevoServer server) throws Exception {
		return server.getIndexLayer().openRawStorageSystem("sample-project").openStore("dot-net-program-versions");
	}
}
