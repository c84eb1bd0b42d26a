package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.worker.JobWorker;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreation;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneStatus;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneTrigger;
import com.melnevo.index.audit.analysis.xclones.ExternalXClonesParameter;
import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.backup.AutoBackupTrigger;
import com.melnevo.index.backup.snapshot.AutoStorageSnapshotOption;
import com.melnevo.index.backup.snapshot.AutoStorageSnapshotTrigger;
import com.melnevo.index.backup.snapshot.StorageSnapshotExportTrigger;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.connectors.StandInProjectServer;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.input.DeleteExternalAnalysisPartitionTrigger;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

/**
 * Runs the administration jobs as the server runs them, by its job worker with job descriptors as
 * the scheduler builds them, on the storage of a server that loaded the sample profile, the
 * sample project and a project with a connector.
 */
class AdministrationJobsTest extends ServerTestBase {

	/** The sample project, which has no connector. */
	private static final String PROJECT = "sample-project";

	/** A Java class, analysed in the project with a connector and searched for as external clone. */
	private static final String JAVA_CLASS = "class A {\n\tint a(int b) {\n\t\tint c = b * 2;\n\t\treturn c + 1;\n\t}\n}\n";

	/** The project with a connector. */
	private static final String CONNECTED_PROJECT = "connected-project";

	/** Runs the jobs as the server's worker does. */
	private static JobWorker worker;

	@BeforeAll
	static void loadSamplesAndConnectedProject() throws Exception {
		worker = new JobWorker(server.getIndexLayer(), new SpecificationLoader(), name -> new ReentrantLock(),
				tempDir, new InstanceConfiguration("Melnevo", "", Optional.empty(), Optional.empty()), 1);
		server.loadFile(new File("samples/sample.tsanalysisprofile"));
		server.loadFile(new File("samples/sample.tsproject"));

		// A licensed instance registers its repository connectors; this build has no licence.
		StandInProjectServer.registerConnectors(GitRepositoryConnectorDescriptor.class);
		File repository = new File(tempDir, "repository");
		try (Git git = Git.init().setDirectory(repository).setInitialBranch("master").call()) {
			StandInProjectServer.commit(git, System.currentTimeMillis(), "A", "A.java", JAVA_CLASS);
		}
		server.readRequests(new ByteArrayInputStream(("account {\"credentialsName\": \"repository\", \"uri\": \""
				+ repository.toURI() + "\"}").getBytes(StandardCharsets.UTF_8)));
		ProjectConfiguration connected = new ProjectConfiguration("Connected", CONNECTED_PROJECT, "Sample Java profile");
		connected.addConnector(
				StandInProjectServer.connector("Git", "repository", "Repository identifier", "repository"));
		assertTrue(load("connected.tsproject",
				MelnevoVersionContainer.toXml(connected, EProjectConfigurationVersion.CURRENT_VERSION)));
		assertTrue(server.getAnalysisEngine().awaitIdle(Duration.ofMinutes(2)));
	}

	@Test
	void instanceComparisonSnapshotOfProjectsWithoutAndWithConnector() throws Exception {
		List<String> projects = Arrays.asList(PROJECT, CONNECTED_PROJECT);
		InstanceComparisonSnapshotCreationIndex index = server.getIndexLayer()
				.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		index.setValue("snapshot", new InstanceComparisonSnapshotCreation("snapshot",
				new InstanceComparisonSnapshotCreationOptions("admin", projects, null, null, System.currentTimeMillis()),
				"Melnevo"));
		worker.run(new JobDescriptor(null, InstanceComparisonSnapshotCreationTrigger.class, null, "snapshot"));
		InstanceComparisonSnapshotCreation snapshot = index.getValue("snapshot");
		assertEquals(EInstanceComparisonStatus.SUCCESS, snapshot.getStatus());
		assertEquals(2 * InstanceComparisonSnapshotCreationTrigger.PROJECT_COMPARISON_CONTRIBUTORS.size(),
				snapshot.getProjectComparisonInputs().size());
	}

	@Test
	void storageSnapshotsOfServerStorage() throws Exception {
		File snapshots = new File(tempDir, "snapshots");
		File exported = new File(snapshots, "exported.zip");
		worker.run(new JobDescriptor(null, StorageSnapshotExportTrigger.class, null, exported.toURI().toString()));
		assertTrue(exported.length() > 0);

		File old = new File(snapshots, "snapshot-20200101-000000.zip");
		Files.writeString(old.toPath(), "old");
		AutoStorageSnapshotOption option = new AutoStorageSnapshotOption();
		option.storageLocation = "file://" + snapshots.getPath() + "/snapshot-%t.zip";
		option.backupsToKeep = 1;
		putOption(AutoStorageSnapshotOption.OPTION_NAME, option);
		worker.run(new JobDescriptor(null, AutoStorageSnapshotTrigger.class, null, AutoStorageSnapshotOption.OPTION_NAME));
		List<String> kept = Arrays.asList(snapshots.list());
		assertEquals(2, kept.size(), kept.toString());
		assertTrue(kept.contains(exported.getName()) && !kept.contains(old.getName()), kept.toString());
	}

	@Test
	void partitionDeletion() throws Exception {
		SchemaAwareStorageSystem storageSystem = server.getIndexLayer().openProjectStorageSystem(PROJECT);
		// the commits of two integrated uploads, one per partition
		for (String partition : Arrays.asList("coverage", "findings")) {
			long timestamp = partition.equals("coverage") ? 1000 : 2000;
			storageSystem.openProjectIndex(ExternalAnalysisResultIndex.class,
					HistoryAccessOption.readHeadWriteTimestamp("master", timestamp))
					.setCommitInfo(new ExternalAnalysisCommitInfo(new CommitDescriptor("master", timestamp), "admin",
							"upload", partition, new KeyDelta(Collections.emptyList(), Collections.emptyList())));
		}
		worker.run(new JobDescriptor(PROJECT, DeleteExternalAnalysisPartitionTrigger.class, null, "coverage"));
		List<ExternalAnalysisCommitInfo> commits = ExternalUploadIndexBase.loadCommitInfos(
				(CommitLayeringBranchingLayer) storageSystem.openBranchingLayer(ExternalAnalysisResultIndex.class));
		assertEquals(Arrays.asList("findings"), CollectionUtils.map(commits, ExternalAnalysisCommitInfo::getPartition));
	}

	@Test
	void xCloneRunAfterFailedRun() throws Exception {
		File external = new File(tempDir, "external");
		Files.createDirectories(external.toPath());
		Files.writeString(new File(external, "A.java").toPath(), JAVA_CLASS);
		worker.run(xCloneJob(new File(tempDir, "missing")));
		worker.run(xCloneJob(external));
		ExternalXCloneStatus status = server.getIndexLayer().openProjectStorageSystem(CONNECTED_PROJECT)
				.openProjectIndex(ExternalXCloneIndex.class, null).getStatus();
		assertTrue(status.isCompleted(), status.getMessage());
		assertEquals("Detection completed", status.getMessage());
	}

	/** Returns the job of an x-clone detection of the Java files in the directory. */
	private static JobDescriptor xCloneJob(File externalDirectory) {
		return new JobDescriptor(CONNECTED_PROJECT, ExternalXCloneTrigger.class, null, JsonUtils.serializeToJSON(
				new ExternalXClonesParameter("", externalDirectory.getPath(), "**/*.java", "", 10)));
	}

	@Test
	void jobThrowingErrorIsLogged() throws Exception {
		List<String> logged = new CopyOnWriteArrayList<>();
		AbstractAppender appender = new AbstractAppender("jobs", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				logged.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		((Logger) LogManager.getLogger(JobWorker.class)).addAppender(appender);
		try {
			// two timestamp placeholders make the backup location fail with an AssertionError
			AutoBackupOption option = new AutoBackupOption();
			option.storageLocation = "file://" + tempDir + "/backup-%t-%t.zip";
			putOption(AutoBackupOption.OPTION_NAME, option);
			SchedulerCommunicator.scheduleExternalJob(server.getIndexLayer(),
					new JobDescriptor(null, AutoBackupTrigger.class, null, AutoBackupOption.OPTION_NAME));
			for (int i = 0; i < 100 && logged.isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(logged.stream().anyMatch(message -> message.contains("Expected exactly one timestamp placeholder")),
					logged.toString());
		} finally {
			((Logger) LogManager.getLogger(JobWorker.class)).removeAppender(appender);
		}
	}

	@Test
	void autoBackupToFileLocationKeepsWhatItsRetentionSays() throws Exception {
		File backups = new File(tempDir, "backups");
		Files.createDirectories(backups.toPath());
		File old = new File(backups, "backup-20200101-000000.zip");
		File foreign = new File(backups, "foreign.zip");
		for (File file : Arrays.asList(old, foreign)) {
			Files.writeString(file.toPath(), "old");
			assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)));
		}
		AutoBackupOption option = new AutoBackupOption();
		option.storageLocation = "file:" + backups.getPath() + "/backup-%t.zip";
		option.updateSchedule = "@midnight";
		option.daysToKeepAllBackups = 1;
		putOption(AutoBackupOption.OPTION_NAME, option);
		worker.run(new JobDescriptor(null, AutoBackupTrigger.class, null, AutoBackupOption.OPTION_NAME));
		List<String> kept = Arrays.asList(backups.list());
		assertEquals(2, kept.size(), kept.toString());
		assertTrue(kept.contains("foreign.zip"), kept.toString());
		assertTrue(kept.stream().anyMatch(name -> name.startsWith("backup-") && !name.equals(old.getName())),
				kept.toString());
	}

	/** Stores the server option of the given name. */
	private static void putOption(String name, IOption option) throws Exception {
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY, name, null, option,
				server.getIndexLayer().openGlobalIndex(ServerOptionIndex.class));
	}
}
