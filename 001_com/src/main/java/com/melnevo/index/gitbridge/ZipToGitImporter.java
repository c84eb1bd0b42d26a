package com.melnevo.index.gitbridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

/**
 * Abstraction of basic git commands which are used as part of importing some artifact in the form of a zip file into a
 * local Git. This class is mainly there to provide sane default behavior and hide some functionality of JGit which one
 * would rather not see and to abstract the checked exceptions from the JGit API so that they don't have to handled by
 * callers.
 */
public class ZipToGitImporter implements AutoCloseable {

	/** Excludes Git's internal files when scanning the work tree. */
	private static final String[] DOT_GIT_EXCLUDE = { ".git/**" };

	/** The {@link Git} instance used to access the Git repository holding the ABAP artifacts. */
	private final Git git;

	/** The name of the commit to reset to in order to remove any uncomitted working tree or index changes. */
	private String resetRevisionCommitName;

	/** Whether there was no commit to the abap git yet at the time this object was constructed. */
	private boolean isInitialRepository;

	/** Transforms all imported paths before they enter the git. */
	private Function<String, String> pathTransformation = Function.identity();

	/** The maximum number of retries of trying to empty the work tree. */
	private static final int MAX_TRIES_TO_DELETE_WORK_TREE_CONTENT = 3;

	/** The amount of time to wait between trying to empty the work tree. */
	private static final int WAIT_SECONDS_BETWEEN_TRIES_TO_DELETE_WORK_TREE = 2;

	/** Constructor */
	public ZipToGitImporter(CanonicalFile gitRepositoryLocation) throws GitBridgeException {
		this.git = initGit(gitRepositoryLocation);

		// by default, reset should lead to the HEAD
		useHeadAsResetRevision();

		// Captured once here and only cleared by a successful commit, so it reflects the state at
		// construction rather than a live check.
		isInitialRepository = getLastCommit() == null;
	}

	/** Sets the {@link #pathTransformation}. */
	public void setPathTransformation(Function<String, String> pathTransformation) {
		this.pathTransformation = pathTransformation;
	}

	/** Initializes a {@link Git} instance at the given directory. */
	private static Git initGit(File gitRepositoryLocation) throws GitBridgeException {
		File repositoryFolder = null;
		try {
			// Only initializes when no .git folder exists, so an existing repository and its
			// history are reused as they are.
			if (!ZipToGitImporterUtils.isExisitingRepository(gitRepositoryLocation)) {
				Git.init().setDirectory(gitRepositoryLocation).call();
			}
			repositoryFolder = new File(gitRepositoryLocation.getAbsoluteFile(), ZipToGitImporterUtils.DOT_GIT_DIR);
			Repository repository = FileRepositoryBuilder.create(repositoryFolder);
			return new Git(repository);
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to initialize git repository at " + gitRepositoryLocation, e);
		} catch (IOException e) {
			// repositoryFolder is still null here if the failure happened before it was assigned.
			throw new GitBridgeException("Can not access repository " + repositoryFolder, e);
		}
	}

	/** Closes this {@link ZipToGitImporter} */
	@Override
	public void close() {
		git.close();
	}

	/** Performs git commit on all paths added with {@link #add(List)}, if there are any uncommitted changes. */
	public boolean commit(String committerName, String committerMail, Instant commitTime, String message,
						  boolean commitAll) throws GitBridgeException {
		try {
			// Returning false without committing avoids creating empty commits when an import
			// changed nothing.
			if (!this.git.status().call().hasUncommittedChanges()) {
				return false;
			}
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error during retreival of git status.", e);
		}
		CommitCommand commit = git.commit();
		commit.setCommitter(
				new PersonIdent(committerName, committerMail, Date.from(commitTime), TimeZone.getDefault()));
		commit.setMessage(message);
		commit.setAll(commitAll);
		try {
			commit.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error during git commit.", e);
		}
		// After the first successful commit the repository is no longer initial, even if it was at
		// construction.
		isInitialRepository = false;
		return true;
	}

	/** Adds files found at the given paths. */
	public void add(List<String> pathsToAdd) throws GitBridgeException {
		// An AddCommand with no file pattern fails in JGit, so an empty list returns early
		// instead.
		if (pathsToAdd.isEmpty()) {
			// nothing to add
			return;
		}

		AddCommand add = git.add();
		for (String path : pathsToAdd) {
			add.addFilepattern(cleanPath(path));
		}
		try {
			add.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException(
					"Error during adding zip content: Can't add content to working tree " + getWorkTree(), e);
		}
	}

	/**
	 * Extracts the zip files under give prefix to the {@link #getWorkTree()}, applying the transformations of
	 * {@link #pathTransformation} and returns the file paths of the extracted files relative to the
	 * {@link #getWorkTree()}.
	 */
	public List<String> extractZipToWorkTree(ZipFile zip, String entryPrefix) throws GitBridgeException {
		try {
			List<String> extractedPaths = FileSystemUtils.unzip(zip, getWorkTree(), entryPrefix);
			extractedPaths = applyTransformation(extractedPaths);
			return extractedPaths;
		} catch (IOException e) {
			throw new GitBridgeException(
					"Error during extracting zip content: Can't unzip " + zip + " to " + getWorkTree(), e);
		}
	}

	/** Applies {@link #pathTransformation} to the given paths. */
	private List<String> applyTransformation(List<String> paths) throws GitBridgeException {
		List<String> transformedPaths = new ArrayList<>();
		for (String path : paths) {
			String transformedPath = pathTransformation.apply(path);
			// Only paths the transformation actually changes are moved; unchanged paths are kept
			// in place and reported as they are.
			if (!transformedPath.equals(path)) {
				move(path, transformedPath, false);
			}
			transformedPaths.add(transformedPath);
		}
		return transformedPaths;
	}

	/** @return the work-tree directory where the git repository is checked out */
	public File getWorkTree() {
		return git.getRepository().getWorkTree();
	}

	/**
	 * Deletes the filepaths from the repositroy.
	 *
	 * @return the list of file paths unable to delete (e.g. because they are directories).
	 */
	public List<String> delete(List<String> filePaths, boolean ignoreMissing) throws GitBridgeException {
		List<String> pathsUnableToDelete = new ArrayList<>();
		List<String> pathsForGitRm = new ArrayList<>();

		RmCommand rm = git.rm();
		for (String filePath : filePaths) {
			String cleanFilePath = cleanPath(filePath);
			File file = new File(getWorkTree(), cleanFilePath);
			if (ignoreMissing && !file.exists()) {
				// when no file is present and it is allowed to have no file present, we just skip further handling
				continue;
			}
			// Directories and other non-files cannot be removed with git rm; they are reported
			// back and only pruned if they are already empty.
			if (!file.isFile()) {
				// paths that are no files can't be removed with git rm, so they are reported to the caller
				pathsUnableToDelete.add(cleanFilePath);
				removeWorkTreeDirectoryIfEmpty(cleanFilePath);
				continue;
			}
			rm = rm.addFilepattern(cleanFilePath);
			pathsForGitRm.add(cleanFilePath);
		}
		// Calling git rm without any pattern fails, so it is skipped when only skipped or non-file
		// paths were given.
		if (pathsForGitRm.isEmpty()) {
			return pathsUnableToDelete;
		}
		try {
			rm.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error when deleting files from git", e);
		} finally {
			// Runs even when git rm fails, so directories emptied by the removal are still pruned
			// from the work tree.
			for (String filePath : pathsForGitRm) {
				removeWorkTreeDirectoryIfEmpty(filePath);
			}
		}
		return pathsUnableToDelete;
	}

	/** Returns true if a file at the given path exists in the current work tree. */
	public boolean isFile(String filePath) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		return new File(getWorkTree(), cleanFilePath).isFile();
	}

	/** @see #isInitialRepository */
	public boolean isInitialRepository() {
		return isInitialRepository;
	}

	/**
	 * Recursively searches the working tree for all files matching the given include pattern. No exclusion patterns can
	 * be specified in this implementation, except the {@link #DOT_GIT_EXCLUDE}, which must always be excluded since
	 * Git's internal files are always present.
	 *
	 * @param includePatterns
	 *            the {@link String} include patterns. see
	 *            {@link AntPatternDirectoryScanner#scan(String, boolean, String[], String[])} for more information.
	 * @return an array of the relative path names of all files that match the given include pattern and no exclude
	 * pattern. The file separators are normalized to use unix file separators ("/").
	 */
	public String[] findPathsInWorkTree(String... includePatterns) throws GitBridgeException {
		String[] matchingFiles;
		try {
			matchingFiles = AntPatternDirectoryScanner.scan(this.getWorkTree().getPath(), true, includePatterns,
					DOT_GIT_EXCLUDE);
		} catch (IOException e) {
			throw new GitBridgeException("Can't scan working tree at " + this.getWorkTree().getPath(), e);
		}
		for (int i = 0; i < matchingFiles.length; i++) {
			matchingFiles[i] = FileSystemUtils.normalizeSeparators(matchingFiles[i]);
		}
		return matchingFiles;
	}

	/** Moves a file from one path to the other. */
	public void move(String fromPath, String toPath, boolean ignoreMissingSource) throws GitBridgeException {
		File source = new File(getWorkTree(), fromPath);
		if (ignoreMissingSource && !source.exists()) {
			// when no file is present and it is allowed to have no file present, we just skip further handling
			return;
		}

		File destination = new File(getWorkTree(), toPath);

		try {
			// Compares canonical paths so that differing spellings of the same file, such as a
			// case change on a case-insensitive file system, are treated as one path.
			if (source.getCanonicalPath().equals(destination.getCanonicalPath())) {
				// if the paths are equal then we don't have to do anything (also moving a file onto the same path
				// would
				// result in a data loss, as we would first delete the file on the destination path). On case-sensitive
				// file systems we would have deleted the file and on case-insensitive file systems, the following
				// move operation has no effect. So either way we should return here.
				return;
			}

			FileSystemUtils.ensureParentDirectoryExists(destination);
			// The destination is deleted first so that the rename cannot fail because a file is
			// already there.
			FileSystemUtils.deleteFile(destination);
			FileSystemUtils.renameFileTo(source, destination);
		} catch (IOException e) {
			throw new GitBridgeException("Can't move work tree path from " + source + " to " + destination, e);
		}

		try {
			// The index is updated only after the file system move succeeded, so a failed rename
			// leaves the index untouched.
			git.rm().addFilepattern(cleanPath(fromPath)).call();
			removeWorkTreeDirectoryIfEmpty(fromPath);
			git.add().addFilepattern(cleanPath(toPath)).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error when performing git move from " + fromPath + " to " + toPath, e);
		}
	}

	/**
	 * Returns the time of the last commit.
	 *
	 * @throws GitBridgeException
	 * 		if there is no such commit.
	 */
	public Instant getLastCommitTime() throws GitBridgeException {
		RevCommit lastCommit = getLastCommit();
		if (lastCommit == null) {
			throw new GitBridgeException("Unable to get time of last commit since no commit exists.");
		}
		return lastCommit.getCommitterIdent().getWhen().toInstant();
	}

	/** Returns the last commit or null if no commit was being done to the repo yet. */
	private RevCommit getLastCommit() throws GitBridgeException {
		Iterable<RevCommit> commitLog;
		try {
			// A repository without any commit has no HEAD, which JGit reports as NoHeadException;
			// that case is mapped to null.
			commitLog = git.log().setMaxCount(1).call();
		} catch (NoHeadException e) {
			return null;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to retrieve last commit", e);
		}
		return CollectionUtils.getAny(commitLog);
	}

	/**
	 * Removes the specified directory from the work-tree if it exists and is empty recursively.
	 */
	private void removeWorkTreeDirectoryIfEmpty(String path) throws GitBridgeException {
		try {
			FileSystemUtils.recursivelyRemoveDirectoryIfEmpty(new File(getWorkTree(), path));
		} catch (IOException e) {
			throw new GitBridgeException("Unable to recusivly delete empty directory " + path, e);
		}
	}

	/** Replaces each run of two or more slashes in the given path by a single slash. */
	private static String cleanPath(String path) throws GitBridgeException {
		if (path == null) {
			throw new GitBridgeException("Unexpected null path when updating Git repository.");
		}
		// For example "a//b///c" becomes "a/b/c"; a single leading slash is kept.
		return path.replaceAll("//+", "/");
	}

	/**
	 * Checks that the current work tree is clean. If anything is found that is not as expected, throws an exception.
	 */
	public void checkCleanWorkTree(String message) throws GitBridgeException {
		Status status;
		try {
			status = git.status().call();
		} catch (NoWorkTreeException | GitAPIException e) {
			throw new GitBridgeException("Unable to get git status", e);
		}
		checkEmptyStatusSet("added", status.getAdded(), message);
		checkEmptyStatusSet("changed", status.getChanged(), message);
		checkEmptyStatusSet("conflicting", status.getConflicting(), message);
		checkEmptyStatusSet("ignored not in index", status.getIgnoredNotInIndex(), message);
		checkEmptyStatusSet("missing", status.getMissing(), message);
		checkEmptyStatusSet("modified", status.getModified(), message);
		checkEmptyStatusSet("removed", status.getRemoved(), message);
		checkEmptyStatusSet("uncomitted changes", status.getUncommittedChanges(), message);
		checkEmptyStatusSet("untracked", status.getUntracked(), message);
		checkEmptyStatusSet("untracked folders", status.getUntrackedFolders(), message);
		checkEmptyStatusSet("conflicting stage state", status.getConflictingStageState().keySet(), message);
	}

	/** Throws a {@link GitBridgeException} if the given set is not empty. */
	private static void checkEmptyStatusSet(String statusSetName, Set<String> statusSet, String message)
			throws GitBridgeException {
		if (!statusSet.isEmpty()) {
			throw new GitBridgeException(
					"Dirty work tree after commit (" + message + ") " + statusSetName + " = " + statusSet);
		}
	}

	/** Resets the {@link #git} to the revision {@link #resetRevisionCommitName}. */
	public void resetGit() throws GitBridgeException {
		// A null revision means no commit existed when it was recorded, so the whole directory
		// including .git is wiped and recreated instead of being reset.
		if (resetRevisionCommitName == null) {
			// no commit to reset to
			// clear work tree completely
			File repositoryLocation = getWorkTree();
			FileSystemUtils.deleteRecursively(repositoryLocation);
			// deleteRecursively reports no failure, so the result is checked by testing whether
			// the directory still exists.
			if (repositoryLocation.exists()) {
				// something weird is going on
				throw new GitBridgeException("Unable to clear git repositroy directory at reset to initial.");
			}

			// recreate the empty repository before resetting
			initGit(repositoryLocation);
		}

		ResetCommand reset = git.reset();
		// A hard reset discards both index and work tree changes. With a null ref JGit resets to
		// HEAD, which after recreation has no commit.
		reset.setRef(resetRevisionCommitName).setMode(ResetCommand.ResetType.HARD);
		try {
			reset.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to perform Git reset to revision " + resetRevisionCommitName, e);
		}
	}

	/** Sets {@link #resetRevisionCommitName} to the HEAD revision. */
	public void useHeadAsResetRevision() throws GitBridgeException {
		RevCommit lastCommit = getLastCommit();
		if (lastCommit != null) {
			resetRevisionCommitName = lastCommit.getName();
		} else {
			// no commit yet, so null signals that the work tree should be fully cleaned up instead
			// and then there is no actual revision
			resetRevisionCommitName = null;
		}
	}

	/** Deletes the content of the work tree dir, except the folders specified in foldersToPreserve. */
	public void deleteWorkTreeContent(Collection<String> foldersToPreserve) throws GitBridgeException {
		// The .git folder is always preserved so that repository data survives emptying the work
		// tree.
		deleteWorkTreeContent(CollectionUtils.unionSet(foldersToPreserve, Arrays.asList(".git")),
				MAX_TRIES_TO_DELETE_WORK_TREE_CONTENT);
	}

	/**
	 * Retries recursively with maxTries decreasing by one; with the default of 3 it makes at most
	 * 3 attempts with two waits of 2 seconds in between.
	 */
	private void deleteWorkTreeContent(Set<String> foldersToPreserve, int maxTries) throws GitBridgeException {
		String[] workTreeChidren = getWorkTree().list();
		CCSMAssert.isNotNull(workTreeChidren, "The work tree must be a directory once we arrive here.");

		// work tree children are listed without trailing slashes, so strip them from the folders as well
		foldersToPreserve = CollectionUtils.mapToSet(foldersToPreserve, folderName -> StringUtils.stripSuffix(folderName, "/"));

		Set<String> childrenToDelete = new HashSet<>(Arrays.asList(workTreeChidren));
		childrenToDelete.removeAll(foldersToPreserve);

		for (String fileToDelete : childrenToDelete) {
			File file = new File(getWorkTree(), fileToDelete);
			if (file.isDirectory()) {
				FileSystemUtils.deleteRecursively(file);
			} else {
				try {
					FileSystemUtils.deleteFile(file);
				} catch (IOException e) {
					throw new GitBridgeException("Unable to delete file " + file + " from work tree", e);
				}
			}

		}
		// Deletion may not take effect immediately, for example while another process still holds
		// a file, so the result is checked again.
		if (!this.isEmptyWorkTree(foldersToPreserve)) {
			if (maxTries <= 1) {
				throw new GitBridgeException(
						"Unexptected files/directories in work tree after emptying: " + Arrays.toString(workTreeChidren));
			}

			// Some content may not be deleted on the first try, so wait and try again
			try {
				TimeUnit.SECONDS.sleep(WAIT_SECONDS_BETWEEN_TRIES_TO_DELETE_WORK_TREE);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and continues with the next attempt instead of
				// aborting.
				Thread.currentThread().interrupt();
			}
			deleteWorkTreeContent(foldersToPreserve, maxTries - 1);
		}
	}

	/** Applies all changes to the Git index, including those that correspond to files deleted in the work tree. */
	public void update() throws GitBridgeException {
		try {
			// setUpdate(true) stages only changes and deletions of already tracked files; new
			// untracked files are not added.
			git.add().addFilepattern(".").setUpdate(true).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to update index.", e);
		}
	}

	/** Returns true if the work tree only contains the given folders. */
	private boolean isEmptyWorkTree(Set<String> allowedFolders) {
		String[] children = getWorkTree().list();
		// list() returns null when the work tree does not exist or is not a directory, which
		// counts as empty.
		if (children == null) {
			return true;
		}

		for (String child : children) {
			if (!allowedFolders.contains(child)) {
				return false;
			}
		}
		return true;
	}

	/** Returns the names (repo-relative) of all files changed since the given time. */
	public Set<String> getChangedFilesSince(Instant changesSince) throws GitBridgeException {
		Set<String> changedFiles = new HashSet<>();
		try {
			RevCommit mostRecentCommit = getLastCommit();

			// Takes the newest commit strictly before the given time; a commit exactly at that
			// time is not chosen.
			RevCommit commitBeforeStart = getFirstCommitBefore(changesSince);

			// if there is no commit before the cut-off timestamp, than we are doing an initial import right now, so we
			// can't generate update info
			// it might be possible that we have uncommited changes after the initial import, so the next import run will
			// lead to an update
			CCSMAssert.isNotNull(commitBeforeStart, "There is already an initial commit to the abap git before or at "
					+ "the timestamp of the current import (" + changesSince + "). Aborting current import.");

			// Compares the committed trees only, so uncommitted work tree changes are not
			// reported.
			List<DiffEntry> diffs = git.diff().setOldTree(createTreeIterator(commitBeforeStart))
					.setNewTree(createTreeIterator(mostRecentCommit)).call();

			for (DiffEntry diff : diffs) {
				// Deleted entries have no meaningful new path, so only additions, modifications,
				// renames and copies contribute their new path.
				if(diff.getChangeType() == DiffEntry.ChangeType.DELETE) {
					// deleted files are not counted as changed
					continue;
				}
				changedFiles.add(diff.getNewPath());
			}
			return changedFiles;
		} catch (GitAPIException | IOException e) {
			throw new GitBridgeException("Error during getting changed files", e);
		}
	}

	/** Creates a tree iterator for the commit tree of the given commit. */
	private AbstractTreeIterator createTreeIterator(RevCommit commit) throws IOException {
		try (RevWalk walk = new RevWalk(git.getRepository())) {
			RevTree tree = walk.parseTree(commit.getTree().getId());

			CanonicalTreeParser treeParser = new CanonicalTreeParser();
			try (ObjectReader reader = git.getRepository().newObjectReader()) {
				treeParser.reset(reader, tree.getId());
			}

			// The parser keeps only the tree id and the loaded tree data, so the walk can be
			// released before returning.
			walk.dispose();

			return treeParser;
		}
	}

	/** Returns the first commit before the given time. */
	private RevCommit getFirstCommitBefore(Instant time) throws NoHeadException, GitAPIException {
		// The log is walked newest first, so the first match is the most recent commit before the
		// time.
		Iterable<RevCommit> commits = git.log().call();
		for (RevCommit commit : commits) {
			Instant commitTime = commit.getCommitterIdent().getWhen().toInstant();
			if (commitTime.isBefore(time)) {
				return commit;
			}
		}
		return null;
	}

	/** Discards all work tree changes for the given files. */
	public void replaceWithHead(List<String> paths) throws GitBridgeException {
		// Null or empty input returns early, so checkout never runs for an empty path list, which
		// would not target only the given files.
		if (CollectionUtils.isNullOrEmpty(paths)) {
			return;
		}

		try {
			git.checkout().addPaths(paths).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to replace to HEAD", e);
		}
	}

	/**
	 * @return the file contents of the file with the given path in the current git work tree or fails, if the file
	 * does not exist
	 */
	public String readContent(String filePath, Charset encoding) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		File file = new File(getWorkTree(), cleanFilePath);
		if (!file.isFile()) {
			throw new GitBridgeException(
					"File '" + cleanFilePath + "' which should be read does not exist in the work tree or is not a file.");
		}

		try {
			return FileSystemUtils.readFile(file, encoding);
		} catch (IOException e) {
			throw new GitBridgeException("File '" + cleanFilePath + "' could not be read.", e);
		}
	}

	/**
	 * Replaces the content of the file with the given path in the current git work tree with the given new content or
	 * fails, if the file does not exist.
	 */
	public void replaceContent(String filePath, String newContent, Charset encoding) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		File file = new File(getWorkTree(), cleanFilePath);
		if (!file.isFile()) {
			throw new GitBridgeException(
					"File '" + cleanFilePath + "' which should be written does not exist in the work tree or is not a file.");
		}

		// Opened without append, so the file is truncated and fully replaced by the new content.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, false), encoding)) {
			writer.write(newContent);
		} catch (IOException e) {
			throw new GitBridgeException("File '" + cleanFilePath + "' could not be written.", e);
		}
	}
}
