package com.melnevo.index.merge_request;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Finds a suitable merge-base commit in merge requests.
 */
public class MergeBaseResolver {

	/**
	 * Time span (in milliseconds) by which the search in the source tree goes further back than the oldest commit on
	 * the target frontier.
	 */
	@VisibleForTesting
	static final long BACKOFF_TIMESPAN = TimeUnit.DAYS.toMillis(7);
	/**
	 * Cache of fully loaded commits, keyed by the descriptor they were looked up with. Filled by
	 * loadRelevantCommits and read afterwards by exploreAncestors and getCachedParentedCommits, so
	 * an ancestor missing here ends the walk at that commit.
	 */
	private final Map<CommitDescriptor, ParentedCommitDescriptor> parentedCommits = new HashMap<>();

	/**
	 * One instance per computation, so the cache never outlives a single call.
	 */
	private MergeBaseResolver() {
		// only instantiated internally by computeMergeBaseInfo
	}

	/**
	 * Computes the merge base info for the given source and target commits, each resolved to the actual commit at or
	 * before it. Returns an empty optional if the two commits share no ancestor.
	 */
	public static Optional<MergeBaseInfo> computeMergeBaseInfo(CommitDescriptor inputSourceCommit,
			CommitDescriptor inputTargetCommit, CommitDescriptorIndex commitIndex) throws StorageException, BadRequestException {
		ParentedCommitDescriptor sourceCommit = resolveCommitOrThrow(inputSourceCommit, commitIndex);
		ParentedCommitDescriptor targetCommit = resolveCommitOrThrow(inputTargetCommit, commitIndex);

		MergeBaseResolver resolver = new MergeBaseResolver();
		resolver.loadRelevantCommits(sourceCommit, targetCommit, commitIndex);

		// Runs on the loaded subgraph before the ancestor walk, because a cycle would otherwise
		// feed back into the merge-base selection by timestamp.
		resolver.assertNoCyclesInLoadedCommits();

		return resolver.computeMergeParentInfo(sourceCommit, targetCommit);
	}

	/** Gives up and does not calculate merge-parents if cycles are detected. */
	private void assertNoCyclesInLoadedCommits() {
		List<ParentedCommitDescriptor> cycleCommits = new ArrayList<>();
		for (ParentedCommitDescriptor commit : parentedCommits.values()) {
			// a parent with the same or a later timestamp indicates a cycle
			if (commit.getParentCommits().stream().anyMatch(parent -> parent.getTimestamp() >= commit.getTimestamp())) {
				cycleCommits.add(commit);
			}
		}

		if (!cycleCommits.isEmpty()) {
			CCSMAssert.fail("Computation of merge-base aborted because there is a or more cycle in the commit graph "
					+ "involving these commits: \n" + StringUtils.concat(
					CollectionUtils.map(cycleCommits, ParentedCommitDescriptor::toStringWithParents), "\n"));
		}
	}

	/**
	 * Loads the ancestors of source and target commit that are relevant for the merge-base computation into the cache.
	 */
	private void loadRelevantCommits(ParentedCommitDescriptor sourceCommit, ParentedCommitDescriptor targetCommit,
			CommitDescriptorIndex commitIndex) throws StorageException {
		// Seeds the cache with both endpoints, so the later walk can start from them even when no
		// parents get loaded.
		parentedCommits.put(sourceCommit, sourceCommit);
		parentedCommits.put(targetCommit, targetCommit);

		Set<CommitDescriptor> sourceTree = new HashSet<>();
		Set<CommitDescriptor> targetTree = new HashSet<>();
		Set<CommitDescriptor> sourceTreeFrontier = new HashSet<>(Collections.singleton(sourceCommit));
		Set<CommitDescriptor> targetTreeFrontier = new HashSet<>(Collections.singleton(targetCommit));
		// only if any new frontier nodes were added, we continue listing ancestors
		while (!sourceTreeFrontier.isEmpty()) {
			// the source tree is advanced until the backoff time span before the oldest target frontier commit
			sourceTreeFrontier = advanceTree(sourceTreeFrontier, sourceTree, getTimestampOrZeroIfNull(
					oldest(targetTreeFrontier)) - BACKOFF_TIMESPAN, commitIndex);

			// An empty source frontier means every source path either stopped at the break time or
			// reached commits already seen from the target, so the target needs no further
			// advancing.
			if (sourceTreeFrontier.isEmpty()) {
				return;
			}

			// the target tree is advanced until just before the oldest source frontier commit
			targetTreeFrontier = advanceTree(targetTreeFrontier, targetTree,
					getTimestampOrZeroIfNull(oldest(sourceTreeFrontier)) - 1, commitIndex);

			/*
			 * Commits already seen for the target branch must not be explored further from the source frontier. There
			 * are two cases:
			 *
			 * - those nodes that are also on the frontier of the target branch - those nodes that were seen in the tree
			 * discovery for the target branch
			 */
			sourceTreeFrontier.removeAll(targetTreeFrontier);
			// What remains is only source history not yet seen from the target, so the loop ends
			// once both trees have met.
			sourceTreeFrontier.removeAll(targetTree);
		}
	}

	/**
	 * An empty frontier gives 0, so the break time falls to or below 0 and is clamped by
	 * advanceTree, which lets the tree walk to the start of its branch.
	 */
	private static long getTimestampOrZeroIfNull(CommitDescriptor commit) {
		if (commit != null) {
			return commit.getTimestamp();
		} else {
			return 0;
		}
	}

	/**
	 * Advances the given frontier back to the break timestamp, adding all visited commits to the tree nodes, and
	 * returns the new frontier.
	 */
	private Set<CommitDescriptor> advanceTree(Set<CommitDescriptor> frontierNodes, Set<CommitDescriptor> treeNodes,
			long breakTimestamp, CommitDescriptorIndex commitIndex) throws StorageException {
		// With a 7-day backoff and a target frontier at day 3, the break would be day -4; clamping
		// it to 0 keeps the range query in valid time.
		if (breakTimestamp < 0) {
			// negative timestamps are clamped to 0
			breakTimestamp = 0;
		}

		HashSet<CommitDescriptor> newFrontier = new HashSet<>();
		Deque<CommitDescriptor> worklist = new ArrayDeque<>(frontierNodes);
		while (!worklist.isEmpty()) {
			CommitDescriptor frontierNode = worklist.poll();

			// The tree is shared across rounds, so a commit visited in an earlier round is skipped
			// and its parents are not requeued.
			if (!treeNodes.contains(frontierNode)) {
				treeNodes.add(frontierNode);
				Set<CommitDescriptor> newWorklistItems = advanceFrontierNode(frontierNode, breakTimestamp, newFrontier,
						treeNodes, commitIndex);
				worklist.addAll(newWorklistItems);
			}
		}
		return newFrontier;
	}

	/**
	 * Walks one branch from just below the node back to the break time. Only cross-branch parents
	 * go on the worklist, because same-branch history is covered by the range query itself.
	 */
	private Set<CommitDescriptor> advanceFrontierNode(CommitDescriptor frontierNode, long breakTimestamp,
			HashSet<CommitDescriptor> newFrontier, Set<CommitDescriptor> treeNodes, CommitDescriptorIndex commitIndex)
			throws StorageException {

		Set<CommitDescriptor> newWorklistItems = new HashSet<>(getParentsOnOtherBranch(
				cacheParentedCommit(frontierNode, commitIndex)));
		List<ParentedCommitDescriptor> commitsInTimeframe = getAllCommitsOnBranchFromTo(frontierNode.getBranchName(),
				breakTimestamp, frontierNode.getTimestamp() - 1, commitIndex);

		// Commits are compared by identity here, so only the exact instance returned by oldest
		// becomes the frontier. If two commits share the oldest timestamp, only one of them moves
		// on.
		if (!commitsInTimeframe.isEmpty()) {
			// the oldest commit in the timeframe becomes the frontier item for the tree, all others are tree nodes
			CommitDescriptor oldestInTimeframe = oldest(commitsInTimeframe);
			for (ParentedCommitDescriptor commitOnBranch : commitsInTimeframe) {
				cacheParentedCommit(commitOnBranch, commitIndex);
				newWorklistItems.addAll(getParentsOnOtherBranch(commitOnBranch));

				if (commitOnBranch != oldestInTimeframe) {
					treeNodes.add(commitOnBranch);
				} else {
					newFrontier.add(oldestInTimeframe);
				}
			}
		} else {
			// With nothing in the range, the frontier still moves one commit further back, even
			// past the break time, so the search can reach older common history.
			Optional<CommitDescriptor> nextParent = commitIndex.getFirstActualCommitBeforeOrAt(new CommitDescriptor(
					frontierNode.getBranchName(), frontierNode.getTimestamp() - 1), 0);

			if (nextParent.isPresent()) {
				// no commits in the timeframe, so the closest actual commit before the frontier node becomes the
				// frontier
				newFrontier.add(nextParent.get());
				newWorklistItems.addAll(getParentsOnOtherBranch(cacheParentedCommit(nextParent.get(), commitIndex)));
			}
		}
		return newWorklistItems;
	}

	private ParentedCommitDescriptor cacheParentedCommit(CommitDescriptor commit, CommitDescriptorIndex commitIndex)
			throws StorageException {
		ParentedCommitDescriptor storedCommit = parentedCommits.get(commit);
		if (storedCommit != null) {
			return storedCommit;
		}
		ParentedCommitDescriptor parentedCommit;
		if (commit instanceof ParentedCommitDescriptor) {
			parentedCommit = (ParentedCommitDescriptor) commit;
		} else {
			parentedCommit = commitIndex.getCommit(commit);
		}
		// Stored under the lookup key, which may be a plain descriptor, while the value is the
		// full commit from the index.
		parentedCommits.put(commit, parentedCommit);

		return parentedCommit;
	}

	private static CommitDescriptor oldest(Collection<? extends CommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return null;
		}
		return Collections.min(commits, CommitDescriptor.BY_TIMESTAMP_COMPARATOR);
	}

	private static List<ParentedCommitDescriptor> getAllCommitsOnBranchFromTo(String branchName, long fromTimestamp,
			long toTimestamp, CommitDescriptorIndex commitIndex) throws StorageException {
		// An empty or inverted range, for example when the frontier is already at the break time,
		// returns no commits without querying the index.
		if (fromTimestamp >= toTimestamp) {
			return Collections.emptyList();
		}

		List<ParentedCommitDescriptor> allCommitsOnBranch = commitIndex.getCommits(commitIndex.getAllCommitsOnBranchBetween(
				new CommitDescriptor(branchName, fromTimestamp),
				new CommitDescriptor(branchName, toTimestamp)));

		// The commit at the upper bound is added separately, because the range query result is not
		// taken to include it.
		ParentedCommitDescriptor toCommit = commitIndex.getCommit(new CommitDescriptor(branchName, toTimestamp));
		if (toCommit != null) {
			allCommitsOnBranch.add(toCommit);
		}
		return allCommitsOnBranch;
	}

	private static List<CommitDescriptor> getParentsOnOtherBranch(ParentedCommitDescriptor commit) {
		return CollectionUtils.filter(commit.getParentCommits(), parent -> !parent.getBranchName().equals(
				commit.getBranchName()));
	}

	private static ParentedCommitDescriptor resolveCommitOrThrow(CommitDescriptor commit,
			CommitDescriptorIndex commitIndex) throws StorageException, BadRequestException {

		// A requested time that is not an exact commit snaps to the nearest commit at or before it
		// on the same branch. If there is none, the request fails with BadRequestException.
		Optional<CommitDescriptor> actualCommit = commitIndex.getFirstActualCommitBeforeOrAt(commit, 0);
		if (!actualCommit.isPresent()) {
			throw new BadRequestException("Could not find actual commit for branch " + commit.getBranchName()
					+ " at timestamp " + commit.getTimestamp());
		}
		return commitIndex.getCommit(actualCommit.get());
	}

	private Optional<MergeBaseInfo> computeMergeParentInfo(
			CommitDescriptor sourceCommit, CommitDescriptor targetCommit) {

		// The walk from the target stops at the source commit, so the source's own history is not
		// pulled into the target set through it.
		Set<CommitDescriptor> ancestorsOfTarget = exploreAncestors(targetCommit, Collections.singleton(sourceCommit));
		// Stops at any target ancestor, so the result is source-only history plus the boundary
		// commits where it meets the target.
		Set<CommitDescriptor> ancestorsOfSource = exploreAncestors(sourceCommit, ancestorsOfTarget);

		// without a common ancestor there is no merge base
		if (!CollectionUtils.anyMatch(ancestorsOfSource, ancestorsOfTarget::contains)) {
			return Optional.empty();
		}

		// The source is already in the target history, or it is its own only ancestor. Either way,
		// the source commit itself is the merge base and no branch data applies.
		if (ancestorsOfTarget.contains(sourceCommit) || ancestorsOfSource.size() == 1) {
			return Optional.of(new MergeBaseInfo(sourceCommit, null, null, Collections.emptySet()));
		}

		Set<ParentedCommitDescriptor> ancestorsOfSourceButNotOfTarget = getCachedParentedCommits(
				CollectionUtils.differenceSet(ancestorsOfSource, ancestorsOfTarget));

		MergeBaseCommits mergeBase = computeMergeBase(ancestorsOfSourceButNotOfTarget);
		return Optional.of(new MergeBaseInfo(mergeBase.getMergeBaseCommit(), mergeBase.getBranchPointCommit()
				.orElse(null), mergeBase.getOldestNonMergeChildInSourceHistory().orElse(null),
				ancestorsOfSourceButNotOfTarget));
	}

	/**
	 * Explore ancestors exhaustively (but ignoring those of stopCommits), starting at startCommit
	 */
	private Set<CommitDescriptor> exploreAncestors(CommitDescriptor startCommit, Set<CommitDescriptor> stopCommits) {
		Set<CommitDescriptor> ancestors = new HashSet<>();
		Queue<CommitDescriptor> queue = new ArrayDeque<>();
		queue.add(startCommit);
		while (!queue.isEmpty()) {
			CommitDescriptor next = queue.poll();
			boolean wasAncestorNew = ancestors.add(next);
			if (!wasAncestorNew || stopCommits.contains(next)) {
				continue;
			}

			ParentedCommitDescriptor parentedNext = parentedCommits.get(next);
			if (parentedNext != null) {
				queue.addAll(parentedNext.getParentCommits());
			}
		}
		return ancestors;
	}

	/**
	 * Derives the merge base between two branches based on the set of ancestors of source that are not ancestors of
	 * target.
	 *
	 * The merge base is the latest parent of these commits that is not itself contained in the set.
	 *
	 * The branch point is the first parent of the oldest commit in the set.
	 */
	private static MergeBaseCommits computeMergeBase(Set<ParentedCommitDescriptor> ancestorsOfSourceButNotOfTarget) {

		// get() cannot fail here: a shared ancestor exists, so at least one parent lies outside
		// the set. Of all such parents the newest is picked, for example a parent at t=9 over one
		// at t=5.
		CommitDescriptor mergeBase = CollectionUtils.unionSetAll(CollectionUtils.map(ancestorsOfSourceButNotOfTarget,
				ParentedCommitDescriptor::getParentCommits)).stream().filter(commit -> !(ancestorsOfSourceButNotOfTarget.contains(
				commit))).max(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();

		Set<ParentedCommitDescriptor> nonMergeChildrenInSourceHistory = computeNonMergeChildrenOfCommit(mergeBase,
				ancestorsOfSourceButNotOfTarget);

		// min picks the oldest child by timestamp.
		Optional<ParentedCommitDescriptor> oldestNonMergeChildInSourceHistory = nonMergeChildrenInSourceHistory.stream()
				.min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR);

		Optional<CommitDescriptor> branchPoint = computeBranchPoint(ancestorsOfSourceButNotOfTarget);
		return new MergeBaseCommits(mergeBase, branchPoint.orElse(null),
				oldestNonMergeChildInSourceHistory.orElse(null));
	}

	private static Optional<CommitDescriptor> computeBranchPoint(Set<ParentedCommitDescriptor> commits) {
		if (commits.isEmpty()) {
			return Optional.empty();
		}
		// Uses the natural ordering of the descriptor, not BY_TIMESTAMP_COMPARATOR.
		ParentedCommitDescriptor oldestCommit = Collections.min(commits);
		return Optional.ofNullable(oldestCommit.getFirstParentCommit());
	}

	private static Set<ParentedCommitDescriptor> computeNonMergeChildrenOfCommit(CommitDescriptor spawnCommit,
			Set<ParentedCommitDescriptor> ancestorsOfSource) {

		Set<ParentedCommitDescriptor> nonMergeChildrenInSourceHistory = new HashSet<>();
		// Merge commits are passed through to their own children, so a merge directly on top of
		// the base is skipped until a plain commit is found.
		Deque<ParentedCommitDescriptor> childrenOfMergeBase = new ArrayDeque<>(CollectionUtils.filterToSet(
				ancestorsOfSource,
				commit -> commit.getParentCommits().contains(spawnCommit)));

		while (!childrenOfMergeBase.isEmpty()) {
			ParentedCommitDescriptor current = childrenOfMergeBase.pop();
			if (current.isMergeCommit()) {
				Set<ParentedCommitDescriptor> childrenOfCurrent = CollectionUtils.filterToSet(ancestorsOfSource,
						commit -> commit.getParentCommits().contains(current));
				childrenOfMergeBase.addAll(childrenOfCurrent);
			} else {
				nonMergeChildrenInSourceHistory.add(current);
			}
		}
		return nonMergeChildrenInSourceHistory;
	}

	private Set<ParentedCommitDescriptor> getCachedParentedCommits(HashSet<CommitDescriptor> shallowCommits) {
		Set<ParentedCommitDescriptor> fullCommits = new HashSet<>(shallowCommits.size());
		for (CommitDescriptor commit : shallowCommits) {
			ParentedCommitDescriptor fullCommit = parentedCommits.get(commit);
			// Every commit in the difference set was reached through the cache, so a miss here
			// means the loaded graph is inconsistent.
			CCSMAssert.isNotNull(fullCommit, "Cache failure for " + commit);
			fullCommits.add(fullCommit);
		}
		return fullCommits;
	}

	private static class MergeBaseCommits {

		private final CommitDescriptor mergeBaseCommit;
		private final CommitDescriptor branchPointCommit;
		private final ParentedCommitDescriptor oldestNonMergeChildInSourceHistory;

		private MergeBaseCommits(CommitDescriptor mergeBaseCommit, CommitDescriptor branchPointCommit,
				ParentedCommitDescriptor oldestNonMergeChildInSourceHistory) {
			this.mergeBaseCommit = mergeBaseCommit;
			this.branchPointCommit = branchPointCommit;
			this.oldestNonMergeChildInSourceHistory = oldestNonMergeChildInSourceHistory;
		}

		private CommitDescriptor getMergeBaseCommit() {
			return mergeBaseCommit;
		}

		private Optional<CommitDescriptor> getBranchPointCommit() {
			return Optional.ofNullable(branchPointCommit);
		}

		private Optional<ParentedCommitDescriptor> getOldestNonMergeChildInSourceHistory() {
			return Optional.ofNullable(oldestNonMergeChildInSourceHistory);
		}
	}
}
