/*
 * Tests the architecture upload index minimizer as a command-line tool. Uploads are written per
 * commit into an in-memory store through a CompressingStore, and the raw store is written out as a
 * backup zip. The tool then runs with -f pointing at that backup, plus -a for each architecture to
 * keep. It writes "architectures-new.zip" into the same folder, which is read back, wrapped in a
 * CompressingStore again and queried at each commit. The helper upload writes one commit's info on
 * top of a given parent, and indexAt reads the index as of a branch and timestamp.
 */
package com.melnevo.index.external.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.CommandLineToolRun;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;

/** Runs {@link ExternalArchitectureUploadIndexMinimizer} from its main on a backup of architecture uploads. */
class ExternalArchitectureUploadIndexMinimizerTest {

	/**
	 * Schema entry of the upload index; upload and indexAt both use it to create their views of a
	 * store.
	 */
	private static final SchemaEntry SCHEMA = new SchemaEntry(ExternalArchitectureUploadIndex.class);

	/**
	 * JUnit creates a fresh folder for each test, so the fixed backup and output file names do not
	 * clash between tests.
	 */
	@TempDir
	Path tempDir;

	@Test
	void keepsOnlyIncludedArchitectures() throws Exception {
		InMemoryStore store = new InMemoryStore();
		CompressingStore compressingStore = new CompressingStore(store);
		CommitDescriptor first = new CommitDescriptor("master", 1000);
		CommitDescriptor second = new CommitDescriptor("master", 2000);
		// The first commit has no parent. It adds a and b, with the contents listed in the same
		// order as their paths, as the assertions on the first upload show.
		upload(compressingStore, first, null, new ArchitectureUploadInfo("tester", "upload",
				Arrays.asList("arch/a.architecture", "arch/b.architecture"), Arrays.asList("<a/>", "<b/>"),
				Collections.emptyList()));
		// The second commit has the first as its parent and only deletes b.
		upload(compressingStore, second, first, new ArchitectureUploadInfo("tester", "delete",
				Collections.emptyList(), Collections.emptyList(), Arrays.asList("arch/b.architecture")));
		File backup = tempDir.resolve("architectures.zip").toFile();
		// The backup holds the store under the CompressingStore, so the entries are stored exactly
		// as that wrapper wrote them.
		BackupTestData.writeBackup(backup, EStorageSystemVersion.CURRENT_VERSION.name(),
				ExternalArchitectureUploadIndex.INDEX_NAME, store);

		// "-a" names a as the only included architecture.
		CommandLineToolRun run = BackupTestData.runEditor(tempDir.toFile(),
				"com.melnevo.index.external.tools.ExternalArchitectureUploadIndexMinimizer", "-f", backup.getPath(),
				"-a", "arch/a.architecture");

		// The tool's error output becomes the failure message if it does not exit with 0.
		assertEquals(0, run.exitCode, run.errorOutput);
		CompressingStore minimized = new CompressingStore(BackupTestData.readStore(
				tempDir.resolve("architectures-new.zip").toFile(), ExternalArchitectureUploadIndex.INDEX_NAME));
		// The second commit stays in the history even though its only change was the deletion of
		// an excluded architecture.
		assertEquals(Arrays.asList(first, second), BackupTestData.commits(minimized));
		ArchitectureUploadInfo firstUpload = indexAt(minimized, first).getCommitInfo();
		assertEquals(Collections.singletonList("arch/a.architecture"), firstUpload.getUniformPaths());
		assertEquals(Collections.singletonList("<a/>"), firstUpload.getArchitectures());
		// The deleted architecture is not among the included ones, so the deletion is dropped as well.
		assertEquals(Collections.emptyList(), indexAt(minimized, second).getCommitInfo().getDeletedArchitectures());
		// Reading at the second commit still finds a, which was inherited from the first commit.
		assertEquals(Collections.singletonList("arch/a.architecture"),
				indexAt(minimized, second).getAllArchitecturePaths());
	}

	/** The first commit of a branch, minimized to what it changed, still reads what it inherits from its fork. */
	@Test
	void childBranchReadsArchitecturesOfItsFork() throws Exception {
		CompressingStore minimized = minimizeChildBranchDeletingInheritedArchitecture();
		assertEquals(Arrays.asList("arch/b.architecture", "arch/a.architecture"),
				indexAt(minimized, new CommitDescriptor("feature", 2000)).getAllArchitecturePaths());
	}

	/** A later commit of a branch that deletes an architecture the branch inherited keeps the deletion. */
	@Test
	void keepsDeletionOfInheritedArchitectureOnChildBranch() throws Exception {
		// feature:3000 is the commit that deletes a, which the branch inherited from master:1000
		// through its fork.
		ExternalArchitectureUploadIndex deletion = indexAt(minimizeChildBranchDeletingInheritedArchitecture(),
				new CommitDescriptor("feature", 3000));
		assertEquals(Collections.singletonList("arch/a.architecture"),
				deletion.getCommitInfo().getDeletedArchitectures());
		// After the deletion, only the branch's own b is left.
		assertEquals(Collections.singletonList("arch/b.architecture"), deletion.getAllArchitecturePaths());
	}

	/**
	 * Minimizes master:1000 adding a.architecture, feature:2000 forked from it adding b.architecture and
	 * feature:3000 deleting a.architecture, and returns the minimized store.
	 */
	private CompressingStore minimizeChildBranchDeletingInheritedArchitecture() throws Exception {
		InMemoryStore store = new InMemoryStore();
		CompressingStore compressingStore = new CompressingStore(store);
		CommitDescriptor master = new CommitDescriptor("master", 1000);
		CommitDescriptor fork = new CommitDescriptor("feature", 2000);
		upload(compressingStore, master, null, new ArchitectureUploadInfo("tester", "upload",
				Arrays.asList("arch/a.architecture"), Arrays.asList("<a/>"), Collections.emptyList()));
		upload(compressingStore, fork, master, new ArchitectureUploadInfo("tester", "upload",
				Arrays.asList("arch/b.architecture"), Arrays.asList("<b/>"), Collections.emptyList()));
		// The deletion commit's parent is the fork commit feature:2000, not master.
		upload(compressingStore, new CommitDescriptor("feature", 3000), fork, new ArchitectureUploadInfo("tester",
				"delete", Collections.emptyList(), Collections.emptyList(), Arrays.asList("arch/a.architecture")));
		File backup = tempDir.resolve("architectures.zip").toFile();
		BackupTestData.writeBackup(backup, EStorageSystemVersion.CURRENT_VERSION.name(),
				ExternalArchitectureUploadIndex.INDEX_NAME, store);

		// No "-a" is given here; the assertions that use this store expect both a and b to stay.
		CommandLineToolRun run = BackupTestData.runEditor(tempDir.toFile(),
				"com.melnevo.index.external.tools.ExternalArchitectureUploadIndexMinimizer", "-f", backup.getPath());

		assertEquals(0, run.exitCode, run.errorOutput);
		return new CompressingStore(BackupTestData.readStore(tempDir.resolve("architectures-new.zip").toFile(),
				ExternalArchitectureUploadIndex.INDEX_NAME));
	}

	private static void upload(IStore store, CommitDescriptor commit, CommitDescriptor parent,
			ArchitectureUploadInfo upload) throws Exception {
		// writeAccess gives a view that writes at the commit's branch and timestamp on top of the
		// parent, which is null for a first commit; setCommitInfo stores the upload there.
		new ExternalArchitectureUploadIndex(BackupTestData
				.writeAccess(commit.getBranchName(), commit.getTimestamp(), parent).createStore(store, SCHEMA))
						.setCommitInfo(upload);
	}

	private static ExternalArchitectureUploadIndex indexAt(IStore store, CommitDescriptor commit) throws Exception {
		// A read view as of the commit's branch and timestamp, so lookups see that commit and
		// everything it inherits.
		return new ExternalArchitectureUploadIndex(HistoryAccessOption
				.readTimestamp(commit.getBranchName(), commit.getTimestamp()).createStore(store, SCHEMA));
	}
}
