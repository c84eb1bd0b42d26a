package com.melnevo.index.repository.git;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Provides access to the repository contents of all sub-modules attached to a commit. Loads contents from all child repositories of the given commit.
 */
public class RecursiveSubModuleRegistry implements ISubModuleRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The key of the url in the git sub-module configuration.
	 */
	private static final String CONFIG_URL_KEY = "url";

	/**
	 * The key of the path in the git sub-module configuration.
	 */
	private static final String CONFIG_PATH_KEY = "path";

	/** The .gitmodules file containing all sub modules to be processed in a given commit. */
	private static final String GIT_MODULES_PATH = ".gitmodules";

	/** The repository for which this registry is responsible. */
	private final GitRepositoryBase parentRepository;

	/**
	 * The transitively loaded sub-module repositories by their url. We use that for caching purposes.
	 */
	private final Map<String, GitSubModuleRepository> subModules = new HashMap<>();

	/**
	 * Creates a new registry for the given repositories sub-modules.
	 */
	public RecursiveSubModuleRegistry(GitRepositoryBase parentRepository) {
		this.parentRepository = parentRepository;
	}

	@Override
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth)
			throws RepositoryException {
		// Each nesting level decrements the depth, so a depth of 1 lists direct sub-modules but
		// none of their children.
		if (recursionDepth <= 0) {
			return CollectionUtils.emptySet();
		}

		Set<String> paths = new HashSet<>();

		for (Map.Entry<String, GitSubModuleCommitReference> entry : listSubModules(
				commit).entrySet()) {
			GitSubModuleCommitReference subModuleCommit = entry.getValue();

			// Each sub-module is crawled at its own commit, with its path appended to basePath so
			// results are relative to the top-level repository.
			paths.addAll(subModuleCommit.getSubModule().crawl(subModuleCommit.getCommit(),
					getSubModulePath(basePath,
							entry.getKey()),
					recursionDepth - 1));
		}

		return paths;
	}

	@Override
	public Optional<byte[]> getContent(String path, RevCommit commit, int recursionDepth)
			throws RepositoryException {
		if (recursionDepth <= 0) {
			return Optional.empty();
		}

		for (Map.Entry<String, GitSubModuleCommitReference> entry : listSubModules(
				commit).entrySet()) {
			// The trailing slash avoids matching a sibling such as "libfoo/x" against sub-module
			// "lib".
			String subModulePath = entry.getKey() + "/";
			GitSubModuleCommitReference subModuleCommit = entry.getValue();

			if (path.startsWith(subModulePath)) {
				String pathInSubModule = StringUtils.stripPrefix(path, subModulePath);
				// Only the first sub-module whose path prefixes the file is searched; no further
				// sub-module is tried after it.
				return subModuleCommit.getSubModule().getContent(pathInSubModule,
						subModuleCommit.getRevision(),
						recursionDepth - 1);
			}
		}

		return Optional.empty();
	}

	@Override
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit,
			RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth)
			throws RepositoryException {
		if (recursionDepth <= 0) {
			return;
		}

		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> subModuleCommits = listSubModuleCommits(
				commit, parentCommit);

		for (Map.Entry<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> entry : subModuleCommits
				.entrySet()) {
			// The pair holds the current commit first and the parent commit second; either one may
			// be null.
			computeChangeEntries(entry.getValue().getFirst(), entry.getValue().getSecond(),
					changeSet, branchName,
					getSubModulePath(basePath, entry.getKey()), recursionDepth);
		}
	}

	/**
	 * Computes the differences between two sub-module commits and adds changes to the given {@link RepositoryChangeSet}.
	 *
	 * @param parentCommit   May be null if the corresponding parent repository does not yet have a sub-module at this path.
	 * @param commit         May be null if the corresponding parent repository commit doesn't have this submodule anymore.
	 * @param basePath       The path of the current sub-module relative to the top-level Git repository.
	 * @param recursionDepth The remaining recursion depth to process.
	 * @throws RepositoryException If the underlying repositories cannot be accessed properly.
	 */
	private static void computeChangeEntries(GitSubModuleCommitReference commit,
			GitSubModuleCommitReference parentCommit,
			RepositoryChangeSet changeSet, String branchName, String basePath, int recursionDepth)
			throws RepositoryException {

		// A sub-module missing in the parent commit reports all its files as added; one missing in
		// the current commit reports all as deleted.
		if (parentCommit == null) {
			computeSubModuleAddOrDeleteChanges(commit, changeSet, basePath, recursionDepth, ERepositoryChangeType.ADD);
		} else if (commit == null) {
			computeSubModuleAddOrDeleteChanges(parentCommit, changeSet, basePath, recursionDepth,
					ERepositoryChangeType.DELETE);
		} else {
			commit.getSubModule().createChangeEntries(commit.getCommit(),
					parentCommit.getCommit(), changeSet, branchName, basePath, recursionDepth - 1);
		}
	}

	/**
	 * Computes the set of added or deleted files in a sub-module that was added or deleted to/from its parent repository and adds them to the given {@link
	 * RepositoryChangeSet}.
	 *
	 * @param commit         The sub-module reference that was added or deleted.
	 * @param basePath       The path of the current sub-module relative to the top-level Git repository.
	 * @param recursionDepth The remaining recursion depth to process.
	 * @param changeType     Whether this diff is over an {@link ERepositoryChangeType#ADD} or {@link ERepositoryChangeType#DELETE} commit.
	 */
	private static void computeSubModuleAddOrDeleteChanges(GitSubModuleCommitReference commit,
			RepositoryChangeSet changeSet, String basePath, int recursionDepth,
			ERepositoryChangeType changeType)
			throws RepositoryException {
		GitSubModuleRepository subModule = commit.getSubModule();
		// The file list is computed at the single existing commit, one level deeper than this
		// registry.
		for (String path : subModule.crawl(commit.getCommit(), basePath, recursionDepth - 1)) {
			changeSet.addChange(path, changeType);
		}
	}

	/**
	 * Lists the sub-module commits of a commit and its parent commit by path. Paths at which the two commits reference
	 * different sub-modules are skipped with a warning.
	 */
	public Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> listSubModuleCommits(
			RevCommit commit, RevCommit parentCommit)
			throws RepositoryException {
		Map<String, Pair<GitSubModuleCommitReference, GitSubModuleCommitReference>> commits = new HashMap<>();
		Map<String, GitSubModuleCommitReference> subModules = listSubModules(commit);
		Map<String, GitSubModuleCommitReference> parentSubModules = listSubModules(parentCommit);

		for (Map.Entry<String, GitSubModuleCommitReference> entry : subModules.entrySet()) {
			String path = entry.getKey();
			GitSubModuleCommitReference subModuleCommit = entry.getValue();

			GitSubModuleCommitReference parentSubModuleCommit = parentSubModules.get(path);
			// A changed URL at the same path has no meaningful diff, so that path is skipped
			// entirely and produces no changes.
			if (parentSubModuleCommit != null &&
					!subModuleCommit.getSubModule().equals(parentSubModuleCommit.getSubModule())) {
				LOGGER.warn("Computing a diff between two different sub-modules at the same path" +
						" is not supported. The corresponding commits are " +
						subModuleCommit.getRevision() + " and " +
						parentSubModuleCommit.getRevision() + " at path '" +
						path + "'.");
			} else {
				commits.put(path, new Pair<>(subModuleCommit, parentSubModuleCommit));
			}
		}

		// Paths present only in the parent commit are recorded with a null current side, marking
		// the sub-module as removed.
		for (Map.Entry<String, GitSubModuleCommitReference> entry : parentSubModules.entrySet()) {
			String path = entry.getKey();

			if (subModules.containsKey(path)) {
				continue;
			}

			commits.put(path, new Pair<>(null, entry.getValue()));
		}

		return commits;
	}

	@Override
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth)
			throws RepositoryException {
		if (recursionDepth <= 0) {
			return;
		}

		// Groups the revisions per sub-module so each sub-module is synchronized once with all of
		// its referenced revisions.
		ListMap<GitSubModuleRepository, String> subModulesWithCommit = new ListMap<>();

		for (String revision : revisions) {
			Optional<RevCommit> commit = parentRepository.getOptionalCommit(revision);
			// Revisions absent from the parent repository are logged and skipped rather than
			// aborting the whole run.
			if (commit.isPresent()) {
				Collection<GitSubModuleCommitReference> subModuleCommits = listSubModules(
						commit.get()).values();
				for (GitSubModuleCommitReference subModuleCommit : subModuleCommits) {
					subModulesWithCommit.add(subModuleCommit.getSubModule(),
							subModuleCommit.getRevision());
				}
			} else {
				logNonExistentCommitWarning(revision, parentRepository);
			}
		}

		// Recursively initializes and synchronizes all sub modules if any are provided.
		for (GitSubModuleRepository subModule : subModulesWithCommit.getKeys()) {
			subModule.initAndSynchronizeSubModules(subModulesWithCommit.getCollection(subModule),
					recursionDepth - 1);
		}
	}

	/**
	 * Logs a warning that a referenced commit does not exist in a given repository.
	 */
	private void logNonExistentCommitWarning(String revision, GitRepositoryBase repository) {
		LOGGER.warn("Referenced commit " + revision + " does not exist in submodule "
				+ repository.getLocation() + ".");
	}

	/**
	 * Lists the names and commit IDs of all attached sub-modules to the given commit.
	 */
	private Map<String, GitSubModuleCommitReference> listSubModules(RevCommit commit)
			throws RepositoryException {
		Optional<Config> config = readSubModuleConfig(commit);
		if (!config.isPresent()) {
			return CollectionUtils.emptyMap();
		}

		return listSubModulesFromConfig(commit, config.get());
	}

	/**
	 * Returns a {@link Config} containing the information about how to load and process sub modules.
	 */
	private Optional<Config> readSubModuleConfig(RevCommit commit) throws RepositoryException {
		Optional<String> gitModuleContent = parentRepository.getTextContent(commit, GIT_MODULES_PATH);
		// Commits without a .gitmodules file, or with an unparsable one, count as having no
		// sub-modules.
		if (!gitModuleContent.isPresent()) {
			return Optional.empty();
		}

		Config config = new Config();
		try {
			config.fromText(gitModuleContent.get());
		} catch (ConfigInvalidException e) {
			LOGGER.warn("Submodule configuration could not be read.");
			return Optional.empty();
		}
		return Optional.of(config);
	}

	private Map<String, GitSubModuleCommitReference> listSubModulesFromConfig(RevCommit commit, Config config)
			throws RepositoryException {
		Map<String, GitSubModuleCommitReference> subModulesForRevision = new HashMap<>();
		for (String section : config.getSections()) {
			for (String subSection : config.getSubsections(section)) {
				String path = config.getString(section, subSection, CONFIG_PATH_KEY);
				String url = config.getString(section, subSection, CONFIG_URL_KEY);
				// URLs are rewritten before use, so the cache is keyed by the rewritten form.
				url = GitUtils.rewriteGitAtUrl(url);
				Optional<ObjectId> id = parentRepository.getId(commit, path);
				// Entries listed in .gitmodules but absent from the commit's tree are ignored.
				if (id.isPresent()) {
					createSubModuleCommitForRevision(subModulesForRevision, path, url,
							id.get().getName());
				}
			}
		}
		return subModulesForRevision;
	}

	/**
	 * Creates a {@link GitSubModuleCommitReference} pointing to the given revision
	 */
	public void createSubModuleCommitForRevision(Map<String, GitSubModuleCommitReference> subModulesForRevision,
			String path, String url, String revision) {
		Optional<GitSubModuleRepository> subModule = getCachedSubModule(url,
				() -> "Path: " + path + ", Revision: " + revision);
		if (subModule.isPresent()) {
			GitSubModuleCommitReference commitReference = new GitSubModuleCommitReference(subModule.get(),
					revision);
			// References to commits the sub-module does not contain are dropped with a warning.
			if (commitReference.commitExists()) {
				subModulesForRevision.put(path, commitReference);
			} else {
				logNonExistentCommitWarning(revision, commitReference.getSubModule());
			}
		}
	}

	/**
	 * Returns an optional {@link GitSubModuleRepository} if available. It is cached for future usages.
	 */
	private Optional<GitSubModuleRepository> getCachedSubModule(String url,
			Supplier<String> messageContextSupplier) {
		// Failed creations are cached as null, so a URL that could not be set up is never retried
		// by this registry.
		if (subModules.containsKey(url)) {
			return Optional.ofNullable(subModules.get(url));
		}

		Optional<GitSubModuleRepository> newSubModule = parentRepository.createSubModule(url,
				messageContextSupplier);
		subModules.put(url, newSubModule.orElse(null));

		return newSubModule;
	}

	/**
	 * Appends the given {@code subModulePath} to the given {@code basePath}.
	 */
	public String getSubModulePath(String basePath, String subModulePath) {
		// The result always ends with "/", so nested calls concatenate cleanly, e.g. "" + "a"
		// gives "a/" and then "a/" + "b" gives "a/b/".
		return basePath + subModulePath + "/";
	}
}
