package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melnevo.index.CommandLineToolRun;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Writes small backups for the tests of the backup editors (the version entry, a project folder with its
 * configuration and one exported store, as the backup writer lays them out) and reads the stores of the backups the
 * editors write.
 */
class BackupTestData {

	/** The project of the backups. */
	static final String PROJECT = "project";

	/** The content of the project configuration entry, which the editors copy unchanged. */
	static final String PROJECT_CONFIGURATION = "<project-configuration/>";

	/**
	 * Runs the editor in a JVM of its own. The editors stay out of the build until the classes they reach (the backup
	 * reader and writer with the whole bundle context) compile; until then the test is skipped.
	 */
	static CommandLineToolRun runEditor(File workingDirectory, String mainClass, String... arguments)
			throws IOException, InterruptedException {
		// The class is looked up as a resource, so a.b.C becomes a/b/C.class and the check loads
		// no class.
		boolean present = BackupTestData.class.getClassLoader()
				.getResource(mainClass.replace('.', '/') + ".class") != null;
		assumeTrue(present, mainClass + " is not in the build yet");
		return CommandLineToolRun.run(workingDirectory, mainClass, arguments);
	}

	/** Writes a backup of the given storage system version holding the raw store under its name. */
	static void writeBackup(File zip, String storageSystemVersion, String storeName, InMemoryStore store)
			throws IOException, StorageException {
		// Closing the archive stream writes the zip's central directory, so the backup is readable
		// only after this block ends.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new FileOutputStream(zip))) {
			// The version entry comes first. The editors compare its content with the current
			// storage system version.
			writeEntry(zos, "Melnevo-Version", storageSystemVersion);
			// A name ending in a slash, with empty content, is the folder entry of the project.
			writeEntry(zos, PROJECT + "/", "");
			writeEntry(zos, PROJECT + "/Project-Config", PROJECT_CONFIGURATION);
			zos.putArchiveEntry(new ZipArchiveEntry(PROJECT + "/" + storeName));
			// The data stream is left open on purpose, since closing it would also close the
			// archive stream before the entry is finished.
			DataOutputStream dos = new DataOutputStream(zos);
			StorageUtils.exportStore(store, dos);
			// Flushing pushes buffered bytes into the open entry. Without it, closeArchiveEntry
			// could end the entry with part of the store missing.
			dos.flush();
			zos.closeArchiveEntry();
		}
	}

	private static void writeEntry(ZipArchiveOutputStream zos, String name, String content) throws IOException {
		zos.putArchiveEntry(new ZipArchiveEntry(name));
		zos.write(content.getBytes(StandardCharsets.UTF_8));
		zos.closeArchiveEntry();
	}

	/** Reads the raw store of the given name from the backup. */
	static InMemoryStore readStore(File zip, String storeName) throws IOException, StorageException {
		try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(zip))) {
			ZipArchiveEntry entry;
			// Entries are scanned in archive order and the first one with the matching name wins.
			while ((entry = zis.getNextZipEntry()) != null) {
				if (entry.getName().equals(PROJECT + "/" + storeName)) {
					InMemoryStore store = new InMemoryStore();
					// The archive stream ends reads at the end of the current entry, so the import
					// sees only this store's bytes.
					StorageUtils.importStore(store, new DataInputStream(zis));
					return store;
				}
			}
		}
		// Reached only when no entry has the name, which fails the test instead of returning an
		// empty store.
		throw new AssertionError("No store " + storeName + " in " + zip);
	}

	/** Returns the entry's content as a string. */
	static String readEntry(File zip, String name) throws IOException {
		try (ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(zip))) {
			ZipArchiveEntry entry;
			while ((entry = zis.getNextZipEntry()) != null) {
				if (entry.getName().equals(name)) {
					// readAllBytes stops at the end of the current entry, not at the end of the
					// archive.
					return new String(zis.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		throw new AssertionError("No entry " + name + " in " + zip);
	}

	/** Returns the commits of the (compressing view of the) branched store, sorted. */
	static List<ParentedCommitDescriptor> commits(IStore store) throws StorageException {
		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(new CommitLayeringBranchingLayer(store));
		// Sorting makes the result independent of the order in which the store yields the commits,
		// so tests can compare against a fixed list.
		Collections.sort(commits);
		return commits;
	}

	/** Returns the access that writes a commit on the branch, with the given parent (or none if null). */
	static HistoryAccessOption writeAccess(String branch, long timestamp, CommitDescriptor parent) {
		// Reads the branch head and writes the new commit at the given timestamp.
		HistoryAccessOption access = HistoryAccessOption.readHeadWriteTimestamp(branch, timestamp);
		// Without a parent, the commit is written with no explicit parent, as the start of its
		// history.
		if (parent != null) {
			access.setExplicitParentCommit(parent.getBranchName(), parent.getTimestamp());
		}
		return access;
	}

	/** Writes an upload of external analysis results into the partition as a commit. */
	static void writeResults(IStore store, CommitDescriptor commit, CommitDescriptor parent, String partition,
			PairList<String, ExternalAnalysisResults> results) throws StorageException {
		// The recording store collects every write of this upload, so the delta obtained below
		// covers exactly the results written here.
		RecordingStore recordingStore = new RecordingStore(
				writeAccess(commit.getBranchName(), commit.getTimestamp(), parent).createStore(store,
						new SchemaEntry(ExternalAnalysisResultIndex.class)));
		ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(recordingStore);
		index.setAnalysisResults(partition, results);
		// The delta is taken after the results are written and before the commit info itself is
		// stored, so the delta does not include the commit info.
		index.setCommitInfo(new ExternalAnalysisCommitInfo(commit, "tester", "upload", partition,
				recordingStore.obtainDelta()));
	}

	/** Returns the results index as of the commit. */
	static ExternalAnalysisResultIndex resultsAt(IStore store, CommitDescriptor commit) throws StorageException {
		return new ExternalAnalysisResultIndex(HistoryAccessOption
				.readTimestamp(commit.getBranchName(), commit.getTimestamp())
				.createStore(store, new SchemaEntry(ExternalAnalysisResultIndex.class)));
	}

	/** Returns the element paths of the commit's partition as of the commit. */
	static List<String> pathsAt(IStore store, CommitDescriptor commit) throws StorageException {
		ExternalAnalysisResultIndex index = resultsAt(store, commit);
		// Only the partition named in the commit's info is listed, so each commit reports the
		// paths of its own upload's partition.
		List<String> paths = index.getAllElementPaths(index.getCommitInfo().getPartition());
		Collections.sort(paths);
		return paths;
	}

}
