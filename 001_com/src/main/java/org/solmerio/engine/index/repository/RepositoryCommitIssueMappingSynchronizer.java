package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Finds the issues referenced in the messages of new commits (by a regular expression whose first group, or else
 * whole match, is the issue ID; IDs may be renamed by further patterns) and records them in the
 * {@link RepositoryCommitIssueMappingIndex}.
 */
@ASolmeRioProcessor(description = "Maps the commits of the repository log to the issues referenced in their messages.")
public class RepositoryCommitIssueMappingSynchronizer extends SolmeRioProcessorBase {

	/** The repository log. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log.")
	public RepositoryLogIndex logIndex;

	/** The changes of the repository log. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "delta", description = "The new log entries.")
	public KeyDelta logDelta;

	/** The mapping of commits to issues. */
	@ASolmeRioFieldParameter(parameter = "repository-commit-by-issue", attribute = "rw-index", description = "The mapping of commits to issues.")
	public RepositoryCommitIssueMappingIndex mappingIndex;

	/** The pattern of issue IDs in commit messages. */
	private Pattern issuePattern;

	/** Patterns and replacements applied to found IDs. */
	private final List<Pair<Pattern, String>> issueIdRenames = new ArrayList<>();

	/** Sets the pattern of issue IDs in commit messages. */
	@ASolmeRioParameter(name = "issue-pattern", minOccurrences = 1, maxOccurrences = 1, description = "Pattern of issue IDs in commit messages.")
	public void setIssuePattern(@ASolmeRioAttribute(name = "regex", description = "The regular expression.") String regex) {
		issuePattern = Pattern.compile(regex);
	}

	/** Adds a rename of found issue IDs. */
	@ASolmeRioParameter(name = "issue-id-rename", description = "Rename of found issue IDs.")
	public void addIssueIdRename(@ASolmeRioAttribute(name = "pattern", description = "The regular expression.") String pattern,
			@ASolmeRioAttribute(name = "replacement", description = "The replacement.") String replacement) {
		issueIdRenames.add(new Pair<>(Pattern.compile(pattern), replacement));
	}

	@Override
	public Object process() throws SolmeRioException {
		for (StorageKey key : logDelta.getAddedOrChangedKeys()) {
			CommitDescriptor commit = CommitDescriptor.fromTimestampBranchKey(key.getBytes());
			RepositoryLogEntry entry = logIndex.getEntry(commit);
			if (entry == null || entry.getMessage() == null) {
				continue;
			}
			Set<String> issueIds = extractIssueIds(entry.getMessage());
			if (!issueIds.isEmpty()) {
				mappingIndex.addMapping(commit, issueIds);
			}
		}
		return null;
	}

	/** Returns the (renamed) issue IDs referenced in the message. */
	private Set<String> extractIssueIds(String message) {
		Set<String> issueIds = new LinkedHashSet<>();
		if (issuePattern == null || issuePattern.pattern().isEmpty()) {
			return issueIds;
		}
		Matcher matcher = issuePattern.matcher(message);
		while (matcher.find()) {
			String issueId = matcher.group();
			if (matcher.groupCount() > 0 && matcher.group(1) != null) {
				issueId = matcher.group(1);
			}
			for (Pair<Pattern, String> rename : issueIdRenames) {
				issueId = rename.getFirst().matcher(issueId).replaceAll(rename.getSecond());
			}
			issueIds.add(issueId);
		}
		return issueIds;
	}
}
