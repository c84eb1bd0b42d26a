package com.melnevo.index.repository.git;

import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.base.CommitTreeExpansionResult;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;

public class GitRepositoryConnection extends RepositoryConnectionBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	private final GitRepositoryInfoIndex gitInfoIndex;

	protected final long startTimestamp;

	protected final long endTimestamp;

	/** The project that this commit can be found. */
	private final String projectId;

	private final String workingDirectory;

	/**
	 * The main repository based on the given repository path.
	 */
	protected final GitMainRepository repository;

	private final boolean includeSubModules;

	/** The depth at which submodules can be nested within the main repository. */
	private final int subModuleRecursionDepth;

	/**
	 * The last commit, for which we checked if it is contained in the repository. If null, we did not yet check.
	 */
	private String lastSynchronizedRevision = null;

	/**
	 * The label provider for the commits in this repository. Set as soon as labels were created. For more info see
	 * {@link PathBuildingBranchLabeler}
	 */
	private PathBuildingBranchLabeler branchLabeler;

	public GitRepositoryConnection(String connectionIdentifier, String defaultBranchName,
								   IncludeExcludeAntPatternSupport codePatternSupport,
								   IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision,
								   String endDateOrRevision, boolean branchingEnabled,
								   IncludeExcludeRegexSupport branchPatternSupport, URI repositoryPath, String userName, String password,
								   String workingDirectory, String projectId, GitRepositoryInfoIndex gitInfoIndex, boolean includeSubModules,
								   int subModuleRecursionDepth, Optional<GitPrivateKeyOption> privateKeyOption) throws RepositoryException {
		super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport);

		this.credentials = GitUtils.createCredentialsProvider(userName, password,
				privateKeyOption.map(option -> option.privateKey).orElse(null));
		this.gitInfoIndex = gitInfoIndex;
		this.projectId = projectId;
		this.includeSubModules = includeSubModules;
		this.subModuleRecursionDepth = subModuleRecursionDepth;
		this.workingDirectory = computeWorkingDirectory(workingDirectory);

		// Receives this while still constructing; the credentials, working directory and submodule
		// settings it may read are already assigned above.
		this.repository = new GitMainRepository(this, repositoryPath);


		// Without a start the lower bound is 1 and without an end Long.MAX_VALUE, so the date
		// filters then remove nothing. Must run after the repository is created, because a
		// revision is resolved through it.
		this.startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 1);
		this.endTimestamp = getTimestampForEndDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
	}

	public boolean includeSubModules() {
		return includeSubModules;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public GitUtils.MelnevoGitCredentialsProvider getCredentials() {
		return credentials;
	}

	Repository getRepository() {
		return repository.getRepository();
	}

	public GitMainRepository getMainRepository() {
		return repository;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * The supplied commit might not be available locally, therefore the repository is synchronized first if the
	 * commit is not present.
	 */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		synchronizeIfNecessary(revision);

		return repository.convertRevisionToTimestamp(revision);
	}

	protected static String computeWorkingDirectory(String workingDirectory) {
		// An empty or null setting falls back to the shared workspace directory.
		if (StringUtils.isEmpty(workingDirectory)) {
			return FileSystemUtils.getWorkspaceDir().getAbsolutePath();
		}
		return workingDirectory;
	}

	@Override
	public String getLocationDescription() throws RepositoryException {
		return repository.getLocationDescription();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCommitTreeExpansionNeeded() throws RepositoryException {
		// Without an index there is no stored flag, so expansion is always requested.
		if (gitInfoIndex == null) {
			return true;
		}
		try {
			return gitInfoIndex.isCommitTreeExpansionNeeded();
		} catch (StorageException e) {
			throw new RepositoryException("Reading expansion info failed", e);
		}
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {

		// Fetches first so the graph is built from the current remote state.
		doSynchronize();

		// A pending forced expansion overrides the stored flag that says no expansion is needed.
		if (!commitTree.isForceExpansionPending() && !isCommitTreeExpansionNeeded()) {
			return CommitTreeExpansionResult.builder()
					.withFullyExpanded(true)
					.withPerformedActualWork(false)
					.build();
		}

		try {

			// Without a gitInfoIndex no branch names are known yet, so labeling starts from
			// scratch.
			Map<String, String> branchByCommitFromGitInfoIndex = gitInfoIndex == null ? new HashMap<>()
					: gitInfoIndex.getBranchNamesByCommitName();

			Map<String, CommitGraphNode> nodesByName = runPathBuildingAlgorithmAndPersistResults(
					branchByCommitFromGitInfoIndex, commitTree);

			filterGitTree(nodesByName);

			// Rollback is checked before any insertion so an inconsistent tree is never extended.
			Set<String> existingCommits = checkIfRollbackNeededAndGetExistingCommits(commitTree, nodesByName);
			insertNewNodesIntoCommitTree(commitTree, nodesByName, existingCommits);

			if (includeSubModules) {
				repository.initAndSynchronizeSubModules(nodesByName.keySet(), subModuleRecursionDepth);
			}

			// The flag is cleared only for repositories with a remote, so those without one are
			// expanded again on every call.
			if (repository.hasRemoteConfiguration()) {
				setCommitTreeExpansionNeeded(false);
			}
			return CommitTreeExpansionResult
					.builder()
					.withFullyExpanded(true)
					.withPerformedActualWork(true)
					.build();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Builds a commit graph of all commits in the repository. Then runs the {@link PathBuildingBranchLabeler}-Algorithm
	 * to set the branch names. In the end persists all results into the {@link GitRepositoryInfoIndex}.
	 */
	public Map<String, CommitGraphNode> runPathBuildingAlgorithmAndPersistResults(Map<String, String> branchByCommitFromGitInfoIndex,
			ICommitTree commitTree) throws StorageException, RepositoryException {

		// Branch names known from the GitRepositoryInfoIndex are used when building the graph. If the commit tree
		// has no latest revisions by branch, the branch names are computed from scratch.
		boolean hasNoLatestRevisionsByBranchInfo = commitTree.getLatestContainedRevisionByBranch().isEmpty();
		Map<String, String> knownBranchNamesByCommitName = branchByCommitFromGitInfoIndex;
		// Without latest revisions per branch the tree has no labeling to agree with, so stored
		// names are ignored and labels are recomputed.
		if (hasNoLatestRevisionsByBranchInfo) {
			// Don't take known branch names into account as they are re-built now.
			knownBranchNamesByCommitName = new HashMap<>();
		}
		Map<String, CommitGraphNode> nodesByName = buildCommitGraph(knownBranchNamesByCommitName);

		Map<String, String> fixedCommitsToBranchName = new HashMap<>();
		// Every commit already beyond UNPROCESSED keeps its branch name, so relabeling cannot move
		// commits the tree has already dealt with.
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			if (node.getState() != ECommitTreeNodeState.UNPROCESSED) {
				fixedCommitsToBranchName
						.put(node.getRevision().getRevision(), node.getRevision().getBranchName());
			}
		}
		branchLabeler = new PathBuildingBranchLabeler(branchByCommitFromGitInfoIndex, fixedCommitsToBranchName,
				nodesByName, defaultBranchName, this::isBranchNameIncludedOrDefaultBranch, repository);
		branchLabeler.setBranchLabelsForCommits();

		processLabeledNodes(nodesByName);

		// Must run after labeling and before anonymous naming: heads left unlabeled, and their
		// unlabeled ancestors, are dropped from both the graph and the map to persist instead of
		// being named anonymously.
		removeAllHeadCommitsAndParentsWithoutBranchName(nodesByName, branchByCommitFromGitInfoIndex);

		labelCommitsWithAnonymousBranchNames(nodesByName, branchByCommitFromGitInfoIndex);

		// This persists the computed branch names for this and all future updates.
		if (gitInfoIndex != null) {
			gitInfoIndex.persistBranchNamesByCommitName(branchByCommitFromGitInfoIndex);
		}

		return nodesByName;
	}

	protected void processLabeledNodes(Map<String, CommitGraphNode> nodesByName) throws RepositoryException, StorageException {
		// default does nothing as no additional functionality is needed
	}

	@Override
	protected Set<RefSpec> getRefSpecs() throws RepositoryException {
		return Collections.emptySet();
	}

	/**
	 * Resolves all commits to the nodes according to first and second parent. Sets the branchnames according to the
	 * provided map.
	 */
	public Map<String, CommitGraphNode> buildCommitGraph(Map<String, String> branchNamesByCommitName)
			throws RepositoryException {
		Iterable<RevCommit> allCommits = repository.getAllCommits();

		Map<String, CommitGraphNode> nodesByName = new HashMap<>();
		for (RevCommit commit : allCommits) {
			CommitGraphNode node = new GitCommitGraphNode(commit);
			nodesByName.put(commit.getName(), node);
		}

		// Nodes are resolved in sorted order, so branch names taken over during resolution do not
		// depend on HashMap order.
		for (CommitGraphNode node : CollectionUtils.sort(nodesByName.values())) {
			node.resolve(nodesByName, branchNamesByCommitName);
		}

		return nodesByName;
	}

	protected int getNumberOfRefBatches() {
		return 1;
	}

	/**
	 * Removes all head commits that do not have a branch name set and, transitively, their parent commits that do not
	 * have a branch name set either.
	 */
	private void removeAllHeadCommitsAndParentsWithoutBranchName(Map<String, CommitGraphNode> nodesByName,
																 Map<String, String> branchNamesByCommitName) {
		List<CommitGraphNode> headNodes = CollectionUtils.filter(nodesByName.values(), CommitGraphNode::isHead);

		filterNodes(headNodes, nodesByName, node -> !node.hasBranchNameSet(), CommitGraphNode::getParents,
				node -> branchNamesByCommitName.remove(node.getName()));
	}

	/**
	 * Queries the {@link PathBuildingBranchLabeler} for the branches with a head commit and sets the included ones as
	 * live branches of the {@link ICommitTree}.
	 */
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		commitTree.setLiveBranchNames(CollectionUtils
				.filter(branchLabeler.extractBranchesWithHeadCommit().extractFirstList(),
						this::isBranchNameIncludedOrDefaultBranch));
	}

	/**
	 * Labels all remaining nodes with an {@code _anonymous_<anonymous_id>} branch name, numbering the branches starting
	 * from 1.
	 */
	private static void labelCommitsWithAnonymousBranchNames(Map<String, CommitGraphNode> nodesByName,
															 Map<String, String> branchNamesByCommitName) {
		Set<String> existingBranchNames = new HashSet<>(CollectionUtils.map(nodesByName.values(),
				CommitGraphNode::getBranchName));
		List<CommitGraphNode> nodesWithoutBranch = CollectionUtils.filter(nodesByName.values(),
				candidate -> candidate.getBranchName() == null);
		// Newest commit first, ties broken by name, so the most recent unlabeled tips get the
		// lowest anonymous numbers and numbering is stable across runs.
		Collections.sort(nodesWithoutBranch, Comparator.comparingLong(CommitGraphNode::getCommitTimestamp)
				.thenComparing(CommitGraphNode::getName).reversed());

		int anonCounter = 1;
		for (CommitGraphNode node : nodesWithoutBranch) {
			// An earlier node's first-parent walk may already have labeled this node.
			if (node.getBranchName() != null) {
				continue;
			}

			String branchName = null;
			// Skips numbers that collide with real branch names; anonCounter goes on rising, so no
			// two anonymous names repeat.
			while (branchName == null || existingBranchNames.contains(branchName)) {
				branchName = "_anonymous_" + (anonCounter++);
			}

			// Follows first parents only and stops at the first already named commit, so one
			// anonymous branch covers an unlabeled first-parent chain.
			while (node != null && node.getBranchName() == null) {
				node.setBranchName(branchName);
				branchNamesByCommitName.put(node.getName(), branchName);
				node = node.getFirstParent();
			}
		}
	}

	/**
	 * Iterate over the commit graph. Filter all nodes that fulfill the following conditions.
	 * <ul>
	 * <li>On a branch that is neither included nor the default branch.
	 * <li>A root commit before the start timestamp, transitively along the successors.
	 * <li>A head commit after the end timestamp, transitively along the parents.
	 * </ul>
	 */
	private void filterGitTree(Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		List<CommitGraphNode> rootNodes = new ArrayList<>();
		List<CommitGraphNode> headNodes = new ArrayList<>();
		// Topological order lets excluded branches be dropped before the head and root checks, so
		// heads and roots are judged on the graph without them.
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (!isBranchNameIncludedOrDefaultBranch(node.getBranchName())) {
				node.remove();
				nodesByName.remove(node.getName());
				continue;
			}

			if (node.isHead()) {
				headNodes.add(node);
			}
			if (node.isRoot()) {
				rootNodes.add(node);
			}
		}

		// Copied before filtering because filterNodes removes nodes from the graph, and the
		// default branch head may have to be restored afterwards.
		List<CommitGraphNode> unfilteredHeadNodes = new ArrayList<>(headNodes);
		// isRoot is tested per candidate so that removal walks forward only while each successor
		// has become a root through its parents' removal.
		filterNodes(rootNodes, nodesByName,
				candidate -> candidate.getCommitTimestamp() < startTimestamp && candidate.isRoot(),
				CommitGraphNode::getSuccessors);
		// isHead is tested per candidate, so a parent is dropped only once all its successors past
		// the end timestamp are gone.
		filterNodes(headNodes, nodesByName,
				candidate -> candidate.getCommitTimestamp() > endTimestamp && candidate.isHead(),
				CommitGraphNode::getParents);

		addDefaultBranchHeadIfNeeded(unfilteredHeadNodes, nodesByName);

	}

	/**
	 * Adds the HEAD of the default branch back into the filtered tree if there are no other nodes on that branch that
	 * we already included because they were younger than the start date. This is done so that even if we do not crawl
	 * any revisions down to the HEAD, we can have the full repo structure and branches.
	 */
	private void addDefaultBranchHeadIfNeeded(List<CommitGraphNode> unfilteredHeadNodes,
											  Map<String, CommitGraphNode> nodesByName) throws RepositoryException {
		// Assumes every remaining node carries a branch name; a null name would throw here.
		if (nodesByName.values().stream()
				.filter(candidate -> candidate.getBranchName().equals(defaultBranchName))
				.findAny().isPresent()) {
			// we have at least one revision on the default branch, no need to add HEAD back
			return;
		}
		Optional<CommitGraphNode> defaultBranchHeadNode = unfilteredHeadNodes.stream().filter(
						headNode -> headNode.getBranchName().equals(defaultBranchName))
				.collect(Collectors.reducing((left, right) -> null));
		CommitGraphNode node = defaultBranchHeadNode.orElseThrow(
				() -> new RepositoryException("Repository does not contain HEAD commit on default branch"));
		nodesByName.put(node.getName(), node);
	}

	public void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName,
							Predicate<CommitGraphNode> filterCondition, Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier) {
		filterNodes(baseNodes, nodesByName, filterCondition, adjacentNodeSupplier, null);
	}

	public void filterNodes(List<CommitGraphNode> baseNodes, Map<String, CommitGraphNode> nodesByName,
							Predicate<CommitGraphNode> filterCondition, Function<CommitGraphNode, List<CommitGraphNode>> adjacentNodeSupplier,
							Consumer<CommitGraphNode> nodeAction) {
		// Depth-first removal: neighbours are pushed before the node is removed, and each is
		// tested again when popped, so the condition sees the graph after its neighbour is gone.
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(baseNodes);
		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode node = nodesToProcess.pop();
			// Nodes failing the condition end the walk along that path; their own neighbours are
			// never visited.
			if (filterCondition.test(node)) {
				nodesToProcess.addAll(adjacentNodeSupplier.apply(node));
				node.remove();
				if (nodeAction != null) {
					nodeAction.accept(node);
				}

				nodesByName.remove(node.getName());
			}
		}
	}

	/**
	 * Compares the commit tree with the filtered git tree. If an inconsistency is detected, a
	 * RepositoryNeedsRollbackException is thrown. If no inconsistency is detected, the names of the commits already
	 * contained in the commit tree are returned.
	 */
	private static Set<String> checkIfRollbackNeededAndGetExistingCommits(ICommitTree commitTree,
																		  Map<String, CommitGraphNode> nodesByName) throws RepositoryNeedsRollbackException {
		Map<String, Long> rollbackTo = new HashMap<>();
		Map<String, String> warningsByBranch = new HashMap<>();
		Set<String> existingCommits = new HashSet<>();
		for (ICommitTreeNode commitNode : commitTree.getAllNodes()) {
			String commitName = commitNode.getRevision().getRevision();

			existingCommits.add(commitName);

			Pair<Boolean, String> isConsistentAndWarning = isConsistent(commitNode,
					nodesByName.get(commitName));
			if (!isConsistentAndWarning.getFirst()) {
				String branchName = commitNode.getRevision().getBranchName();
				// Rolls each branch back to one millisecond before its earliest inconsistent
				// commit; Math::min keeps the oldest. Commits at 1000 and 900 give 899.
				rollbackTo.merge(branchName, commitNode.getAdjustedTimestamp().getAsLong() - 1,
						Math::min);
				// Holds only when this node produced the branch's minimum rollback timestamp, so
				// the warning kept per branch belongs to its earliest inconsistent commit.
				if (rollbackTo.get(branchName) == commitNode.getAdjustedTimestamp().getAsLong() - 1) {
					warningsByBranch.put(branchName, isConsistentAndWarning.getSecond());
				}
			}
		}

		if (!rollbackTo.isEmpty()) {
			StringBuffer builder = new StringBuffer(
					"Git structure was changed. Probably a force push/rebase has been done:");
			for (String warning : warningsByBranch.values()) {
				builder.append("\n").append(warning);
			}

			LOGGER.warn(builder.toString());

			throw new RepositoryNeedsRollbackException(builder.toString(),
					rollbackTo);
		}

		return existingCommits;
	}

	/**
	 * Checks if the commit tree node is consistent with the git node. If not, the reason is returned as a warning
	 * message to a {@link String}. If no inconsistency is detected, the corresponding {@link String} is empty.
	 */
	private static Pair<Boolean, String> isConsistent(ICommitTreeNode commitNode,
													  CommitGraphNode gitNode) {
		// A missing git node means the commit was removed from history or filtered out of the
		// graph.
		if (gitNode == null) {
			return Pair.createPair(false,
					"Encountered commit that is not present in the git repository any more: "
							+ commitNode);
		}

		if (!commitNode.getRevision().getBranchName().equals(gitNode.getBranchName())) {
			return Pair.createPair(false,
					"Branch name inconsistent between commit tree and git: " + commitNode.toString()
							+ " Git: " + gitNode);
		}

		Set<String> commitParents = CollectionUtils
				.mapToSet(commitNode.getParentRevisions(), CommitTreeRevision::getRevision);
		List<String> gitParents = CollectionUtils
				.map(gitNode.getParents(), CommitGraphNode::getName);
		// Only checks that every git parent is in the commit tree; extra commit tree parents, such
		// as the branch predecessor prepended on insertion, do not count as a mismatch.
		boolean parentListsEqual = commitParents.containsAll(gitParents);
		String warning = "";

		if (!parentListsEqual) {
			warning = "Parent commits in commit tree do not match parents in git. Commit tree:"
					+ commitParents + " vs Git: " + gitParents;
		}

		return Pair.createPair(parentListsEqual, warning);
	}

	private static void insertNewNodesIntoCommitTree(ICommitTree commitTree,
													 Map<String, CommitGraphNode> nodesByName, Set<String> existingCommits) {
		for (CommitGraphNode node : CommitGraphNode.topSort(nodesByName.values())) {
			if (existingCommits.contains(node.getName())) {
				continue;
			}

			List<CommitTreeRevision> parentRevisions = CollectionUtils.map(node.getParents(),
					parent -> new CommitTreeRevision(parent.getName(), parent.getBranchName()));
			// Looked up again for each node; nodes inserted earlier in this loop may not be
			// reflected here.
			String latestRevision = commitTree.getLatestContainedRevisionByBranch()
					.get(node.getBranchName());
			if (latestRevision != null) {
				CommitTreeRevision latestCommitTreeRevision = new CommitTreeRevision(latestRevision,
						node.getBranchName());
				if (!parentRevisions.contains(latestCommitTreeRevision)) {
					Optional<CommitTreeRevision> differentRevisionWithSameBranch = parentRevisions.stream()
							.filter(revision -> Objects.equals(revision.getBranchName(), node.getBranchName()))
							.findFirst();
					differentRevisionWithSameBranch.ifPresent(commitTreeRevision -> LOGGER.error(
									"Attempting to add revision {} as first parent for node {} but already contains a parent revision {} on same branch.",
									latestCommitTreeRevision, node,
									commitTreeRevision
							)
					);
					// The latest contained revision of the branch goes first, so the new node
					// continues that branch in the commit tree even when git does not list it as a
					// parent.
					parentRevisions.add(0, latestCommitTreeRevision);
				}
			}

			commitTree.addNode(new CommitTreeRevision(node.getName(), node.getBranchName()),
					node.getCommitTimestamp(), parentRevisions, LOGGER::warn);
		}
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		RevCommit commit = repository.getCommit(revision.getRevision());
		// Uses the graph node's timestamp so change sets match the timestamps the commit tree was
		// built with.
		long commitTimestamp = new GitCommitGraphNode(commit).getCommitTimestamp();
		RepositoryChangeSet changes = new RepositoryChangeSet(revision.getRevision(),
				new CommitDescriptor(revision.getBranchName(), commitTimestamp),
				commit.getAuthorIdent().getName(),
				commit.getFullMessage(), codePatternSupport, startTimestamp);

		// The empty string is the path prefix for the main repository; submodules are entered down
		// to the configured depth.
		repository.createChangeEntries(commit, repository.getCommit(parentRevision.getRevision()), changes,
				parentRevision.getBranchName(), "", subModuleRecursionDepth);

		return changes;
	}


	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		return crawl(repository.getCommit(revision.getRevision()));
	}

	private void synchronizeIfNecessary(String revision) throws RepositoryException {
		// Caches only the last revision checked, so alternating revisions repeat the lookup but
		// fetch only when the commit is missing locally.
		if (revision == null || revision.equals(lastSynchronizedRevision)) {
			return;
		}

		if (!repository.getOptionalCommit(revision).isPresent()) {
			doSynchronize();
		}

		// Recorded even when the fetch was skipped or the commit is still absent, so the same
		// revision does not fetch twice in a row.
		lastSynchronizedRevision = revision;
	}

	/**
	 * Performs a fetch that pulls the given refspecs from the remote repository.
	 *
	 * @return Whether the synchronize was actually performed or skipped.
	 */
	public boolean synchronizeUsingRefSpecs() throws RepositoryException {
		return repository.synchronize(getRefSpecs());
	}

	public void doSynchronize() throws RepositoryException {
		if (synchronizeUsingRefSpecs()) {
			onSynchronizeSuccessful();
		}
	}

	/**
	 * Callback that is invoked after each successful (non skipped) synchronization.
	 */
	protected void onSynchronizeSuccessful() throws RepositoryException {
		// nothing to do by default
	}

	private Set<String> crawl(RevCommit commit) throws RepositoryException {
		return repository.crawl(commit, subModuleRecursionDepth);
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision)
			throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		// A path missing in the revision raises an exception instead of returning empty content.
		return repository.getContent(path, revision.getRevision(), subModuleRecursionDepth).orElseThrow(
				() -> new RepositoryException(
						"File " + path + " not found for revision " + revision.getRevision()));
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
														  List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		synchronizeIfNecessary(revision.getRevision());

		RevCommit commit = repository.getCommit(revision.getRevision());
		return new Pair<>(commit.getAuthorIdent().getName(), commit.getFullMessage());
	}

	public boolean lastGarbageCollectionWasBefore(Instant threshold) throws StorageException {
		// Without an index, collection is never reported as due.
		if (gitInfoIndex == null) {
			return false;
		}
		Optional<Instant> lastGcInstant = gitInfoIndex.getLastGarbageCollectionInstant();
		// No recorded collection counts as overdue.
		if (!lastGcInstant.isPresent()) {
			return true;
		}
		return lastGcInstant.get().isBefore(threshold);
	}

	public void storeGarbageCollectionNow() throws StorageException {
		if (gitInfoIndex == null) {
			return;
		}
		gitInfoIndex.storeGarbageCollectionTimestamp(Instant.now());
	}

	public void setCommitTreeExpansionNeeded(boolean expansionNeeded) throws StorageException {
		if (gitInfoIndex != null) {
			gitInfoIndex.setCommitTreeExpansionNeeded(expansionNeeded);
		}
	}

	public void close() {
		if (repository != null) {
			repository.close();
		}

	}
}
