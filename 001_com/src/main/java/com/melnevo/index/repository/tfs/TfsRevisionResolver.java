/*
 * Resolves a TFS changeset number to a commit descriptor that holds a branch name and a timestamp.
 * Each call opens its own connection with the stored credentials and fetches the changeset. When
 * branch analysis is on, it lists the non-deleted branches under the path suffix and matches each
 * changed item's server path against them. A single consistent branch across the changes is used;
 * no match, or more than one branch, falls back to "main". TFS lookup and repository errors are
 * logged and give an empty result.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.IRevisionResolver;

import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Resolves TFS revisions to commit infos. */
public class TfsRevisionResolver implements IRevisionResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalCredentials credentials;

	private final boolean enableBranchAnalysis;
	private final String pathSuffix;
	private final String branchLookupPaths;

	public TfsRevisionResolver(ExternalCredentials credentials, boolean enableBranchAnalysis, String pathSuffix,
							   String branchLookupPaths) {
		this.credentials = credentials;
		this.enableBranchAnalysis = enableBranchAnalysis;
		this.pathSuffix = pathSuffix;
		this.branchLookupPaths = branchLookupPaths;
	}

	@Override
	public Optional<CommitDescriptor> resolveToCommitDescriptor(String revision) {
		try (TfsConnection tfsConnection = new TfsConnection(credentials)) {
			VersionControlClient versionControlClient = tfsConnection.getVersionControlClient();
			// The revision must be a decimal changeset number; a changeset that cannot be found
			// gives an empty result.
			Changeset tfsCommit = versionControlClient.getChangeset(Integer.parseInt(revision));
			if (tfsCommit == null) {
				return Optional.empty();
			}
			// getDate() is a Calendar, so the double getTime() yields epoch milliseconds.
			return Optional.of(new CommitDescriptor(determineBranchName(versionControlClient, tfsCommit),
					tfsCommit.getDate().getTime().getTime()));
		} catch (RepositoryException | TECoreException e) {
			LOGGER.warn("Could not resolve revision: " + revision, e);
			return Optional.empty();
		}
	}

	private String determineBranchName(VersionControlClient versionControlClient, Changeset tfsCommit) throws RepositoryException {
		if (!enableBranchAnalysis) {
			// no branch information available
			return "main";
		}

		// The path suffix serves as the base path, so branch names are relative to it, with no
		// include or exclude filtering and deleted branches left out.
		Set<String> branches = TfsRepositoryUtils.listBranchesForPaths(versionControlClient, pathSuffix,
				TfsRepositoryUtils.getBranchLookupPaths(branchLookupPaths),
				new IncludeExcludeRegexSupport(), false);
		String branchName = null;
		for (Change change : tfsCommit.getChanges()) {
			Optional<String> optionalBranchNameFromItem = getBranchNameFromItem(branches, change.getItem());
			if (optionalBranchNameFromItem.isPresent()) {
				String branchNameFromItem = optionalBranchNameFromItem.get();
				// Changes outside every branch are skipped, the first matching change fixes the
				// branch, and any later change in a different branch ends the search with "main".
				if (StringUtils.isEmpty(branchName)) {
					branchName = branchNameFromItem;
				} else if (!branchName.equals(branchNameFromItem)) {
					LOGGER.warn("This TFS change-set has multiple branch names: " + branchName + " and " +
								branchNameFromItem + ". Change-Set ID: " +
								tfsCommit.getChangesetID() + ". Using default branch");
					return "main";
				}
			}
		}

		if (StringUtils.isEmpty(branchName)) {
			return "main";
		}

		return branchName;
	}

	private Optional<String> getBranchNameFromItem(Set<String> branches, Item item) {
		// With suffix "$/Proj", the item "$/Proj/dev/src/A.java" becomes "dev/src/A.java", which
		// matches the branch "dev".
		String itemParentFolderPath = StringUtils.stripPrefix(item.getServerItem(), pathSuffix + UniformPathUtils.SEPARATOR);

		// Matches the branch path itself or a path below it, in set iteration order.
		for (String branch : branches) {
			// Requiring the separator after the branch name keeps "dev" from matching "dev2/x".
			if (itemParentFolderPath.equals(branch)
					|| itemParentFolderPath.startsWith(branch + UniformPathUtils.SEPARATOR)) {
				return Optional.of(branch);
			}
		}
		return Optional.empty();
	}
}
