/*
 * Turns the revision directories below the input directory into commits and links them into the
 * commit tree. getAllCommits parses each directory name and sorts the commits by time.
 * expandCommitTreeNodes then walks that list once, chaining each branch's commits. The
 * per-revision lookups parse the directory name stored in the tree revision again and require that
 * directory to still exist.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Connection to a multi-version file system repository: every directory below the input directory is a revision
 * (see {@link MultiVersionFileSystemCommit} for the naming). The revisions of a branch follow each other in the order
 * of their timestamps; the first revision of another branch than the default branch starts from the latest revision
 * of the default branch before it.
 */
public class MultiVersionFileSystemRepositoryConnection extends FileSystemRepositoryConnection {

	/** Constructor. */
	public MultiVersionFileSystemRepositoryConnection(File inputDirectory, String pathSuffix,
			String connectionIdentifier, String defaultBranchName, IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport) {
		super(inputDirectory, pathSuffix, connectionIdentifier, defaultBranchName, codePatternSupport,
				testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);
	}

	/** Returns all revisions of the repository in ascending order. */
	public List<MultiVersionFileSystemCommit> getAllCommits() throws RepositoryException {
		// Without this check a missing directory would give an empty listing, and so an empty
		// history, instead of an error.
		if (!inputDirectory.isDirectory()) {
			throw new RepositoryException("Input directory " + inputDirectory + " does not exist");
		}
		List<MultiVersionFileSystemCommit> commits = new ArrayList<>();
		// One badly named directory makes the constructor throw, so the whole listing fails rather
		// than skipping that directory.
		for (String name : MultiVersionFileSystemRepositoryConnectorDescriptor
				.getRevisionDirectoryNames(inputDirectory)) {
			commits.add(new MultiVersionFileSystemCommit(name, defaultBranchName));
		}
		// The names arrive in string order, which is not time order: "10" sorts before "9", but
		// after this sort the commit at 9 comes first.
		Collections.sort(commits);
		return commits;
	}

	/**
	 * Branch and timestamp come from the directory name alone; throws if that directory is gone.
	 */
	private MultiVersionFileSystemCommit getCommit(CommitTreeRevision revision) throws RepositoryException {
		MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(revision.getRevision(),
				defaultBranchName);
		if (!new File(inputDirectory, commit.getDirectoryName()).isDirectory()) {
			throw new RepositoryException("Revision directory " + revision.getRevision() + " does not exist in "
					+ inputDirectory);
		}
		return commit;
	}

	@Override
	protected File getRevisionDirectory(CommitTreeRevision revision) throws RepositoryException {
		return applyPathSuffix(new File(inputDirectory, getCommit(revision).getDirectoryName()));
	}

	@Override
	protected long getRevisionTimestamp(CommitTreeRevision revision) throws RepositoryException {
		// The time is the one encoded in the directory name, not a file date.
		return getCommit(revision).getTimestamp();
	}

	/** A revision is the name of an existing revision directory. */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// A name that is not a directory yields empty, but a directory whose name breaks the
		// [branch@]timestamp format still throws.
		if (!new File(inputDirectory, revision).isDirectory()) {
			return Optional.empty();
		}
		return Optional.of(new MultiVersionFileSystemCommit(revision, defaultBranchName).getTimestamp());
	}

	/** Adds all revisions of analyzed branches within the analyzed range that are not in the tree yet. */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		long start = getTimestampForDateOrRevision(startDateOrRevision, Long.MIN_VALUE);
		long end = getTimestampForEndDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
		List<MultiVersionFileSystemCommit> defaultBranchCommits = new ArrayList<>();
		Map<String, MultiVersionFileSystemCommit> latestByBranch = new HashMap<>();
		// Sorted and free of duplicates, so each branch is reported once, in name order.
		TreeSet<String> liveBranches = new TreeSet<>();
		boolean added = false;
		for (MultiVersionFileSystemCommit commit : getAllCommits()) {
			String branch = commit.getBranchName();
			// Both bounds are inclusive. Skipped commits never become parents, so the next
			// accepted commit of the same branch links to the last accepted one.
			if (!isBranchNameIncludedOrDefaultBranch(branch) || commit.getTimestamp() < start
					|| commit.getTimestamp() > end) {
				continue;
			}
			liveBranches.add(branch);
			MultiVersionFileSystemCommit parent = latestByBranch.get(branch);
			// A branch's first accepted commit starts from the newest default-branch commit before
			// it in sort order: with default commits at 100 and 200, feature@150 gets 100 as
			// parent. On equal times the branch name decides, so with default branch master,
			// dev@100 comes before 100 and does not get it as parent.
			if (parent == null && !branch.equals(defaultBranchName) && !defaultBranchCommits.isEmpty()) {
				parent = defaultBranchCommits.get(defaultBranchCommits.size() - 1);
			}
			CommitTreeRevision revision = toRevision(commit);
			// Existing nodes keep their parents but still update latestByBranch below, so a
			// repeated expansion adds only new directories and links them to what is there.
			if (!commitTree.nodeExists(revision)) {
				List<CommitTreeRevision> parents = new ArrayList<>();
				// Without a parent, as for the first default-branch commit in range, the node is a
				// root with an empty parent list.
				if (parent != null) {
					parents.add(toRevision(parent));
				}
				commitTree.addNode(revision, commit.getTimestamp(), parents);
				added = true;
			}
			latestByBranch.put(branch, commit);
			if (branch.equals(defaultBranchName)) {
				defaultBranchCommits.add(commit);
			}
		}
		commitTree.setLiveBranchNames(new ArrayList<>(liveBranches));
		// The whole directory is read each time, so the tree is reported as fully expanded; actual
		// work is reported only when a node was added.
		return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(added).build();
	}

	private static CommitTreeRevision toRevision(MultiVersionFileSystemCommit commit) {
		return new CommitTreeRevision(commit.getDirectoryName(), commit.getBranchName());
	}

	/** Revision directories have no author; the message names the directory. */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		// Going through getCommit makes a vanished directory throw; the author is left empty.
		MultiVersionFileSystemCommit commit = getCommit(revision);
		return new Pair<>("", "Revision directory " + commit.getDirectoryName());
	}
}
