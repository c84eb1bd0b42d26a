package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/**
 * The changes of one commit of a repository: revision, commit, author, message and the changed files. Only files
 * included by the code patterns are recorded; origins older than the start of the analysis are dropped, as their
 * history is not known.
 */
public class RepositoryChangeSet {

	/** The revision. */
	private final String revision;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The author. */
	private final String author;

	/** The message. */
	private final String message;

	/** Decides which files are recorded. */
	private final IncludeExcludeAntPatternSupport codePatternSupport;

	/** The timestamp at which the analysis of the repository starts. */
	private final long startTimestamp;

	/** The changes by uniform path (a later change of a path replaces an earlier one). */
	private final Map<String, RepositoryChangeEntry> changes = new LinkedHashMap<>();

	/** Constructor. */
	public RepositoryChangeSet(String revision, CommitDescriptor commit, String author, String message,
			IncludeExcludeAntPatternSupport codePatternSupport, long startTimestamp) {
		this.revision = revision;
		this.commit = commit;
		this.author = author;
		this.message = message;
		this.codePatternSupport = codePatternSupport;
		this.startTimestamp = startTimestamp;
	}

	/** Records a change of the file (ignored for paths that are null or not included). */
	public void addChange(String uniformPath, ERepositoryChangeType changeType) {
		addChange(uniformPath, changeType, null, null);
	}

	/** Records a change of the file with its origin (ignored for paths that are null or not included). */
	public void addChange(String uniformPath, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		// A null pattern support includes every path.
		if (uniformPath == null || (codePatternSupport != null && !codePatternSupport.isIncluded(uniformPath))) {
			return;
		}
		// The history of an origin before the start is not known, so both origin fields are
		// dropped. E.g. start 5000, origin at 4000: recorded as a plain change.
		if (originCommit != null && originCommit.getTimestamp() < startTimestamp) {
			originPath = null;
			originCommit = null;
		}
		// Removed first so a repeated path moves to the end of the order; a put alone on a
		// LinkedHashMap keeps the first position.
		changes.remove(uniformPath);
		changes.put(uniformPath, new RepositoryChangeEntry(uniformPath, revision, changeType, commit, originPath,
				originCommit));
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the changes in the order they were recorded. */
	public List<RepositoryChangeEntry> getChanges() {
		// Copied, so later calls to addChange do not show up in a list already returned.
		return Collections.unmodifiableList(new ArrayList<>(changes.values()));
	}

	/** Returns the paths with a change of the given kind. */
	public List<String> getPaths(ERepositoryChangeType changeType) {
		List<String> result = new ArrayList<>();
		for (RepositoryChangeEntry entry : changes.values()) {
			if (entry.getChangeType() == changeType) {
				result.add(entry.getUniformPath());
			}
		}
		return result;
	}

	/** Returns whether no file was changed. */
	public boolean isEmpty() {
		return changes.isEmpty();
	}
}
