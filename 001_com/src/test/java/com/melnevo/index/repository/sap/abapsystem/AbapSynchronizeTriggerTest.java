package com.melnevo.index.repository.sap.abapsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.standin.RfcStandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.worker.JobWorker;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/**
 * Imports the exports of the SAP stand-in into the Git repository of a SAP system connection, run as the scheduled
 * trigger would. The licence stays in force: the test stores the connection option itself, as the administrator of a
 * licensed instance would.
 */
class AbapSynchronizeTriggerTest {

	/** The export function module as the stand-in serves it. */
	private static final String EXPORT_FUNCTION = "import.I_EXPORT_CONFIG_ID=CHAR\nimport.I_INCLUDE_YZ_NAMESPACE=CHAR\n"
			+ "import.I_CUSTOM_NAMESPACES=STRING\nimport.I_IS_FULL_EXPORT=CHAR\nimport.I_SCI_VARIANT=CHAR\n"
			+ "import.I_SCI_USER=CHAR\nimport.I_INCLUDE_BW_OBJECTS=CHAR\nexport.E_ZIP_CONTENT=XSTRING\nhandler=export\n";

	/** An incremental export after the initial one removes a deleted object and moves a moved one. */
	@Test
	void deletedAndMovedObjectsAreApplied(@TempDir Path directory) throws Exception {
		Path objects = directory.resolve("sap/objects");
		// Slashes of the function module name are written as %2F so that it fits in one file name.
		write(directory.resolve("sap/functions/%2FCQSE%2FGET_MELNEVO_EXPORT.properties"), EXPORT_FUNCTION, false);
		// Sources use CRLF line ends.
		write(objects.resolve("sources/ZPKG/PROG/ZREP.abap"), "REPORT zrep.\r\n", false);
		write(objects.resolve("sources/ZPKG/CLAS/ZCL_A/ZCL_A.abap"), "CLASS zcl_a DEFINITION.\r\nENDCLASS.\r\n", false);
		write(objects.resolve("object_meta_data.xml"), "<asx><item><OBJTYPE>PROG</OBJTYPE><OBJNAME>ZREP</OBJNAME>"
				+ "<PATH>ZPKG</PATH><UDAT>20240102</UDAT><UTIME>090000</UTIME></item><item><OBJTYPE>CLAS</OBJTYPE><OBJNAME>ZCL_A</OBJNAME>"
				+ "<PATH>ZPKG</PATH><UDAT>20240102</UDAT><UTIME>090000</UTIME></item></asx>", false);
		// "X" marks a full export; the second run writes an empty flag and a later time for an
		// incremental one.
		writeExportMetaData(objects, "X", "100000", false);
		// Port 0 lets the server take a free port, which the connection option then uses.
		RfcStandInServer sap = new RfcStandInServer(directory.resolve("sap").toFile(), 0);
		sap.start();
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// The working directory decides where the Git repository lands; fetching is on, so the
		// trigger asks the server for an export.
		storeOptions(indexLayer, directory.resolve("work").toString(), sap.getPort(), true);
		JobWorker worker = new JobWorker(indexLayer, new SpecificationLoader(), null, directory.toFile(),
				new InstanceConfiguration("test", "", Optional.empty(), Optional.empty()), 1);
		// The connection is addressed by its option name and the name "abap" it is stored under.
		JobDescriptor job = new JobDescriptor(null, AbapIncrementalSynchronizeTrigger.class, null,
				AbapSystemDescription.OPTION_NAME + "/abap");
		try {
			assertTrue(worker.run(job));
			// Location derived from the working directory and the connection name "abap".
			File git = directory.resolve("work/sap.abap.system/abap/git").toFile();
			// The tree walk lists paths in Git's sorted order, so CLAS comes before PROG.
			assertEquals(List.of("ZPKG/CLAS/ZCL_A/ZCL_A.abap", "ZPKG/PROG/ZREP.abap"), headFiles(git));

			// The source is removed so that the second export no longer carries the program.
			Files.delete(objects.resolve("sources/ZPKG/PROG/ZREP.abap"));
			write(objects.resolve("deleted.xml"),
					"<asx><item><OBJECT>PROG</OBJECT><OBJ_NAME>ZREP</OBJ_NAME></item></asx>", true);
			write(objects.resolve("moved.xml"), "<asx><item><OBJECT>CLAS</OBJECT><OBJ_NAME>ZCL_A</OBJ_NAME>"
					+ "<NEW_PACKAGE_PATH>ZNEW</NEW_PACKAGE_PATH></item></asx>", true);
			writeExportMetaData(objects, "", "110000", true);
			assertTrue(worker.run(job));
			// The program is gone and the class now lies below the new package path.
			assertEquals(List.of("ZNEW/CLAS/ZCL_A/ZCL_A.abap"), headFiles(git));
		} finally {
			// Both are stopped even when an assertion fails.
			worker.stop();
			sap.stop();
		}
	}

	/** A connection that only imports ZIPs synchronizes without asking the SAP system for an export. */
	@Test
	void zipOnlyConnectionDoesNotFetch(@TempDir Path directory) throws Exception {
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		IndexLayer indexLayer = new IndexLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		// No server is started here; port 1 only completes the connection, and fetching is off.
		storeOptions(indexLayer, directory.resolve("work").toString(), 1, false);
		JobWorker worker = new JobWorker(indexLayer, new SpecificationLoader(), null, directory.toFile(),
				new InstanceConfiguration("test", "", Optional.empty(), Optional.empty()), 1);
		try {
			assertTrue(worker.run(new JobDescriptor(null, AbapIncrementalSynchronizeTrigger.class, null,
					AbapSystemDescription.OPTION_NAME + "/abap")));
		} finally {
			worker.stop();
		}
	}

	/** Writes the file; a later one is dated a minute ahead, so that the next incremental export takes it. */
	private static void write(Path file, String content, boolean later) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
		if (later) {
			// Sixty seconds ahead of now.
			Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
		}
	}

	/** Writes the export's meta data and log: full or incremental export up to the given time of 2024-01-02. */
	private static void writeExportMetaData(Path objects, String fullExport, String time, boolean later)
			throws Exception {
		write(objects.resolve("export_meta_data.xml"), "<asx><item><SYSID>ABC</SYSID><IS_FULL_EXPORT>" + fullExport
				+ "</IS_FULL_EXPORT><TO_DATE>20240102</TO_DATE><TO_TIME>" + time + "</TO_TIME><TIMEZONE>0</TIMEZONE>"
				+ "<FINISHED_DATE>20240102</FINISHED_DATE><FINISHED_TIME>" + time + "</FINISHED_TIME></item></asx>", later);
		// The log is dated like the meta data.
		write(objects.resolve("export_log.txt"), "INFO : Export finished\r\n", later);
	}

	/**
	 * Stores the working directory and the connection to the stand-in (group connection at its port), which fetches
	 * exports or only imports ZIPs.
	 */
	private static void storeOptions(IndexLayer indexLayer, String workingDirectory, int port, boolean fetch)
			throws Exception {
		ServerOptionIndex options = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		MelnevoWorkingDirectoryOption working = new MelnevoWorkingDirectoryOption();
		working.workingDirectory = workingDirectory;
		// The working directory is a server option without a sub-name, unlike the connection
		// stored as "abap".
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				MelnevoWorkingDirectoryOption.OPTION_NAME, null, working, options);
		AbapSystemDescription system = new AbapSystemDescription();
		system.jcoMshost = "127.0.0.1";
		// The message server service is the server's port as text.
		system.jcoMsserv = String.valueOf(port);
		system.jcoR3Name = "ABC";
		system.jcoGroup = "PUBLIC";
		system.fetchFromSapSystem = fetch;
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY,
				AbapSystemDescription.OPTION_NAME, "abap", system, options);
	}

	/** Returns the files of the head commit of the Git repository. */
	private static List<String> headFiles(File workTree) throws Exception {
		List<String> files = new ArrayList<>();
		try (Git git = Git.open(workTree); Repository repository = git.getRepository();
				RevWalk walk = new RevWalk(repository);
				TreeWalk tree = new TreeWalk(repository)) {
			tree.addTree(walk.parseCommit(repository.resolve("HEAD")).getTree());
			// Recursive, so files inside folders are listed and the folders themselves are not.
			tree.setRecursive(true);
			while (tree.next()) {
				// Only ABAP sources count; other files in the head commit are ignored.
				if (tree.getPathString().endsWith(".abap")) {
					files.add(tree.getPathString());
				}
			}
		}
		return files;
	}
}
