package org.solmerio.engine.index.repository.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of connections to repositories that lie in the local file system: each revision is a directory whose
 * files (below the path suffix) are the contents of the revision. Subclasses map revisions to directories and build
 * the commit tree.
 */
public abstract class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** The directory that contains the repository. */
	protected final File inputDirectory;

	/** Path below a revision directory to restrict the analysis to (may be empty). */
	protected final String pathSuffix;

	/** Constructor. */
	protected FileSystemRepositoryConnection(File inputDirectory, String pathSuffix, String connectionIdentifier,
			String defaultBranchName, IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
			String endDateOrRevision, boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport) {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.inputDirectory = inputDirectory;
		// The suffix is normalized so that the isEmpty check and new File(...) see one form. For
		// example, "\src\main\" becomes "src/main" and null becomes "".
		this.pathSuffix = pathSuffix == null ? "" : pathSuffix.replace('\\', '/').replaceAll("^/+|/+$", "");
	}

	/**
	 * Returns the path of the file relative to the base directory, with forward slashes as separators. Files outside
	 * the base directory keep their absolute path (with forward slashes).
	 */
	public static String getRelativePath(File file, File baseDirectory) {
		// Both paths are made absolute and normalized so that "." and ".." segments cannot make
		// startsWith miss or match wrongly.
		Path basePath = baseDirectory.getAbsoluteFile().toPath().normalize();
		Path filePath = file.getAbsoluteFile().toPath().normalize();
		// Path.startsWith compares whole name elements, so "/a/bc" does not count as lying inside
		// "/a/b".
		if (!filePath.startsWith(basePath)) {
			return filePath.toString().replace(File.separatorChar, '/');
		}
		// A file equal to the base directory yields the empty string.
		return basePath.relativize(filePath).toString().replace(File.separatorChar, '/');
	}

	/** Returns the directory that holds the files of the revision (including the path suffix). */
	protected abstract File getRevisionDirectory(CommitTreeRevision revision) throws RepositoryException;

	/** Returns the timestamp of the revision. */
	protected abstract long getRevisionTimestamp(CommitTreeRevision revision) throws RepositoryException;

	/** Returns the directory below the revision directory that the path suffix selects. */
	protected File applyPathSuffix(File revisionDirectory) {
		if (pathSuffix.isEmpty()) {
			return revisionDirectory;
		}
		return new File(revisionDirectory, pathSuffix);
	}

	@Override
	public String getLocationDescription() {
		return inputDirectory.getAbsolutePath();
	}

	/** Returns the relative paths of all included files in the directory (sorted). */
	protected Set<String> listIncludedFiles(File directory) throws RepositoryException {
		Set<String> result = new TreeSet<>();
		// A missing directory (e.g. a path suffix absent in this revision) yields no files rather
		// than an error.
		if (!directory.isDirectory()) {
			return result;
		}
		// Try-with-resources closes the directory handles of the walk. Errors met during the walk
		// arrive as UncheckedIOException, so both exception types are caught.
		try (Stream<Path> paths = Files.walk(directory.toPath())) {
			// Paths are relative to the directory including the path suffix, matching how
			// getContent resolves them against getRevisionDirectory.
			paths.filter(Files::isRegularFile).map(path -> getRelativePath(path.toFile(), directory))
					.filter(this::isIncluded).forEach(result::add);
		} catch (IOException | UncheckedIOException e) {
			throw new RepositoryException("Could not list the files of " + directory, e);
		}
		return result;
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		return listIncludedFiles(getRevisionDirectory(revision));
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		File file = new File(getRevisionDirectory(revision), path);
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new RepositoryException("Could not read " + path + " at revision " + revision, e);
		}
	}

	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		// Contents are in the order of the paths; the first unreadable file aborts the whole call.
		List<byte[]> contents = new ArrayList<>(paths.size());
		for (String path : paths) {
			contents.add(getContent(path, revision));
		}
		return contents;
	}

	/**
	 * Compares the files of the revision with those of the parent revision: files only in the revision are added,
	 * files only in the parent deleted, files with different contents edited. Without parent, all files are added.
	 */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		long timestamp = getRevisionTimestamp(revision);
		List<CommitTreeRevision> parents = new ArrayList<>();
		if (parentRevision != null) {
			parents.add(parentRevision);
		}
		Pair<String, String> authorAndMessage = getAuthorAndCommitMessage(revision, parents);
		RepositoryChangeSet changeSet = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), timestamp), authorAndMessage.getFirst(),
				authorAndMessage.getSecond(), codePatternSupport,
				getTimestampForDateOrRevision(startDateOrRevision, 0));
		Set<String> files = crawl(revision);
		// Without a parent every included file counts as added and nothing is compared.
		if (parentRevision == null) {
			for (String file : files) {
				changeSet.addChange(file, ERepositoryChangeType.ADD);
			}
			return changeSet;
		}
		File directory = getRevisionDirectory(revision);
		File parentDirectory = getRevisionDirectory(parentRevision);
		Set<String> parentFiles = crawl(parentRevision);
		// Files present in both revisions with equal contents are not recorded at all.
		for (String file : files) {
			if (!parentFiles.contains(file)) {
				changeSet.addChange(file, ERepositoryChangeType.ADD);
			} else if (!sameContent(new File(directory, file), new File(parentDirectory, file))) {
				changeSet.addChange(file, ERepositoryChangeType.EDIT);
			}
		}
		// The second pass finds files that exist only in the parent, which the first pass cannot
		// see.
		for (String parentFile : parentFiles) {
			if (!files.contains(parentFile)) {
				changeSet.addChange(parentFile, ERepositoryChangeType.DELETE);
			}
		}
		return changeSet;
	}

	private static boolean sameContent(File file, File otherFile) throws RepositoryException {
		try {
			// Comparing sizes first avoids reading both files when their lengths differ. Files of
			// equal size are read completely into memory.
			if (Files.size(file.toPath()) != Files.size(otherFile.toPath())) {
				return false;
			}
			return Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(otherFile.toPath()));
		} catch (IOException e) {
			throw new RepositoryException("Could not compare " + file + " with " + otherFile, e);
		}
	}
}
