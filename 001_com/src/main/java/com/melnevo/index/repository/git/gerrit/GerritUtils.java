package com.melnevo.index.repository.git.gerrit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.eclipse.jgit.lib.Ref;

/**
 * Utilities for Gerrit.
 */
public class GerritUtils {

	/**
	 * The logger is resolved from the calling class, so warnings about refs carry this class's
	 * name.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Changing this prefix renames every branch derived from a change number and makes
	 * isGerritBranch reject branches created under the old prefix.
	 */
	public static final String GERRIT_BRANCH_PREFIX = "gerrit-change-";

	/**
	 * Only plain decimal digits count, so refs such as "refs/changes/34/1234/meta" are rejected
	 * and never reach Integer.parseInt.
	 */
	private static final Pattern PATCH_SET_PATTERN = Pattern.compile("\\d+");

	/**
	 * Returns the last commit on the branch that has a repository log entry and is
	 * not a finding blacklist upload.
	 */
	public static Optional<ParentedCommitDescriptor> getLastRealCommitOnBranch(
			List<ParentedCommitDescriptor> commitsForBranch, RepositoryLogIndex repositoryLogIndex)
			throws StorageException {
		// The scan runs backwards so the newest qualifying commit wins. Commits without a log
		// entry or from blacklist uploads are skipped, and an empty list yields Optional.empty().
		for (int i = commitsForBranch.size() - 1; i >= 0; i--) {
			ParentedCommitDescriptor commit = commitsForBranch.get(i);
			RepositoryLogEntry repositoryLogEntry = repositoryLogIndex.getEntry(commit);
			// startsWith from StringUtils is null-tolerant, so a log entry with a null repository
			// identifier counts as a real commit.
			if (repositoryLogEntry != null && !StringUtils.startsWith(repositoryLogEntry.getRepositoryIdentifier(),
					"Finding blacklist uploads")) {
				return Optional.of(commit);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the commit information for each {@link Ref} in the given list. Refs
	 * that cannot be parsed are logged and ignored.
	 */
	public static Collection<GerritCommitInformation> parseChangeReferences(Collection<Ref> changeReferences) {
		List<GerritCommitInformation> parsedReferences = new ArrayList<>();
		for (Ref changeRef : changeReferences) {
			Optional<GerritCommitInformation> gerritCommitInformation = parseChangeReference(changeRef.getName(),
					changeRef.getObjectId().getName());
			// Unparsable refs are dropped, so the result can be smaller than the input; order
			// otherwise follows the input collection.
			if (gerritCommitInformation.isEmpty()) {
				LOGGER.warn("Could not parse ref: " + changeRef.getName() + ". Skipping...");
				continue;
			}
			parsedReferences.add(gerritCommitInformation.get());
		}

		return parsedReferences;
	}

	/**
	 * Parses the given ref name; in which the information is located.
	 * <p>
	 * Gerrit Refs: For each patchset uploaded to Gerrit, a ref is created in its
	 * git repository under the refs/changes/ hierarchy, containing the change
	 * number and the patch set number.
	 * <p>
	 * We need to parse the changes branch refs in order to have Gerrit reviewable
	 * commits in our Melnevo instance (and not the entire Gerrit change-tree).
	 */
	static Optional<GerritCommitInformation> parseChangeReference(String changeReferenceName, String commitHash) {
		// format refs/changes/xx/yyyy/z where xx is the first two digits of yyyy
		if (StringUtils.countMatches(changeReferenceName, '/') < 4) {
			// Fewer than four slashes means the split below would have no index 4. Checking first
			// avoids an ArrayIndexOutOfBoundsException.
			return Optional.empty();
		}
		String[] parts = changeReferenceName.split("/");
		// For "refs/changes/34/1234/5" the parts are ["refs","changes","34","1234","5"], so index
		// 4 is the patch set 5 and index 3 is change 1234, giving branch "gerrit-change-1234".
		// Extra trailing segments are ignored.
		String patchSet = parts[4];
		if (!PATCH_SET_PATTERN.matcher(patchSet).matches()) {
			return Optional.empty();
		}

		String branchName = GerritUtils.getGerritBranchName(parts[3]);
		// Digits only are guaranteed here, but a patch set longer than int range would still throw
		// NumberFormatException.
		int patchSetNumber = Integer.parseInt(patchSet);
		return Optional.of(new GerritCommitInformation(commitHash, branchName, patchSetNumber));
	}

	/**
	 * Returns the branch name for a given Gerrit change number.
	 */
	public static String getGerritBranchName(String changeNumber) {
		// The change number is used verbatim, so "1234" becomes "gerrit-change-1234".
		return GERRIT_BRANCH_PREFIX + changeNumber;
	}

	/**
	 * Returns <code>true</code> if branchName starts with the keyword
	 * {@value #GERRIT_BRANCH_PREFIX}
	 */
	public static boolean isGerritBranch(String branchName) {
		// A null branch name throws a NullPointerException.
		return branchName.startsWith(GERRIT_BRANCH_PREFIX);
	}

}
