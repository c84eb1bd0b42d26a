package org.solmerio.engine.index.repository.base;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.transport.RefSpec;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Base class of repository connections: holds the settings of the connector (default branch, code patterns, the
 * range of dates or revisions to analyze, branch patterns) and interprets them.
 */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Upper bound of expansion steps in {@link #expandCommitTree(ICommitTree)}. */
	private static final int MAX_EXPANSION_STEPS = 1000;

	/** The identifier of the connection. */
	protected final String connectionIdentifier;

	/** The name of the default branch. */
	protected final String defaultBranchName;

	/** Patterns for the files to analyze as code. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport;

	/** Patterns for the files to analyze as test code. */
	protected final IncludeExcludeAntPatternSupport testCodePatternSupport;

	/** The date or revision to start the analysis at (may be empty). */
	protected final String startDateOrRevision;

	/** The date or revision to end the analysis at (may be empty). */
	protected final String endDateOrRevision;

	/** Whether branches other than the default branch are analyzed. */
	protected final boolean branchingEnabled;

	/** Patterns for the branches to analyze. */
	protected final IncludeExcludeRegexSupport branchPatternSupport;

	/** Constructor. */
	protected RepositoryConnectionBase(String connectionIdentifier, String defaultBranchName,
			IncludeExcludeAntPatternSupport codePatternSupport, IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport) {
		this.connectionIdentifier = connectionIdentifier;
		this.defaultBranchName = defaultBranchName;
		this.codePatternSupport = codePatternSupport;
		this.testCodePatternSupport = testCodePatternSupport;
		this.startDateOrRevision = startDateOrRevision;
		this.endDateOrRevision = endDateOrRevision;
		this.branchingEnabled = branchingEnabled;
		this.branchPatternSupport = branchPatternSupport;
	}

	@Override
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns whether the file is analyzed (as code or as test code). */
	public boolean isIncluded(String path) {
		// A missing pattern set means not included, unlike branch patterns, where a missing set
		// admits every branch.
		return (codePatternSupport != null && codePatternSupport.isIncluded(path))
				|| (testCodePatternSupport != null && testCodePatternSupport.isIncluded(path));
	}

	/** Returns whether the branch is the default branch or an analyzed one. */
	public boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		if (branchName == null) {
			return false;
		}
		// The default branch is always included, even with branching disabled or an exclude
		// pattern matching it.
		if (branchName.equals(defaultBranchName)) {
			return true;
		}
		return branchingEnabled && (branchPatternSupport == null || branchPatternSupport.isIncluded(branchName));
	}

	/**
	 * Returns the timestamp for a start date or revision: the given default for an empty value, the timestamp of a
	 * date (the start of a day given as yyyy-MM-dd, a date and time or milliseconds since the epoch) or else the
	 * timestamp of the revision.
	 */
	protected long getTimestampForDateOrRevision(String dateOrRevision, long defaultTimestamp)
			throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultTimestamp, false);
	}

	/** Like {@link #getTimestampForDateOrRevision(String, long)}, but a day stands for its last millisecond. */
	protected long getTimestampForEndDateOrRevision(String dateOrRevision, long defaultTimestamp)
			throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultTimestamp, true);
	}

	private long getTimestamp(String dateOrRevision, long defaultTimestamp, boolean endOfDay)
			throws RepositoryException {
		// Empty or blank means no limit, so the caller's default applies.
		if (dateOrRevision == null || dateOrRevision.trim().isEmpty()) {
			return defaultTimestamp;
		}
		String value = dateOrRevision.trim();
		// Date forms are tried before revisions, so a value that reads as a date, or as 10 or more
		// digits, is never looked up as a revision.
		Optional<Long> dateTimestamp = parseDate(value, endOfDay);
		if (dateTimestamp.isPresent()) {
			return dateTimestamp.get();
		}
		return convertRevisionToTimestamp(value)
				.orElseThrow(() -> new RepositoryException("Could not resolve date or revision " + value));
	}

	private static Optional<Long> parseDate(String value, boolean endOfDay) {
		// The system zone is used, so the same date gives different timestamps on hosts in
		// different zones.
		ZoneId zone = ZoneId.systemDefault();
		try {
			LocalDate date = LocalDate.parse(value);
			if (endOfDay) {
				// The last millisecond of the day: 2020-03-15 gives the start of 2020-03-16 minus
				// 1 ms, which stays correct on days shortened or lengthened by daylight saving.
				return Optional.of(date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1);
			}
			return Optional.of(date.atStartOfDay(zone).toInstant().toEpochMilli());
		} catch (DateTimeParseException e) {
			// not a plain date, try the other formats
		}
		try {
			// ISO date and time, e.g. 2020-03-15T10:30.
			return Optional.of(LocalDateTime.parse(value).atZone(zone).toInstant().toEpochMilli());
		} catch (DateTimeParseException e) {
			// not a date and time either
		}
		// At least 10 digits count as milliseconds since the epoch, e.g. 1584230400000; shorter
		// numbers stay revision numbers.
		if (value.matches("\\d{10,}")) {
			return Optional.of(Long.parseLong(value));
		}
		return Optional.empty();
	}

	/** Returns the timestamp of the revision, if it exists. */
	protected abstract Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException;

	/** Returns additional references to fetch from the repository (none by default). */
	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		return Collections.emptySet();
	}

	/** Expansion is needed unless the connection can tell that the repository did not change. */
	@Override
	public boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		// Always true here; subclasses that can detect an unchanged repository override it.
		return true;
	}

	/** Adds all new commits of the repository to the tree. */
	public void expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		// Bounded so a connection that never reports full expansion cannot loop forever; after the
		// last step this only logs and returns normally, leaving the tree partly expanded.
		for (int i = 0; i < MAX_EXPANSION_STEPS; ++i) {
			if (expandCommitTreeNodes(commitTree).isFullyExpanded()) {
				return;
			}
		}
		LOGGER.warn("Commit tree of " + connectionIdentifier + " is still not fully expanded after "
				+ MAX_EXPANSION_STEPS + " steps");
	}

	/** Reads the contents one by one with {@link #getContent(String, CommitTreeRevision)}. */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		// Subclasses must override at least one of the two getContent methods, since each default
		// only delegates to the other.
		List<byte[]> contents = new ArrayList<>(paths.size());
		for (String path : paths) {
			contents.add(getContent(path, revision));
		}
		return contents;
	}

	/** Reads the content with {@link #getContent(List, CommitTreeRevision)}. */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// Expects the list variant to return one entry per path, in the order of the paths.
		return getContent(Collections.singletonList(path), revision).get(0);
	}

	/** Connections keep no resources open by default; this only logs the closing. */
	@Override
	public void close() {
		LOGGER.debug("Closing repository connection " + connectionIdentifier);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + connectionIdentifier;
	}
}
