package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputation;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationIndex;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.notifications.project.ProjectNotificationRuleIndex;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.testcoverage.LineCoverageIndex;

/**
 * Feeds requests to the server's reading of standard input ({@link MelnevoServer#readRequests}) and
 * checks what they did to the storage.
 */
class ServerRequestsTest {

	/** XML element of a connector in a project file. */
	private static final String CONNECTOR = "org.solmerio.engine.index.configuration.instance.ConnectorConfiguration";

	/** Starts a server in the directory, with the sample files if asked. */
	private static MelnevoServer startServer(File storageDirectory, boolean withSamples) throws Exception {
		MelnevoServer server = new MelnevoServer(storageDirectory);
		server.start();
		if (withSamples) {
			server.loadFile(new File("samples/sample.tsanalysisprofile"));
			server.loadFile(new File("samples/sample.tsproject"));
		}
		return server;
	}

	/** Feeds the lines to the server as its standard input. */
	private static void feed(MelnevoServer server, String... lines) throws Exception {
		server.readRequests(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
	}

	/** Waits up to 30 seconds until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** Waits until a backup job of the status index has succeeded. */
	private static void awaitSuccess(ValueIndexBase<? extends BackupStatusBase> statusIndex) throws Exception {
		await(() -> statusIndex.getAllEntries().stream()
				.anyMatch(status -> status.getSecond().getStatus() == EBackupStatus.SUCCESS));
	}

	@Test
	void optionRequestStoresTheOption(@TempDir File storageDirectory) throws Exception {
		MelnevoServer server = startServer(storageDirectory, false);
		try {
			feed(server, "option server schedule.backup {\"storageLocation\": \"file:/tmp/backups\", "
					+ "\"updateSchedule\": \"@daily\", \"daysToKeepAllBackups\": 3}");
			AutoBackupOption option = ServerOptionRegistry.getInstance().getServerOption(AutoBackupOption.OPTION_NAME,
					AutoBackupOption.class, server.getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
			assertEquals("@daily", option.updateSchedule);
			assertEquals(3, option.daysToKeepAllBackups);
		} finally {
			server.stop();
		}
	}

	/**
	 * Exports a backup with the global data (options, users, groups, roles, the account of a Git
	 * project) and imports it into another storage: all of it and the projects come back.
	 */
	@Test
	void runRequestsExportBackupAndImportItIntoAnotherStorage(@TempDir File storage, @TempDir File otherStorage,
			@TempDir File backups) throws Exception {
		File backup = new File(backups, "backup.zip");
		MelnevoServer server = startServer(storage, true);
		try {
			ConfigRegistry.getInstance().addConnectorDescriptor(GitRepositoryConnectorDescriptor.class);
			try (Git git = Git.init().setDirectory(new File(backups, "repo")).call()) {
				git.commit().setMessage("first").call();
			}
			feed(server, "account {\"credentialsName\": \"bk-git\", \"uri\": \"" + new File(backups, "repo").toURI()
					+ "\", \"password\": \"secret\"}", "user {\"username\": \"bob\"}",
					"group {\"name\": \"readers\", \"userNames\": [\"bob\"]}", "roles {\"subjectType\": \"GROUP\", "
							+ "\"subjectId\": \"readers\", \"projectRoles\": {\"bk\": [\"Developer\"]}}");
			assertTrue(server.loadFile(gitProjectFile(backups, "bk", "bk-git")).isPresent());
			feed(server, "option server schedule.snapshot-backup {}",
					"run com.melnevo.index.backup.write.BackupExportTrigger - {\"exportGlobalData\": true, "
					+ "\"includeAllProjects\": true, \"backupTarget\": \"" + backup.toURI() + "\"}");
			awaitSuccess(server.getIndexLayer().openGlobalIndex(BackupExportStatusIndex.class));
		} finally {
			server.stop();
		}
		MelnevoServer otherServer = startServer(otherStorage, false);
		try {
			feed(otherServer, "run com.melnevo.index.backup.read.BackupImportTrigger - {\"importUris\": [\""
					+ backup.toURI() + "\"], \"importGlobalData\": true}");
			awaitSuccess(otherServer.getIndexLayer().openGlobalIndex(BackupImportStatusIndex.class));
			assertNotNull(otherServer.getIndexLayer().openProjectIndex().getValue("sample-project"));
			assertTrue(otherServer.getIndexLayer().openGlobalIndex(ServerOptionIndex.class)
					.containsKey("server:schedule.snapshot-backup"));
			assertNotNull(otherServer.getIndexLayer().openGlobalIndex(UserIndex.class).getValue("bob"));
			assertNotNull(otherServer.getIndexLayer().openGlobalIndex(UserGroupIndex.class).getValue("readers"));
			assertEquals(Set.of("Developer"), otherServer.getIndexLayer().openGlobalIndex(PermissionIndex.class)
					.getRoleAssignments(ESubjectType.GROUP, "readers").getProjectRoles("bk"));
			assertEquals("secret", otherServer.getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class)
					.getExternalCredentials("bk-git").password);
			assertNotNull(otherServer.getIndexLayer().openProjectIndex().getValue("bk"));
		} finally {
			otherServer.stop();
		}
	}

	/** A backup whose import fails is kept, though deleting the backups after the import is asked for. */
	@Test
	void runRequestsFailedImportKeepsItsBackup(@TempDir File storage, @TempDir File backups) throws Exception {
		File backup = new File(backups, "broken.zip");
		Files.writeString(backup.toPath(), "no backup");
		MelnevoServer server = startServer(storage, false);
		try {
			feed(server, "run com.melnevo.index.backup.read.BackupImportTrigger - {\"importUris\": [\""
					+ backup.toURI() + "\"], \"deleteAfterImport\": true}");
			BackupImportStatusIndex statusIndex = server.getIndexLayer().openGlobalIndex(BackupImportStatusIndex.class);
			await(() -> statusIndex.getAllEntries().stream()
					.anyMatch(status -> status.getSecond().getStatus() == EBackupStatus.FAILURE));
			assertTrue(backup.exists());
		} finally {
			server.stop();
		}
	}

	/**
	 * Compares a snapshot of a server without projects with that of another server (with the sample
	 * project) that answers the comparison calls on a loopback port.
	 */
	@Test
	void runRequestsCompareSnapshotWithThatOfAnotherServer(@TempDir File storage, @TempDir File otherStorage)
			throws Exception {
		int port = findFreePort();
		System.setProperty(MelnevoServer.HTTP_PORT_PROPERTY, Integer.toString(port));
		MelnevoServer remote = startServer(otherStorage, true);
		System.clearProperty(MelnevoServer.HTTP_PORT_PROPERTY);
		MelnevoServer local = startServer(storage, false);
		try {
			String snapshot = "run com.melnevo.index.admin.instance_comparison.snapshot."
					+ "InstanceComparisonSnapshotCreationTrigger - {\"projectsOrAliases\": [\"sample-project\"], "
					+ "\"endTimestamp\": 9999999999999}";
			feed(remote, snapshot);
			feed(local, snapshot.replace("\"sample-project\"", ""));
			String id = awaitComparisonSuccess(local, InstanceComparisonSnapshotCreationIndex.class,
					InstanceComparisonSnapshotCreation::getStatus);
			awaitComparisonSuccess(remote, InstanceComparisonSnapshotCreationIndex.class,
					InstanceComparisonSnapshotCreation::getStatus);
			feed(local, "run com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationTrigger"
					+ " - {\"remoteInstanceCredentials\": {\"melnevoUrl\": \"http://127.0.0.1:" + port + "/\"}, "
					+ "\"localSnapshotId\": \"" + id + "\"}");
			String computation = awaitComparisonSuccess(local, InstanceComparisonComputationIndex.class,
					InstanceComparisonComputation::getStatus);
			InstanceComparisonDiffEntry projects = local.getIndexLayer()
					.openGlobalIndex(InstanceComparisonComputationIndex.class).getValue(computation).getGlobalResults()
					.get(0).getDiffs().get(0);
			assertFalse(projects.getLocalValue().contains("sample-project"));
			assertTrue(projects.getRemoteValue().contains("sample-project"));
		} finally {
			local.stop();
			remote.stop();
		}
	}

	/** Waits until the server has a status in the index whose state is success, and returns its id. */
	private static <T extends Serializable> String awaitComparisonSuccess(MelnevoServer server,
			Class<? extends ValueIndexBase<T>> indexClass, Function<T, EInstanceComparisonStatus> getStatus)
			throws Exception {
		ValueIndexBase<T> index = server.getIndexLayer().openGlobalIndex(indexClass);
		await(() -> index.getAllEntries().stream()
				.anyMatch(status -> getStatus.apply(status.getSecond()) == EInstanceComparisonStatus.SUCCESS));
		return index.getAllKeys().get(0);
	}

	/** Returns a free port of the loopback address. */
	private static int findFreePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** Exports a backup to an S3 target on an S3 server (S3Proxy, run from the jar the build copies). */
	@Test
	void runRequestExportsBackupToS3Server(@TempDir File storage, @TempDir File blobs) throws Exception {
		int port = findFreePort();
		new File(blobs, "backups").mkdirs();
		File configuration = writeFile(blobs, "s3proxy.conf", "s3proxy.endpoint=http://127.0.0.1:" + port
				+ "\ns3proxy.authorization=none\njclouds.provider=filesystem\njclouds.filesystem.basedir=" + blobs);
		Process s3 = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				"target/s3proxy/s3proxy.jar", "org.gaul.s3proxy.Main", "--properties", configuration.getPath())
				.redirectErrorStream(true).redirectOutput(new File(blobs, "s3proxy.log")).start();
		MelnevoServer server = startServer(storage, true);
		try {
			await(() -> {
				try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			feed(server, "run com.melnevo.index.backup.write.BackupExportTrigger - {\"includeAllProjects\": true, "
					+ "\"backupTarget\": \"s3+http://key:secret@127.0.0.1:" + port + "/backups/backup.zip\"}");
			awaitSuccess(server.getIndexLayer().openGlobalIndex(BackupExportStatusIndex.class));
			assertTrue(new File(blobs, "backups/backup.zip").length() > 0);
		} finally {
			server.stop();
			s3.destroy();
		}
	}

	/**
	 * Uploads a JaCoCo, an LCOV and a JUnit report at one revision of a project on a Git repository
	 * (its connector registered by the test, as a licensed instance would) and deletes the partitions
	 * again: the coverage partitions first (the test results stay), then the test partition.
	 */
	@Test
	void uploadRequestsIntegrateReportsAndPartitionDeletionRemovesThem(@TempDir File storage, @TempDir File repository,
			@TempDir File files) throws Exception {
		MelnevoServer server = startServer(storage, true);
		try {
			ConfigRegistry.getInstance().addConnectorDescriptor(GitRepositoryConnectorDescriptor.class);
			String revision;
			try (Git git = Git.init().setDirectory(repository).setInitialBranch("master").call()) {
				new File(repository, "src/demo").mkdirs();
				Files.writeString(new File(repository, "src/demo/Main.java").toPath(),
						"package demo;\n\npublic class Main {\n\tint one() {\n\t\treturn 1;\n\t}\n}\n");
				git.add().addFilepattern(".").call();
				revision = git.commit().setMessage("first").call().getName();
			}
			feed(server, "account {\"credentialsName\": \"repo\", \"uri\": \"" + repository.toURI() + "\"}");
			assertTrue(server.loadFile(gitProjectFile(files, "upload", "repo")).isPresent());
			assertTrue(server.getAnalysisEngine().awaitIdle(Duration.ofMinutes(2)));

			feed(server, "upload upload jacoco JACOCO " + revision + " " + writeFile(files, "jacoco.xml", "<report name=\"r\">"
					+ "<package name=\"demo\"><sourcefile name=\"Main.java\"><line nr=\"5\" mi=\"0\" ci=\"2\" mb=\"0\" "
					+ "cb=\"0\"/></sourcefile></package></report>"),
					"upload upload lcov LCOV " + revision + " " + writeFile(files, "lcov.info",
							"SF:demo/Main.java\nDA:5,0\nend_of_record\n"),
					"upload upload tests JUNIT " + revision + " " + writeFile(files, "junit.xml",
							"<testsuite name=\"MainTest\"><testcase classname=\"MainTest\" name=\"works\"/></testsuite>"));
			await(() -> "[5] []".equals(readCoverage(server, "jacoco")) && "[] [5]".equals(readCoverage(server, "lcov"))
					&& readTestResults(server).contains("-test-/MainTest/works: PASSED"));

			String delete = "run com.melnevo.index.external.input.DeleteExternalAnalysisPartitionTrigger upload ";
			feed(server, delete + "jacoco", delete + "lcov");
			await(() -> readPaths(server, "jacoco").isEmpty() && readPaths(server, "lcov").isEmpty()
					&& readCoverage(server, "jacoco") == null && readCoverage(server, "lcov") == null);
			await(() -> readTestResults(server).contains("-test-/MainTest/works: PASSED"));

			feed(server, delete + "tests");
			await(() -> readPaths(server, "tests").isEmpty() && readTestResults(server).equals("{}"));
		} finally {
			server.stop();
		}
	}

	/** Returns the paths with results of the partition at the head of the upload project's master. */
	private static List<String> readPaths(MelnevoServer server, String partition) throws Exception {
		return server.getIndexLayer().openProjectIndex("upload", ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readHead("master")).getAllElementPaths(partition);
	}

	/**
	 * Returns the fully covered and the uncovered lines of the upload project's file by the partition
	 * at the head of master ({@code null} if it has none).
	 */
	private static String readCoverage(MelnevoServer server, String partition) throws Exception {
		LineCoverageInfo coverage = server.getIndexLayer().openProjectIndex("upload", LineCoverageIndex.class,
				HistoryAccessOption.readHead("master")).getCoverageInfo(partition, "src/demo/Main.java");
		if (coverage == null) {
			return null;
		}
		return coverage.getFullyCoveredLines() + " " + coverage.getUncoveredLines();
	}

	/** Returns the test results of the partition "tests" at the head of the upload project's master. */
	private static String readTestResults(MelnevoServer server) throws Exception {
		return server.getIndexLayer().openProjectIndex("upload", TestExecutionIndex.class,
				HistoryAccessOption.readHead("master")).getTestExecutionsByUniformPath("tests").toString();
	}

	/** Writes the project file of the sample project with the ID and a Git connector on the account. */
	private static File gitProjectFile(File directory, String projectId, String account) throws Exception {
		return writeFile(directory, projectId + ".tsproject", new String(Files.readAllBytes(new File(
				"samples/sample.tsproject").toPath()), StandardCharsets.UTF_8).replace("sample-project", projectId)
				.replace("<connectors/>", "<connectors><" + CONNECTOR + "><options><entry><string>Account</string>"
						+ "<string>" + account + "</string></entry><entry><string>Repository identifier</string><string>"
						+ "repo</string></entry></options><type>Git</type></" + CONNECTOR + "></connectors>"));
	}

	/** Writes the file and returns it. */
	private static File writeFile(File directory, String name, String content) throws Exception {
		File file = new File(directory, name);
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
		return file;
	}

	@Test
	void badRequestsAreRefusedAndTheNextIsTaken(@TempDir File storageDirectory) throws Exception {
		MelnevoServer server = startServer(storageDirectory, true);
		try {
			ServerOptionIndex index = server.getIndexLayer().openGlobalIndex(ServerOptionIndex.class);
			feed(server, "run com.example.NoSuchTrigger -", "option server schedule.backup {\"updateSchedule\": ",
					"option server sap.abap.global {}",
					"run com.melnevo.index.repository.sap.abapsystem.AsynchronousAbapUpdateTrigger - sap.abap.global",
					"run com.melnevo.index.repository.git.GitChangeRetriever sample-project",
					"option server ts.smtp {\"host\": \"127.0.0.1\"}", "account {\"uri\": \"file:/tmp/\"}",
					"user {\"username\": ", "group {}", "roles {\"subjectId\": \"bob\"}",
					"rules project bob {\"rulesWithConstantThreshold\": [{\"ruleName\": \"r\", \"projectNames\": [], "
							+ "\"type\": \"VALUE\", \"thresholdValue\": 4, \"recipientUsers\": [], "
							+ "\"recipientGroups\": []}], \"rulesWithThresholdFromConfiguration\": []}",
					"option server schedule.snapshot-backup {}");
			assertFalse(index.containsKey("server:schedule.backup"));
			assertFalse(index.containsKey("server:sap.abap.global"));
			assertFalse(index.containsKey("server:ts.smtp"));
			assertTrue(server.getIndexLayer().openGlobalIndex(ExternalCredentialsIndex.class).getAllKeys().isEmpty());
			assertTrue(server.getIndexLayer().openGlobalIndex(ProjectNotificationRuleIndex.class).getAllKeys().isEmpty());
			assertTrue(index.containsKey("server:schedule.snapshot-backup"));
		} finally {
			server.stop();
		}
	}

	/**
	 * A bad request of each kind that stages an input of the analysis is logged with the reason
	 * (the check of the first-commit class where it has one).
	 */
	@Test
	void badStagingRequestsAreReported(@TempDir File storageDirectory) throws Exception {
		List<String> logged = new CopyOnWriteArrayList<>();
		AbstractAppender appender = new AbstractAppender("requests", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				logged.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		((Logger) LogManager.getLogger(ServerRequests.class)).addAppender(appender);
		MelnevoServer server = startServer(storageDirectory, true);
		try {
			String[] requestsAndReasons = { "blacklist sample-project master [{\"findingId\": \"f\", \"type\": \"ADD\"}]",
					"Object must not be null.", "precommit sample-project alice master:1 src/A.java=/no/such/file",
					"No such file: /no/such/file", "review sample-project master bob fine src/A.java",
					"Unknown review status fine", "architecture sample-project master {\"username\": \"alice\", "
							+ "\"message\": \"m\", \"uniformPaths\": [\"a.architecture\"], \"architectures\": []}",
					"Bad JSON for ArchitectureUploadInfo: Cannot construct instance of `"
							+ ArchitectureUploadInfo.class.getName() + "`, problem: Expected same number of paths "
							+ "and architectures" };
			List<String> expected = new ArrayList<>();
			for (int i = 0; i < requestsAndReasons.length; i += 2) {
				feed(server, requestsAndReasons[i]);
				expected.add("Request not taken: " + requestsAndReasons[i] + ": " + requestsAndReasons[i + 1]);
			}
			assertEquals(expected, logged);
		} finally {
			((Logger) LogManager.getLogger(ServerRequests.class)).removeAppender(appender);
			server.stop();
		}
	}
}
