/*
 * Wraps SVNKit access to Subversion: opening repositories with basic authentication, turning
 * revision strings such as "123" or "r123" into commit times, listing directory entries at the
 * latest revision, and deriving a revision's branch and time from its log entry. Each listing or
 * lookup method opens its own session and closes it in a finally block. The protocol setup runs
 * once, when the class loads.
 */
package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/** Utility methods for accessing Subversion repositories with SVNKit. */
public class SVNUtils {

	/** The name of the main branch of Subversion repositories. */
	public static final String TRUNK = "trunk";

	static {
		// Registers the http/https, svn and file protocol factories; without them
		// SVNRepositoryFactory.create rejects these URLs.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/** Opens the repository at the URL with the given credentials (each may be null). */
	public static SVNRepository createRepository(String url, String username, String password) throws SVNException {
		// The URL must already be percent-encoded.
		return createRepository(SVNURL.parseURIEncoded(url), username, password);
	}

	private static SVNRepository createRepository(SVNURL url, String username, String password) throws SVNException {
		SVNRepository repository = SVNRepositoryFactory.create(url);
		// A null password becomes an empty array; the username is passed as given.
		char[] passwordChars = new char[0];
		if (password != null) {
			passwordChars = password.toCharArray();
		}
		repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(username, passwordChars));
		return repository;
	}

	/** Returns the time of the revision (a number, optionally prefixed with "r"), empty if it is no revision. */
	public static Optional<Long> convertRevisionToTimestamp(String revision, SVNRepository repository)
			throws RepositoryException {
		Optional<Long> revisionNumber = parseRevision(revision);
		if (!revisionNumber.isPresent()) {
			return Optional.empty();
		}
		try {
			SVNPropertyValue date = repository.getRevisionPropertyValue(revisionNumber.get(), SVNRevisionProperty.DATE);
			// A missing date is treated like a string that is not a revision.
			if (date == null || date.getString() == null) {
				return Optional.empty();
			}
			// Converts the Subversion date string to milliseconds since the epoch.
			return Optional.of(SVNDate.parseDate(date.getString()).getTime());
		} catch (SVNException e) {
			throw new RepositoryException("Could not read revision " + revision, e);
		}
	}

	private static Optional<Long> parseRevision(String revision) {
		// Example: " r42 " becomes 42. Only one leading lowercase r is stripped, so "R42" and
		// "rr42" give empty, while "-5" parses to -5.
		String number = revision.trim();
		if (number.startsWith("r")) {
			number = number.substring(1);
		}
		try {
			return Optional.of(Long.parseLong(number));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	/** Returns the names of the entries of the directory at the URL (at the latest revision). */
	public static Set<String> listFilesInDirectory(String username, String password, SVNURL url)
			throws SVNException {
		SVNRepository repository = createRepository(url, username, password);
		try {
			Set<String> names = new HashSet<>();
			// Names go into a set, so the order of the result is not kept.
			for (SVNDirEntry entry : getEntries(repository, "")) {
				names.add(entry.getName());
			}
			return names;
		} finally {
			repository.closeSession();
		}
	}

	/** Returns the paths (relative to the URL) of all files below the directory at the URL. */
	public static List<String> listFilesInDirectoryRecursively(String username, String password, SVNURL url)
			throws SVNException {
		SVNRepository repository = createRepository(url, username, password);
		try {
			List<String> files = new ArrayList<>();
			collectFiles(repository, "", files);
			return files;
		} finally {
			repository.closeSession();
		}
	}

	private static void collectFiles(SVNRepository repository, String path, List<String> files) throws SVNException {
		for (SVNDirEntry entry : getEntries(repository, path)) {
			// Paths are relative to the URL without a leading slash, e.g. "src" and then
			// "src/Main.java". Entries that are neither file nor directory are skipped.
			String entryPath = path.isEmpty() ? entry.getName() : path + "/" + entry.getName();
			if (entry.getKind() == SVNNodeKind.DIR) {
				collectFiles(repository, entryPath, files);
			} else if (entry.getKind() == SVNNodeKind.FILE) {
				files.add(entryPath);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Collection<SVNDirEntry> getEntries(SVNRepository repository, String path) throws SVNException {
		// Revision -1 means the latest revision; the cast only gives a type to the raw collection
		// that getDir returns.
		return repository.getDir(path, -1, null, (Collection<SVNDirEntry>) null);
	}

	/**
	 * Returns the commit of the revision: its time and its branch. With branch analysis, the branch is the first
	 * directory below the branches directory that the revision changed (else trunk); without, it is trunk.
	 */
	public static CommitDescriptor determineCommitFromRevision(ExternalCredentials credentials,
			boolean enableBranchAnalysis, String branchesDirectory, String pathSuffix, String revision)
			throws SVNException {
		// Unlike convertRevisionToTimestamp, a string that is not a revision is an error here.
		Long revisionNumber = parseRevision(revision)
				.orElseThrow(() -> new IllegalArgumentException("Not an SVN revision: " + revision));
		SVNRepository repository = createRepository(credentials.uri, credentials.username, credentials.password);
		try {
			@SuppressWarnings("unchecked")
			Collection<SVNLogEntry> logEntries = repository.log(new String[] { "" }, null, revisionNumber,
					revisionNumber, true, false);
			// If no log entry or no date comes back, the result is trunk with timestamp 0; if
			// several come back, the last one wins.
			String branch = TRUNK;
			long timestamp = 0;
			for (SVNLogEntry logEntry : logEntries) {
				if (logEntry.getDate() != null) {
					timestamp = logEntry.getDate().getTime();
				}
				if (enableBranchAnalysis) {
					branch = determineBranch(logEntry.getChangedPaths().keySet(), branchesDirectory, pathSuffix);
				}
			}
			return new CommitDescriptor(branch, timestamp);
		} finally {
			repository.closeSession();
		}
	}

	private static String determineBranch(Collection<?> changedPaths, String branchesDirectory, String pathSuffix) {
		// Example: suffix "project/" and branches directory "/branches" give prefix
		// "/project/branches/". The changed path "/project/branches/feature-x/src/A.java" then
		// yields "feature-x", and so does "/project/branches/feature-x". The first matching path
		// in iteration order decides.
		String prefix = "/" + trimSlashes(joinPath(pathSuffix, branchesDirectory)) + "/";
		for (Object changedPath : changedPaths) {
			String path = String.valueOf(changedPath);
			if (path.startsWith(prefix)) {
				String rest = path.substring(prefix.length());
				int slash = rest.indexOf('/');
				return slash < 0 ? rest : rest.substring(0, slash);
			}
		}
		// Reached when no changed path lies below the branches directory, including a change to
		// that directory itself, since the prefix ends in a slash.
		return TRUNK;
	}

	private static String joinPath(String first, String second) {
		// Null counts as empty; e.g. ("a/", "/b") gives "a/b", and ("", "b") gives "b" with no
		// slash.
		String a = trimSlashes(first == null ? "" : first);
		String b = trimSlashes(second == null ? "" : second);
		if (a.isEmpty()) {
			return b;
		}
		if (b.isEmpty()) {
			return a;
		}
		return a + "/" + b;
	}

	private static String trimSlashes(String path) {
		String result = path;
		// Strips every leading and trailing slash: "//x//" becomes "x" and "/" becomes empty.
		while (result.startsWith("/")) {
			result = result.substring(1);
		}
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
