package com.melnevo.index.repository.git.labeling;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitMainRepository;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;

/**
 * Assigns one branch name to each commit node. Fixed commits, branch HEADs and merge messages give
 * candidate names, and a weighted walk back through the parents labels a path for each branch.
 * Nodes that already carry another branch's label stop the walk, so the order in which branches
 * are labeled decides who wins a contested commit.
 */
public class PathBuildingBranchLabeler implements IBranchLabeler {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Prefixes that are stripped from the start of a branch name in {@link #lookupBranchName(String)}.
	 */
	private static final Set<String> STRIPPED_PREFIXES = CollectionUtils.asHashSet("origin", "upstream", "remotes");

	private static final String GIT_REF = "refs/";

	private static final String GIT_REF_HEADS = "refs/heads/";

	private static final String GIT_REF_REMOTES = "refs/remotes/";

	/**
	 * A bonus for preferring the first parent path over the second parent.
	 */
	private static final int FIRST_PARENT_BONUS = 2;

	/**
	 * Mapping of the name of a commit (ID) -> the name of the branch that is associated with this commit.
	 * Can be modified by the labeling process.
	 */
	private final Map<String, String> branchNamesByCommitNameFromGitInfoIndex;
	/**
	 * Mapping of fixed commit names (ID) -> Branch names.
	 * <p>
	 * This mapping has the highest priority in the labeling process.
	 */
	private final Map<String, String> fixedCommitsToBranchName;
	/**
	 * Mapping of commit names (ID) -> commit nodes.
	 */
	private final Map<String, CommitGraphNode> nodesByName;
	/**
	 * Pairs of included branch names with the HEAD commit referenced by the branch.
	 */
	private PairList<String, String> branchesWithHeadCommit;
	/**
	 * Name of the default branch.
	 */
	private final String defaultBranchName;
	/**
	 * Predicate which determines if a branch name is included.
	 */
	private final Predicate<String> isBranchNameIncludedPredicate;
	private final GitMainRepository repository;

	/**
	 * Temporary map of nodes and their weights
	 */
	private final Map<CommitGraphNode, Integer> nodeToWeight = new IdentityHashMap<>();

	/**
	 * Constructor. Arguments may be shared with the Git index and thereby modified.
	 */
	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitNameFromGitInfoIndex,
			Map<String, String> fixedCommitsToBranchName,
			Map<String, CommitGraphNode> nodesByName, String defaultBranchName,
			Predicate<String> isBranchNameIncludedPredicate, GitMainRepository repository) {
		this.branchNamesByCommitNameFromGitInfoIndex = branchNamesByCommitNameFromGitInfoIndex;
		this.fixedCommitsToBranchName = fixedCommitsToBranchName;
		this.nodesByName = nodesByName;
		this.defaultBranchName = defaultBranchName;
		this.isBranchNameIncludedPredicate = isBranchNameIncludedPredicate;
		this.repository = repository;

		// Drops entries for excluded branches up front, so later lookups only ever see included
		// names. This mutates the caller's map, which may be shared with the Git index.
		this.branchNamesByCommitNameFromGitInfoIndex.entrySet()
				.removeIf(entry -> !isBranchNameIncluded(entry.getValue()));
	}

	@Override
	public void setBranchLabelsForCommits() throws RepositoryException {
		SetMap<CommitGraphNode, String> nodeToPossibleBranches = createEmptyNodeToPossibleBranchesMap();

		CounterSet<String> branchNameFrequency = new CounterSet<>();
		fillPossibleBranchNamesAndBranchFrequency(nodeToPossibleBranches, branchNameFrequency);
		setBranchesWithHeadCommit(extractBranchesWithHeadCommit(branchNameFrequency));
		doSetBranchLabelsForCommits(nodeToPossibleBranches, branchNameFrequency);
	}

	/**
	 * Do not use in production code, use {@link #setBranchLabelsForCommits()}.
	 */
	@VisibleForTesting
	void forTestOnlySetBranchLabelsForCommits(PairList<String, String> branchesWithHeadCommit) {
		SetMap<CommitGraphNode, String> nodeToPossibleBranches = createEmptyNodeToPossibleBranchesMap();
		CounterSet<String> branchNameFrequency = new CounterSet<>();
		fillPossibleBranchNamesAndBranchFrequency(nodeToPossibleBranches, branchNameFrequency);
		setBranchesWithHeadCommit(branchesWithHeadCommit);
		doSetBranchLabelsForCommits(nodeToPossibleBranches, branchNameFrequency);
	}

	private void setBranchesWithHeadCommit(PairList<String, String> branchesWithHeadCommit) {
		this.branchesWithHeadCommit = new PairList<>();
		for (Pair<String, String> branchToHeadCommit : branchesWithHeadCommit) {
			// A default-branch HEAD loses its fixed label, so the default branch can claim its own
			// HEAD commit through normal path labeling.
			if (defaultBranchName.equals(branchToHeadCommit.getFirst())) {
				fixedCommitsToBranchName.remove(branchToHeadCommit.getSecond());
			}
			// The default-branch check above runs even when the default branch itself is excluded
			// by the predicate.
			if (isBranchNameIncluded(branchToHeadCommit.getFirst())) {
				this.branchesWithHeadCommit.add(branchToHeadCommit.getFirst(), branchToHeadCommit.getSecond());
			}
		}
	}

	private void doSetBranchLabelsForCommits(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {
		// Sadly it's possible to configure a repository such that for one branch
		// two refs exist (e.g. one refs/heads and refs/remotes which point to the
		// same commit. In this case, extractBranchesWithHeadCommit(...) should
		// only return one of those refs, i.e. branchesWithHeadCommit should have
		// a unique HEAD for each branch.

		fixBranchNamesForFixedNodes(nodeToPossibleBranches);
		// Fixed nodes must be labeled before any path walk, because a set label blocks other
		// branches from passing through that node.
		labelBranchesWithHeadCommit(nodeToPossibleBranches, branchNameFrequency);
		// Runs after the HEAD paths, so only commits still unlabeled get names from merge messages
		// or the index.
		labelUnknownNodesByBranchFrequency(nodeToPossibleBranches, branchNameFrequency);
		storeLabelsInGitIndex();
	}

	/**
	 * Labels the paths starting at the HEAD commits of the known branches, in order of descending branch frequency.
	 */
	private void labelBranchesWithHeadCommit(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {
		// Higher-frequency branches are labeled first, so they claim shared history. Equal counts
		// fall back to name order, which keeps the result deterministic.
		Comparator<Pair<String, String>> compareByBranchFrequency = Comparator
				.<Pair<String, String>, Integer> comparing(pair -> branchNameFrequency.getValue(pair.getFirst()))
				.reversed().thenComparing(Pair::getFirst);

		branchesWithHeadCommit.stream().sorted(compareByBranchFrequency).forEach(pair -> {
			CommitGraphNode node = nodesByName.get(pair.getSecond());
			if (node == null) {
				LOGGER.warn("Skipping labeling for branch " + pair.getFirst() + " which points to " + pair.getSecond()
						+ " which in turn is not in the active node set!");
			} else {
				labelBestPath(Collections.singleton(node), pair.getFirst(), nodeToPossibleBranches);
			}
		});
	}

	/**
	 * Sets branch names to the commits that do not have any name set after sub-head commits were labeled.
	 */
	private void labelUnknownNodesByBranchFrequency(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {
		SetMap<String, CommitGraphNode> startNodesByBranch = nodeToPossibleBranches.invert();
		// Branches that have a HEAD were already labeled from their HEAD, so their other candidate
		// nodes are not used as start points here.
		branchesWithHeadCommit.forEach((branch, commit) -> startNodesByBranch.removeCollection(branch));
		Comparator<String> compareByBranchFrequency = Comparator
				.<String, Integer> comparing(branch -> branchNameFrequency.getValue(branch)).reversed()
				.thenComparing(x -> x);
		startNodesByBranch.getKeys().stream().sorted(compareByBranchFrequency)
		       .forEach(branch -> labelBestPath(startNodesByBranch.getCollection(branch), branch, nodeToPossibleBranches));
	}

	/**
	 * Fills the possible branch names of each node, which are used to run the heuristic labeling, and the branch name
	 * frequencies.
	 */
	private void fillPossibleBranchNamesAndBranchFrequency(SetMap<CommitGraphNode, String> nodeToPossibleBranches,
			CounterSet<String> branchNameFrequency) {

		// The default branch always has the highest frequency
		branchNameFrequency.inc(defaultBranchName, 1000000);

		for (CommitGraphNode node : nodesByName.values()) {
			if (node.hasBranchNameSet()) {
				if (isBranchNameIncluded(node)) {
					nodeToPossibleBranches.add(node, node.getBranchName());
				}
				// Clears any previous label, which is kept only as a candidate. Without this,
				// stale labels would block the path walks in this run.
				node.setBranchName(null);
			}
			if (branchNamesByCommitNameFromGitInfoIndex.containsKey(node.getName())) {
				nodeToPossibleBranches.add(node, branchNamesByCommitNameFromGitInfoIndex.get(node.getName()));
			}

			Optional<String> branchName = MergeMessageParser.tryToGetBranchNameFromMergeMessage(node,
					this);

			if (branchName.isPresent() && isBranchNameIncluded(branchName.get())) {
				nodeToPossibleBranches.add(node, branchName.get());
				branchNameFrequency.inc(branchName.get());
			}

			extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(node, nodeToPossibleBranches,
					branchNameFrequency);
		}

		// Fixed commits count only when their node is in the active set. Each one adds 1 to its
		// branch's frequency.
		for (Map.Entry<String, String> entry : fixedCommitsToBranchName.entrySet()) {
			if (!nodesByName.containsKey(entry.getKey())) {
				continue;
			}
			String branchName = entry.getValue();

			branchNameFrequency.inc(branchName);
		}
	}

	/**
	 * Fixes branch names for the nodes with fixed commit name from the list of {@link #fixedCommitsToBranchName}.
	 */
	private void fixBranchNamesForFixedNodes(SetMap<CommitGraphNode, String> nodeToPossibleBranches) {
		for (Map.Entry<String, String> entry : fixedCommitsToBranchName.entrySet()) {
			CommitGraphNode node = nodesByName.get(entry.getKey());
			if (node == null) {
				continue;
			}

			nodeToPossibleBranches.removeCollection(node);
			// A fixed commit keeps only its fixed name as a candidate, and the set label makes the
			// assignment final.
			String branchName = entry.getValue();
			node.setBranchName(branchName);

			nodeToPossibleBranches.add(node, branchName);
		}
	}

	/**
	 * Determine whether the given branch name should be considered.
	 */
	private boolean isBranchNameIncluded(String branchName) {
		return isBranchNameIncludedPredicate.test(branchName);
	}

	/**
	 * Determine whether the given node has a branch name set that should be considered.
	 */
	private boolean isBranchNameIncluded(CommitGraphNode node) {
		return isBranchNameIncluded(node.getBranchName());
	}

	/**
	 * Extracts the possible branches of the node and its parents from the merge message and also counts these branch
	 * names in the branch frequencies.
	 */
	private void extractPossibleBranchNameAndBranchFrequencyFromCommitMessage(CommitGraphNode node, SetMap<CommitGraphNode, String> nodeToPossibleBranches, CounterSet<String> branchNameFrequency) {
		Pair<Optional<String>, Optional<String>> firstAndSecondParentBranchNames = MergeMessageParser
				.tryToExtractParentsFromMergeMessage(node, this);

		if (firstAndSecondParentBranchNames.getFirst().isPresent()) {
			String firstParent = firstAndSecondParentBranchNames.getFirst().get();
			if (isBranchNameIncluded(firstParent)) {
				branchNameFrequency.inc(firstParent);
				nodeToPossibleBranches.add(node, firstParent);
				if (node.getFirstParent() != null) {
					nodeToPossibleBranches.add(node.getFirstParent(), firstParent);
				}
			}
		}
		if (firstAndSecondParentBranchNames.getSecond().isPresent()) {
			String secondParent = firstAndSecondParentBranchNames.getSecond().get();
			if (isBranchNameIncluded(secondParent)) {
				branchNameFrequency.inc(secondParent);
				UnmodifiableList<CommitGraphNode> parents = node.getParents();
				// Every parent from index 1 on gets the second name, so an octopus merge spreads
				// it to all non-first parents.
				for (int i = 1; i < parents.size(); i++) {
					nodeToPossibleBranches.add(parents.get(i), secondParent);
				}
			}
		}
	}

	/**
	 * Runs the heuristic labeling on the part of unlabeled commits with the given lists of
	 * possible start node candidates.
	 *
	 * @param possibleStartNodes
	 *            Possible start node candidates for the given branch label.
	 */
	private void labelBestPath(Collection<CommitGraphNode> possibleStartNodes, String branchName,
			SetMap<CommitGraphNode, String> nodeToPossibleBranches) {
		List<CommitGraphNode> unlabeledStartNodes = determineUnlabeledStartNodes(possibleStartNodes, branchName);
		if (unlabeledStartNodes.isEmpty()) {
			return;
		}

		// Weights are computed in post-order: a node is processed only after all
		// of its parents that may still carry this branch name.
		nodeToWeight.clear();
		// Iterative post-order using an explicit stack, which avoids recursion depth limits on
		// long histories. A node is pushed again below its unweighted parents, so its weight is
		// computed only after theirs. Parents labeled for another branch are not traversed.
		Stack<CommitGraphNode> nodesToProcess = new Stack<>();
		nodesToProcess.addAll(unlabeledStartNodes);
		while (!nodesToProcess.isEmpty()) {
			CommitGraphNode nextNode = nodesToProcess.pop();
			if (nodeToWeight.containsKey(nextNode)) {
				continue;
			}

			boolean repushed = false;
			for (CommitGraphNode parent : nextNode.getParents()) {
				if (parent.hasBranchNameSetToOtherThan(branchName)) {
					continue;
				} else if (nodeToWeight.containsKey(parent)) {
					continue;
				} else {
					if (!repushed) {
						nodesToProcess.push(nextNode);
						repushed = true;
					}
					nodesToProcess.push(parent);
				}
			}

			if (!repushed) {
				determineAndStoreBestWeightPath(nextNode, branchName,
						nodeToPossibleBranches.getCollectionOrEmpty(nextNode), nodeToWeight);
			}
		}
		// determineBestStartNode requires every start node to have a weight. The loop above
		// guarantees that, because each start node was pushed and processed.
		labelBestPath(determineBestStartNode(branchName, unlabeledStartNodes, nodeToWeight), branchName,
				nodeToWeight);
	}

	private static List<CommitGraphNode> determineUnlabeledStartNodes(
			Collection<CommitGraphNode> possibleStartNodes, String branchName) {
		if (CollectionUtils.isNullOrEmpty(possibleStartNodes)) {
			LOGGER.error("Encountered empty set of possible start nodes for branch '" + branchName
					+ "' during branch labeling phase. This will prevent analysis of the branch.");
			return Collections.emptyList();
		} else {
			return CollectionUtils.filter(possibleStartNodes,
					node -> node.isBranchNameUnsetOrEqualTo(branchName));
		}
	}

	/**
	 * Takes the list of unlabeled start nodes and finds among them 'the best node' - the node with
	 * the maximum weight that was previously computed by
	 * {@link #determineAndStoreBestWeightPath(CommitGraphNode, String, Set, Map)} in the
	 * {@link #labelBestPath(Collection, String, SetMap)}.
	 *
	 * @return The commit with the maximum weight among the given commits.
	 */
	private static CommitGraphNode determineBestStartNode(String branchName,
			List<CommitGraphNode> unlabeledStartNodes, Map<CommitGraphNode, Integer> nodeToWeight) throws AssertionError {
		// found max weight node is for sure in list if method was called properly
		if (unlabeledStartNodes.isEmpty()) {
			CCSMAssert.fail("Possible start node for branch '" + branchName
					+ "' must exist for non-empty set of possible start node candidates: " + unlabeledStartNodes);
		}

		// find the start node with the maximum weight
		CommitGraphNode bestStartNode = unlabeledStartNodes.get(0);
		// Ties keep the earliest node, because only a strictly greater weight replaces it.
		int maxWeight = nodeToWeight.get(bestStartNode);
		for (int i = 1; i < unlabeledStartNodes.size(); i++) {
			CommitGraphNode node = unlabeledStartNodes.get(i);
			int weight = nodeToWeight.get(node);
			if (weight > maxWeight) {
				maxWeight = weight;
				bestStartNode = node;
			}
		}
		return bestStartNode;
	}

	/**
	 * Finds within the node weight map the best weight of parent paths
	 * which do not have an obstructing branch label.
	 *
	 * @param node
	 * 			node for which weight computed
	 * @param branchName
	 * 			current branch for which labels computed
	 * @param possibleBranches
	 * 			set of possible branch names for the current node
	 * @param nodeToWeight
	 * 			map of nodes to their path weights which should be updated
	 */
	private void determineAndStoreBestWeightPath(CommitGraphNode node, String branchName, Set<String> possibleBranches, Map<CommitGraphNode, Integer> nodeToWeight) {
		UnmodifiableList<CommitGraphNode> parents = node.getParents();
		// Starts at 0, so a path of negative-weight parents never lowers this node's weight below
		// its own.
		int bestParentWeight = 0;
		for (CommitGraphNode parent : parents) {
			if (parent.isBranchNameUnsetOrEqualTo(branchName)) {
				// The parent has no branch or the current branch name. (Lack of branch
				// name means it is on a path that we have not visited, yet.) Thus, this
				// parent path is feasible regarding the current branch name (at the
				// moment; it may not be so in the end!).
				bestParentWeight = Math.max(bestParentWeight, nodeToWeight.get(parent));
			}
		}

		// Make the first parent a "very good" choice if it does not introduce a
		// branch name. This is necessary because the first parent path is likely
		// not qualified by a branch name (since it is the linear extension of the
		// branch). To prevent that our heuristics stray into side paths and then
		// have to use the main path (with the actual branch name) to fill all
		// gaps, we make the first parent path more attractive.
		CommitGraphNode firstParent = node.getFirstParent();
		if (firstParent != null && firstParent.isBranchNameUnsetOrEqualTo(branchName)) {
			// The bonus only applies at merges, where it must outweigh a side parent. For example,
			// first-parent weight 10 plus a bonus of 2 gives 12, which beats a second parent at
			// 11.
			if (parents.size() > 1) {
				bestParentWeight = Math.max(bestParentWeight,
						FIRST_PARENT_BONUS + nodeToWeight.get(firstParent));
			}
		}

		int ownWeight = determineNodeWeight(node, branchName, possibleBranches);
		int bestPathWeight = ownWeight + Math.max(0, bestParentWeight);
		nodeToWeight.put(node, bestPathWeight);
	}

	/**
	 * Evaluates quality of a label for a given node and branch.
	 * The weight is higher if there are some supplementary information which predicts that this label is good.
	 *
	 * @param node
	 * 			node which is labeled now
	 * @param branchName
	 * 			current branch for which labels computed
	 * @param possibleBranches
	 * 			collection of possible branches for the node
	 *
	 * @return integer weight for the node which is pushed to weight cache
	 */
	private int determineNodeWeight(CommitGraphNode node, String branchName, Set<String> possibleBranches) {
		if (fixedCommitsToBranchName.containsKey(node.getName())) {
			// Fixed > index > merge-message candidate > no evidence (1) > evidence for another
			// branch (-20). The negative value pushes the path away from nodes that name a
			// different branch.
			return 30;
		} else if (branchName.equals(branchNamesByCommitNameFromGitInfoIndex.get(node.getName()))) {
			return 20;
		} else if (possibleBranches.contains(branchName)) {
			return 10;
		} else if (possibleBranches.isEmpty()) {
			return 1;
		} else {
			return -20;
		}
	}

	/**
	 * Go back in the history (using the weight values to select between branches), to label
	 * all unlabeled nodes with the target branch name.
	 */
	private static void labelBestPath(CommitGraphNode node, String branchName, Map<CommitGraphNode, Integer> nodeToWeight) {
		CommitGraphNode nodeToLabelNext = node;
		// Stops at the first node that is already labeled, so an earlier branch's path is never
		// overwritten.
		while (!nodeToLabelNext.hasBranchNameSet()) {
			nodeToLabelNext.setBranchName(branchName);

			CommitGraphNode maxWeightParent = null;
			// Starts at 0, so parents with a weight of 0 or below are never followed and the path
			// ends there.
			int maxWeight = 0;
			for (CommitGraphNode parent : nodeToLabelNext.getParents()) {
				// It is possible that the node is able to be labeled using several paths but
				// the parent was labeled previously with wrong label to continue the path with
				// the current branch name.
				if (parent.isBranchNameUnsetOrEqualTo(branchName)) {
					int parentWeight = nodeToWeight.get(parent);
					if (parentWeight > maxWeight) {
						maxWeightParent = parent;
						maxWeight = parentWeight;
					}
				}
			}
			if (maxWeightParent == null) {
				// no parent can be labeled, so the path ends here
				return;
			} else if (nodeToLabelNext.getFirstParent().isBranchNameUnsetOrEqualTo(branchName) &&
					FIRST_PARENT_BONUS + nodeToWeight.get(nodeToLabelNext.getFirstParent()) >=
							nodeToWeight.get(maxWeightParent)) {
				// go to the first parent
				nodeToLabelNext = nodeToLabelNext.getFirstParent();
			} else {
				nodeToLabelNext = maxWeightParent;
			}
		}
	}

	/**
	 * Extracts a list of branches with head commit.
	 */
	public PairList<String, String> extractBranchesWithHeadCommit() throws RepositoryException {
		CounterSet<String> branchNameFrequency = new CounterSet<>();
		fillPossibleBranchNamesAndBranchFrequency(createEmptyNodeToPossibleBranchesMap(), branchNameFrequency);
		return extractBranchesWithHeadCommit(branchNameFrequency);
	}

	private static SetMap<CommitGraphNode, String> createEmptyNodeToPossibleBranchesMap() {
		SetMap<CommitGraphNode, String> nodeToPossibleBranches = new SetMap<CommitGraphNode, String>() {
			@Override
			protected Map<CommitGraphNode, Set<String>> createUnderlyingMap() {
				// We need a map with referential equality on the commit nodes. Since
				// SetMap generally creates Maps with hash-based equality, we need to
				// override this method.
				return new IdentityHashMap<>();
			}
		};
		return nodeToPossibleBranches;
	}

	/**
	 * Returns all mappings of branch names and their latest commit, extracted from the branch refs of the repository.
	 * Refs pointing to an already known commit are skipped.
	 */
	private PairList<String, String> extractBranchesWithHeadCommit(CounterSet<String> branchNameFrequency)
			throws RepositoryException {

		Set<String> usedHeadCommits = new HashSet<>();
		PairList<String, String> branchesWithHeadCommit = new PairList<>();
		// Symbolic refs are skipped because they only alias another ref that is already in the
		// list.
		List<Ref> branchRefs = CollectionUtils.filter(repository.getAllBranches(), branch -> !branch.isSymbolic());

		// Sorting before deduplication means that, when several refs point to the same commit, the
		// one for the most frequent branch keeps it.
		branchRefs.sort(createBranchFrequencyComparator(branchNameFrequency));

		for (Ref branchRef : branchRefs) {
			RefPeelResult peelResult = peelBranchRef(branchRef);
			if (peelResult == null) {
				// Unable to access underlying commit/object/id.
				continue;
			}

			if (usedHeadCommits.contains(peelResult.commitName)) {
				LOGGER.debug("Branch ref '" + branchRef + "' references the same commit ("
						+ peelResult.commitName
						+ ") as one that is already known. Skipping...");
				continue;
			}

			branchesWithHeadCommit.add(determineBranchName(peelResult.peeledBranchRef), peelResult.commitName);
			usedHeadCommits.add(peelResult.commitName);
		}

		return branchesWithHeadCommit;
	}

	private RefPeelResult peelBranchRef(Ref branchRef) {
		Ref peeledBranchRef = branchRef;
		try {
			String referencedCommitName = peeledBranchRef.getTarget().getObjectId().getName();
			RefDatabase refDatabase = repository.getRepository().getRefDatabase();
			// Peels repeatedly, for example through tag chains, until the peeled id stops changing
			// or no peeled id is left.
			while ((peeledBranchRef = refDatabase.peel(peeledBranchRef)).getPeeledObjectId() != null) {
				String peeledCommitName = peeledBranchRef.getPeeledObjectId().getName();
				if (peeledCommitName.equals(referencedCommitName)) {
					break;
				}
				referencedCommitName = peeledCommitName;
			}
			return new RefPeelResult(referencedCommitName, peeledBranchRef);
		} catch (IOException e) {
			LOGGER.error("Unable to access Git ref or object space for " + peeledBranchRef + ". Skipping ref: "
					+ peeledBranchRef, e);
			return null;
		}
	}

	private static Comparator<? super Ref> createBranchFrequencyComparator(CounterSet<String> branchNameFrequency) {
		// Sort branch refs by descending branch name frequency, then by branch name
		return (ref1, ref2) -> {
			String branch1 = determineBranchName(ref1);
			int frequency1 = branchNameFrequency.getValue(branch1);
			String branch2 = determineBranchName(ref2);
			int frequency2 = branchNameFrequency.getValue(branch2);

			if (frequency1 != frequency2) {
				return Integer.compare(frequency2, frequency1);
			}
			return branch1.compareTo(branch2);
		};
	}

	private static String determineBranchName(Ref branch) {
		String name = branch.getName();
		if (name.startsWith(GIT_REF_HEADS)) {
			return StringUtils.stripPrefix(name, GIT_REF_HEADS);
		} else if (name.startsWith(GIT_REF_REMOTES)) {
			// Only "refs/" is stripped, so remote branches keep their "remotes/<remote>/" prefix,
			// for example "remotes/origin/main".
			return StringUtils.stripPrefix(name, GIT_REF);
		}
		return StringUtils.getLastPart(branch.getName(), '/');
	}

	/**
	 * Stores the computed branch labels in the git index.
	 */
	private void storeLabelsInGitIndex() {
		// Replaces the whole map, so commits without a label lose any earlier entry.
		branchNamesByCommitNameFromGitInfoIndex.clear();
		nodesByName.values().stream()
				.filter(CommitGraphNode::hasBranchNameSet)
				.forEach(node -> branchNamesByCommitNameFromGitInfoIndex.put(node.getName(), node.getBranchName()));
	}

	/**
	 * Returns {@code branchName} or a sub-part of it. This is to strip prefixes of tracked branches (e.g.
	 * "origin/master" is looked up as "master" in the index).
	 */
	@Override
	public String lookupBranchName(String branchName) {
		int slashIndex = branchName.indexOf('/');
		if (slashIndex < 0) {
			// branch does not have prefixes
			return branchName;
		}

		String prefix = branchName.substring(0, slashIndex);
		if (STRIPPED_PREFIXES.contains(prefix)) {
			// Strips prefixes one at a time, so "remotes/origin/main" becomes "main". A prefix
			// that is not in the list stops the stripping.
			return lookupBranchName(branchName.substring(slashIndex + 1));
		} else {
			return branchName;
		}
	}

	private static class RefPeelResult {
		private final String commitName;
		private final Ref peeledBranchRef;

		private RefPeelResult(String commitName, Ref peeledBranchRef) {
			this.commitName = commitName;
			this.peeledBranchRef = peeledBranchRef;
		}
	}
}
