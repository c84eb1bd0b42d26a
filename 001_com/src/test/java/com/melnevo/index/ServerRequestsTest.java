package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;

import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.write.BackupExportStatusIndex;

/**
 * Feeds requests to the server's reading of standard input ({@link MelnevoServer#readRequests}) and
 * checks what they did to the storage.
 */
class ServerRequestsTest {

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

	@Test
	void runRequestsExportBackupAndImportItIntoAnotherStorage(@TempDir File storage, @TempDir File otherStorage,
			@TempDir File backups) throws Exception {
		File backup = new File(backups, "backup.zip");
		MelnevoServer server = startServer(storage, true);
		try {
			feed(server, "option server schedule.snapshot-backup {}",
					"run com.melnevo.index.backup.write.BackupExportTrigger - {\"exportGlobalData\": true, "
					+ "\"includeAllProjects\": true, \"backupTarget\": \"" + backup.toURI() + "\"}");
			BackupExportStatusIndex statusIndex = server.getIndexLayer().openGlobalIndex(BackupExportStatusIndex.class);
			await(() -> statusIndex.getAllEntries().stream()
					.anyMatch(status -> status.getSecond().getStatus() == EBackupStatus.SUCCESS));
		} finally {
			server.stop();
		}
		MelnevoServer otherServer = startServer(otherStorage, false);
		try {
			feed(otherServer, "run com.melnevo.index.backup.read.BackupImportTrigger - {\"importUris\": [\""
					+ backup.toURI() + "\"], \"importGlobalData\": true}");
			BackupImportStatusIndex statusIndex = otherServer.getIndexLayer()
					.openGlobalIndex(BackupImportStatusIndex.class);
			await(() -> statusIndex.getAllEntries().stream()
					.anyMatch(status -> status.getSecond().getStatus() == EBackupStatus.SUCCESS));
			assertNotNull(otherServer.getIndexLayer().openProjectIndex().getValue("sample-project"));
			assertTrue(otherServer.getIndexLayer().openGlobalIndex(ServerOptionIndex.class)
					.containsKey("server:schedule.snapshot-backup"));
		} finally {
			otherServer.stop();
		}
	}

	@Test
	void badRequestsAreRefusedAndTheNextIsTaken(@TempDir File storageDirectory) throws Exception {
		MelnevoServer server = startServer(storageDirectory, false);
		try {
			ServerOptionIndex index = server.getIndexLayer().openGlobalIndex(ServerOptionIndex.class);
			feed(server, "run com.example.NoSuchTrigger -", "option server schedule.backup {\"updateSchedule\": ",
					"option server sap.abap.global {}",
					"run com.melnevo.index.repository.sap.abapsystem.AsynchronousAbapUpdateTrigger - sap.abap.global",
					"option server schedule.snapshot-backup {}");
			assertFalse(index.containsKey("server:schedule.backup"));
			assertFalse(index.containsKey("server:sap.abap.global"));
			assertTrue(index.containsKey("server:schedule.snapshot-backup"));
		} finally {
			server.stop();
		}
	}
}
