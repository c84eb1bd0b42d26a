package com.melnevo.index.external.tools;

import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.driver.DriverUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.options.Option;

/**
 * A tool that copies the external-architecture-uploads store to a new store, keeping only the included
 * architectures and only the architectures that changed compared to the parent branch.
 */
public class ExternalArchitectureUploadIndexMinimizer extends StoreModifierBase {

	/** Schema for {@link ExternalArchitectureUploadIndex}. */
	private static final SchemaEntry EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA = new SchemaEntry(
			ExternalArchitectureUploadIndex.class);

	/** The architecture list that should be kept */
	private final Set<String> includedArchitectures = new HashSet<>();

	@Override
	protected String getChangedStoreName() {
		return "external-architecture-uploads";
	}

	/**
	 * Walks over all commits and rewrites each of them into the output store, keeping only
	 * the changed and deleted included architectures.
	 */
	@Override
	protected void modifyStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// This map is shared across all branches and filled in iteration order. A parent branch's
		// entries are visible only if its commits were processed before the child's.
		TwoDimHashMap<String, String, String> architectureByBranchAndPath = new TwoDimHashMap<>();
		for (List<ParentedCommitDescriptor> commits : commitsByBranch.values()) {
			// The counter restarts for each branch.
			int count = 0;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				System.out.println("  Commit " + ++count + " of " + commits.size());
				ExternalArchitectureUploadIndex index = new ExternalArchitectureUploadIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
								commitDescriptor.getTimestamp())
								.createStore(inputStore, EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
				ArchitectureUploadInfo commit = index.getCommitInfo();

				printlnCommit("in:  ", commit);

				printlnCommit("out: ",
						rewriteCommit(commit, commitDescriptor, outputStore, architectureByBranchAndPath));
			}
		}
	}

	/** Main method. */
	public static void main(String[] args) {
		DriverUtils.initLogger();
		ExternalArchitectureUploadIndexMinimizer indexMinimizer = new ExternalArchitectureUploadIndexMinimizer();
		indexMinimizer.initFromCommandLine(args);
		indexMinimizer.run();
	}

	/**
	 * Rewrites a commit into the output store
	 * <p>
	 * − calculates uniform paths where the architecture has changed compared to the parent branch
	 * - includes deleted uniform paths where the provided architecture existed before
	 *
	 * @param uploadInfo                   the upload info to rewrite
	 * @param commit                       the current commit
	 * @param outputStore                  where to write the commit
	 * @param architectureByBranchAndPath  the known architectures by branch and uniform path
	 * @return the rewritten commit
	 */
	private ArchitectureUploadInfo rewriteCommit(ArchitectureUploadInfo uploadInfo, ParentedCommitDescriptor commit,
			CompressingStore outputStore, TwoDimHashMap<String, String, String> architectureByBranchAndPath)
			throws StorageException {
		String branchName = commit.getBranchName();
		// This is null for a commit without parents. In that case every included path is kept and
		// all deletions are dropped.
		String parentBranchName = getParentBranchName(commit);
		// The first commit of a branch records the architectures of its parent branch for it, so its
		// later commits compare with and delete what it inherited.
		if (parentBranchName != null && !parentBranchName.equals(branchName)) {
			for (String path : architectureByBranchAndPath.getSecondKeys(parentBranchName)) {
				architectureByBranchAndPath.putValue(branchName, path,
						architectureByBranchAndPath.getValue(parentBranchName, path));
			}
		}

		// Deletions are computed before new paths are recorded. A path deleted and re-added in the
		// same commit therefore ends up recorded for the branch again.
		List<String> deletedArchitectures = calculateDeletedArchitectures(uploadInfo, architectureByBranchAndPath,
				branchName, parentBranchName);

		ArchitectureUploadInfo newCommit = createMinimizedArchitectureUploadCommit(uploadInfo,
				architectureByBranchAndPath, branchName,
				parentBranchName, deletedArchitectures);

		// The output commit is written at the commit's own timestamp on its branch, reading from
		// head, on top of its first parent, so a branch reads what it inherits from its fork.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(),
				commit.getTimestamp());
		if (parentBranchName != null) {
			historyAccessOption.setExplicitParentCommit(parentBranchName, commit.getFirstParentCommit().getTimestamp());
		}
		ExternalArchitectureUploadIndex outputIndex = new ExternalArchitectureUploadIndex(
				historyAccessOption.createStore(outputStore, EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
		outputIndex.setCommitInfo(newCommit);
		return newCommit;
	}

	/** Returns the parent branch name of the given commit, or {@code null} if it has no parents. */
	private static String getParentBranchName(ParentedCommitDescriptor commit) {
		CommitDescriptor firstParentCommit = commit.getFirstParentCommit();
		if (firstParentCommit != null) {
			return firstParentCommit.getBranchName();
		}
		return null;
	}

	/**
	 * Creates a minimized commit containing only included paths.
	 * <p>
	 * If a parent branch exists, it will only include uniform paths that changed compared to the parent branch.
	 */
	private ArchitectureUploadInfo createMinimizedArchitectureUploadCommit(ArchitectureUploadInfo commit,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath, String branchName,
			String parentBranchName, List<String> deletedArchitectures) {
		List<String> architectures = new ArrayList<>();
		List<String> uniformPaths = new ArrayList<>();
		List<String> uniformPathsInCommit = commit.getUniformPaths();
		for (int i = 0; i < uniformPathsInCommit.size(); i++) {
			String path = uniformPathsInCommit.get(i);
			String architecture = commit.getArchitectures().get(i);
			if (isArchitectureIncluded(path)) {
				// With a parent branch, a path is kept only if its architecture differs from the
				// parent's recorded value. A path the parent never had counts as changed.
				if (parentBranchName == null
						|| architectureHasChanged(architecture, path, parentBranchName, architectureByBranchAndPath)) {
					uniformPaths.add(path);
					architectures.add(architecture);
					// The value is recorded under the current branch so later commits and child
					// branches compare against it. Unchanged paths keep the value recorded or
					// inherited for this branch.
					architectureByBranchAndPath.putValue(branchName, path, architecture);
				}
			}
		}
		return new ArchitectureUploadInfo(commit.getUsername(), commit.getMessage(),
				uniformPaths, architectures, deletedArchitectures);
	}

	/** Returns true if the given architecture has changed compared to the parent branch, otherwise false. */
	private static boolean architectureHasChanged(String architecture, String path, String parentBranchName,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath) {
		// A missing value for the parent yields null, which never equals the architecture, so the
		// path counts as changed.
		return !architecture.equals(architectureByBranchAndPath.getValue(parentBranchName, path));
	}

	/** Returns a list of deleted architectures. */
	private List<String> calculateDeletedArchitectures(ArchitectureUploadInfo commit,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath, String branchName,
			String parentBranchName) {
		List<String> deletedArchitectures = new ArrayList<>();
		for (String deletedArchitecturePath : commit.getDeletedArchitectures()) {
			if (isArchitectureIncluded(deletedArchitecturePath)) {
				// A deletion is kept only if the parent branch recorded that path.
				if (parentBranchName != null && architectureByBranchAndPath.getValue(parentBranchName,
						deletedArchitecturePath) != null) {
					// Removes the entry from the current branch only. The parent branch's value
					// stays.
					architectureByBranchAndPath.remove(branchName, deletedArchitecturePath);
					deletedArchitectures.add(deletedArchitecturePath);
				}
			}
		}
		return deletedArchitectures;
	}

	/** Returns true if the given path is included, otherwise false.*/
	private boolean isArchitectureIncluded(String architecturePath) {
		// An empty set means every architecture path is included.
		return includedArchitectures.isEmpty() || includedArchitectures.contains(architecturePath);
	}

	/** Adds an architecture uniform path that should be kept. */
	@Option(shortName = 'a', longName = "architecture", description = "Adds an architecture uniform path that should be kept.")
	public void addIncludedArchitecture(String architecturePath) {
		includedArchitectures.add(architecturePath);
	}

	/** Prints the commit, using the prefix before. */
	private static void printlnCommit(String prefix, ArchitectureUploadInfo commit) {
		System.out.println(
				"    " + prefix + commit.getUniformPaths() + " - " + commit.getDeletedArchitectures());
	}
}
