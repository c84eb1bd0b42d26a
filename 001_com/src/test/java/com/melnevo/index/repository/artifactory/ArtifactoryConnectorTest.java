package com.melnevo.index.repository.artifactory;

import static com.melnevo.index.connectors.StandInProjectServer.assertCreationRefused;
import static com.melnevo.index.connectors.StandInProjectServer.connector;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.connectors.StandInProjectServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jfrog.artifactory.standin.ArtifactoryStandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Projects with the Artifactory connector on the Artifactory stand-in: the repository "libs" with two source archives
 * of master and one of feature, each in the folder of its branch.
 */
class ArtifactoryConnectorTest {

	/**
	 * JUnit creates this folder for each test. It holds both the Artifactory data and the project
	 * server's files.
	 */
	@TempDir
	File directory;

	/** The stand-in. */
	private ArtifactoryStandInServer artifactory;

	@BeforeEach
	void startStandIn() throws Exception {
		File data = new File(directory, "artifactory");
		// The folder below "libs" is the branch. The builds are one hour apart, so build-2 is the
		// newest of master, and master's head must show "onMaster".
		writeArchive(new File(data, "libs/master/build-1.zip"), 1_700_000_000_000L, "public class A {\n}\n");
		writeArchive(new File(data, "libs/master/build-2.zip"), 1_700_003_600_000L, "public class A {\n\tint onMaster;\n}\n");
		writeArchive(new File(data, "libs/feature/build-3.zip"), 1_700_007_200_000L, "public class A {\n\tint onFeature;\n}\n");
		// The server reads its accounts from this file. The password given to createProject must
		// match it for the project to be created.
		Files.writeString(new File(data, "users.properties").toPath(), "carol=secret\n");
		artifactory = new ArtifactoryStandInServer(data, 0);
		artifactory.start();
	}

	/** Writes an archive with src/A.java, created at the given time. */
	private static void writeArchive(File file, long time, String content) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("src/A.java"));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		// setLastModified reports failure by returning false, and the build times here decide
		// which archive is a branch's latest.
		assertTrue(file.setLastModified(time));
	}

	@AfterEach
	void stopStandIn() {
		artifactory.stop();
	}

	/** Creates the project with the Artifactory connector, whose account has the given password. */
	private void createProject(StandInProjectServer server, String password) throws Exception {
		server.addAccount(new ExternalCredentials("artifactory", artifactory.getUri().toString(), "carol", password),
				ArtifactoryRepositoryConnectorDescriptor.class);
		// Group 1 of the branch pattern takes the folder, for example "master/build-2.zip" gives
		// "master". Branch analysis must be on for feature to be analysed at all.
		server.createProject("artifactory", connector("Artifactory", "artifactory", "Repository identifier", "libs",
				"Repository", "libs", "Name Search Pattern", "*.zip", "Branch Extraction Pattern", "(.*)/build-.*",
				"Default branch name", "master", "Enable branch analysis", "true"));
	}

	/** The archives of both branches are analysed as their commits, with the code they hold. */
	@Test
	void analysesArchivesOfBothBranches() throws Exception {
		// Each test gets its own project server, which try-with-resources closes before the
		// Artifactory server stops.
		try (StandInProjectServer server = new StandInProjectServer(directory)) {
			createProject(server, "secret");
			server.awaitAnalysis("artifactory", "master", "feature");
			assertTrue(readHead(server, "master").contains("onMaster"));
			assertTrue(readHead(server, "feature").contains("onFeature"));
		}
	}

	/** Returns the text of src/A.java at the head of the branch, as the analysis read it. */
	private static String readHead(StandInProjectServer server, String branch) throws Exception {
		return server.getIndexLayer().openProjectIndex("artifactory", TokenElementIndex.class,
				HistoryAccessOption.readHead(branch)).getValue("src/A.java").getText();
	}

	/** A wrong password is refused by the server, and the project is not created. */
	@Test
	void wrongCredentialsAreReported() throws Exception {
		try (StandInProjectServer server = new StandInProjectServer(directory)) {
			// 401 is the HTTP status for failed authentication.
			assertCreationRefused("status 401", () -> createProject(server, "wrong"));
		}
	}
}
