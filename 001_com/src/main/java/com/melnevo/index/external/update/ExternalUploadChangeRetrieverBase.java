/*
 * Picks the next external upload to analyse from a commit tree, which is filled from the upload
 * branching layer, and returns it as the output commit of one pipeline run. Each run loads the
 * tree, builds a schedulability filter and a scheduling commit modifier from the
 * branch-to-first-code-commit map, and maps the incoming commit back onto the tree. It then asks
 * the retriever utilities for the next node. For non-code uploads, nodes older than their branch's
 * first code commit go to a skip strategy. A run without an input commit only yields scheduling
 * hints, and rollback exceptions become a rollback-request commit.
 */
package com.melnevo.index.external.update;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverUtils;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Abstract change retriever for external upload indexes.
 */
public abstract class ExternalUploadChangeRetrieverBase extends SolmeRioProcessorBase {

	/**
	 * Ten minutes in seconds, so 600; createPeriodicTrigger passes it as the trigger period string
	 * "600".
	 */
	private static final long SCHEDULING_INTERVAL_IN_SECONDS = Duration.ofMinutes(10).getSeconds();

	/** Log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Last processed commit */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true)
	public CommitDescriptor inputCommit;

	/**
	 * Passed both to node extraction and to result extraction, and the readjusting skip strategy
	 * can use it too.
	 */
	@ASolmeRioFieldParameter(parameter = "timestamp-adjustments", attribute = "rw-index")
	public TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * Read once per run for the branch-to-first-code-commit map; code uploads also write their
	 * selected commit into it.
	 */
	@ASolmeRioFieldParameter(parameter = "first-code-commit", attribute = "rw-index")
	public FirstCodeCommitIndex firstCodeCommitIndex;

	/**
	 * Supplies the default branch name in init and the analysed commits and predecessors used to
	 * find an upload's parents.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "rw-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Set by init on every run and only used to enrich the inconsistency log in addNode.
	 */
	protected String defaultBranchName;

	@Override
	public CommitDescriptor process() throws SolmeRioException {
		// Kept because the inputCommit field is overwritten further down; a null original marks a
		// run that only creates scheduling hints.
		CommitDescriptor originalInputCommit = inputCommit;

		init();

		try {
			CommitTree commitTree = getCommitTreeIndex().loadTree();
			if (originalInputCommit == null) {
				// Without an input commit the tree's last expanded timestamp is reset before any
				// expansion.
				commitTree.resetLastExpandedTimestamp();
			}

			// Taken once so that the filter, the modifier and the skip check all see the same
			// mapping during this run.
			Map<String, Long> branchToFirstCodeCommit = firstCodeCommitIndex.getBranchToFirstCodeCommitMapping();
			Predicate<CommitTreeNode> isSchedulableFilter = getIsSchedulableFilter(branchToFirstCodeCommit);
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier = getSchedulingCommitModifier(branchToFirstCodeCommit);

			// The pipeline hands back commits as the modifier changed them, so they are mapped
			// back to the tree's own adjusted commits before the next node is searched.
			inputCommit = undoSchedulingCommitAdjuster(inputCommit, commitTree);
			CommitTreeNode commitTreeNode = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(commitTree,
					inputCommit, tree -> expandCommitTree(tree), timestampAdjustmentIndex,
					isSchedulableFilter);

			// No node to process: the tree is still persisted so that nodes added by expansion are
			// kept, and the run emits no commit.
			if (commitTreeNode == null) {
				commitTree.persist();
				return null;
			}

			if (isCodeUpload()) {
				// For code uploads the selected commit is recorded as a code commit of its branch,
				// and no skip check is made.
				firstCodeCommitIndex.insertCodeCommit(commitTreeNode.getAdjustedCommitDescriptor());
			} else {
				CommitDescriptor skippedCommitsResult = checkForSkippedCommit(commitTree, branchToFirstCodeCommit,
						isSchedulableFilter, schedulingCommitModifier, commitTreeNode, originalInputCommit == null);
				// A non-null result means the skip path has already produced this run's output.
				if (skippedCommitsResult != null) {
					return skippedCommitsResult;
				}
			}

			if (originalInputCommit == null) {
				// we only created a scheduled commit; there is nothing else to do
				return createHintsOnlyCommitResult(commitTree, isSchedulableFilter, schedulingCommitModifier);
			}

			return processCommitTreeNode(commitTreeNode, commitTree, isSchedulableFilter, schedulingCommitModifier);
		} catch (StorageException e) {
			// Storage failures are only logged and produce no output commit.
			LOGGER.error(e.getMessage(), e);
			return null;
		} catch (RepositoryNeedsRollbackException e) {
			return createOutputCommitForRollbackException(originalInputCommit, e);
		}
	}

	/**
	 * Lets the tree collect the commits to schedule and those to pre-announce, then persists it
	 * and returns a descriptor that carries only these two lists.
	 */
	private static CommitDescriptor createHintsOnlyCommitResult(CommitTree commitTree,
			Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier) throws StorageException {
		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		commitTree.extractAndUpdateSchedulableCommits(isSchedulableFilter, schedulingCommitModifier, schedulingHints,
				schedulingPreAnnouncements);
		commitTree.persist();
		return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
	}

	private CommitDescriptor createOutputCommitForRollbackException(CommitDescriptor originalInputCommit,
			RepositoryNeedsRollbackException rollbackException) throws StorageException {
		// The triggering exception is always reported; a second rollback exception from resetting
		// the tree to the original input commit is added, so the request covers both reasons.
		List<RepositoryNeedsRollbackException> rollbackExceptions = new ArrayList<>();
		rollbackExceptions.add(rollbackException);
		try {
			RepositoryChangeRetrieverUtils.resetCommitTree(originalInputCommit, getCommitTreeIndex());
		} catch (RepositoryNeedsRollbackException e) {
			rollbackExceptions.add(e);
		}
		RollbackRequestedCommitDescriptor rollbackRequestCommit = RollbackRequestedCommitDescriptor
				.createForExceptions(rollbackExceptions);
		LOGGER.warn(rollbackRequestCommit.getRollbackReason());
		return rollbackRequestCommit;
	}

	private void init() throws StorageException {
		LOGGER.debug("Input commit is " + inputCommit);
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
	}

	/**
	 * Returns null when the caller should go on normally: either the branch has no first code
	 * commit entry, which is logged, or the node is not older than it. Example: first code commit
	 * 1000 and node timestamp 900 gives 1000 > 900, so the strategy skips nodes; a node at 1000
	 * passes. A node returned by the strategy is processed only in a run with an input commit,
	 * otherwise hints are returned.
	 */
	private CommitDescriptor checkForSkippedCommit(CommitTree commitTree, Map<String, Long> branchToFirstCodeCommit,
			Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitModifier, CommitTreeNode commitTreeNode,
			boolean isScheduledWithNull) throws StorageException {
		String branchName = commitTreeNode.getAdjustedCommitDescriptor().getBranchName();
		Long firstCodeCommit = branchToFirstCodeCommit.get(branchName);

		if (firstCodeCommit == null) {
			LOGGER.error(
					"First code commit entry missing for selected commit: " + commitTreeNode.getAdjustedCommitDescriptor());
			return null;
		}

		if (firstCodeCommit > commitTreeNode.getAdjustedCommitDescriptor().getTimestamp()) {

			Optional<CommitTreeNode> nodeToProcess = getCommitTreeNodeSkipStrategy(commitTree, branchName,
					firstCodeCommit).skipCommits(this::reportSkippedNode);

			if (nodeToProcess.isPresent() && !isScheduledWithNull) {
				return processCommitTreeNode(nodeToProcess.get(), commitTree, isSchedulableFilter,
						schedulingCommitModifier);
			} else {
				return createHintsOnlyCommitResult(commitTree, isSchedulableFilter, schedulingCommitModifier);
			}
		} else {
			return null;
		}
	}

	/** Subclasses may override to perform custom operations on skipped nodes. */
	protected void reportSkippedNode(CommitTreeNode node) {
		// Default behavior is to do nothing
	}

	/**
	 * Overridable; the default skips every affected node and returns no node, so the skip path
	 * ends with a hints-only result.
	 */
	protected CommitTreeNodeSkipStrategyBase getCommitTreeNodeSkipStrategy(CommitTree commitTree, String branch,
			long timestampOfFirstCodeCommit) {
		return new SkipAllNodesStrategy(commitTree, branch, timestampOfFirstCodeCommit);
	}

	/**
	 * Code uploads may schedule any node; other uploads only nodes on branches that already have a
	 * first code commit.
	 */
	private Predicate<CommitTreeNode> getIsSchedulableFilter(Map<String, Long> branchToFirstCodeCommit) {
		Predicate<CommitTreeNode> isSchedulableFilter;
		if (isCodeUpload()) {
			isSchedulableFilter = node -> true;
		} else {
			isSchedulableFilter = node -> branchToFirstCodeCommit
					.containsKey(node.getBranchName());
		}
		return isSchedulableFilter;
	}

	/**
	 * For non-code uploads, commits at or before the branch's first code commit are moved just
	 * after it. Example: first code commit 1000, commit 900 becomes (branch, 1001), commit 1000
	 * also becomes 1001, commit 1200 stays, and a branch without entry stays unchanged.
	 */
	private Function<CommitDescriptor, CommitDescriptor> getSchedulingCommitModifier(
			Map<String, Long> branchToFirstCodeCommit) {
		if (isCodeUpload()) {
			return commit -> commit;
		} else {
			return commit -> {
				Long firstCodeCommit = branchToFirstCodeCommit.get(commit.getBranchName());
				if (firstCodeCommit == null || firstCodeCommit < commit.getTimestamp()) {
					return commit;
				} else {
					return new CommitDescriptor(commit.getBranchName(), firstCodeCommit + 1);
				}
			};
		}
	}

	/**
	 * Maps a possibly modified input commit back to the tree. If the tree reports it as a
	 * scheduled adjusted commit, it is used as is; otherwise the adjusted commit of the first
	 * SCHEDULED node on the same branch is used. Example: the modifier turned 900 into 1001, so
	 * 1001 comes back and is replaced by that scheduled node's commit; with no such node the run
	 * fails.
	 */
	private static CommitDescriptor undoSchedulingCommitAdjuster(CommitDescriptor inputCommit, CommitTree commitTree)
			throws SolmeRioException {

		if (inputCommit == null) {
			return null;
		}

		if (commitTree.hasScheduledAdjustedCommit(inputCommit)) {
			return inputCommit;
		}

		// The input commit was changed by the scheduling commit modifier, so use the adjusted commit of the scheduled
		// node on the same branch instead
		Optional<CommitTreeNode> scheduledNodeOnSameBranch = commitTree.getAllNodes().stream()
				.filter(node -> node.getBranchName().equals(inputCommit.getBranchName())
						&& node.getState() == ECommitTreeNodeState.SCHEDULED)
				.findFirst();

		return scheduledNodeOnSameBranch.orElseThrow(() -> new SolmeRioException(
				"Failed to find a scheduled node on branch " + inputCommit.getBranchName() + " to undo scheduling "
						+ "commit adjustment!"))
				.getAdjustedCommitDescriptor();
	}

	/** Determines whether this change retriever is for a code or dump repository. */
	protected boolean isCodeUpload() {
		// Default for dump-style uploads; subclasses returning true change the filter, the
		// modifier and the first-code-commit handling in process.
		return false;
	}

	private CommitDescriptor processCommitTreeNode(CommitTreeNode commitTreeNode, CommitTree commitTree,
			Predicate<CommitTreeNode> isSchedulableFilter,
			Function<CommitDescriptor, CommitDescriptor> schedulingCommitAdjuster) throws StorageException {
		commitTreeNode.setState(ECommitTreeNodeState.PROCESSED);

		// The cast relies on the utilities returning a rich descriptor; its hints and
		// pre-announcements are copied into the new descriptor built below with the parents.
		RichCommitDescriptor result = (RichCommitDescriptor) RepositoryChangeRetrieverUtils
				.extractResultCommitAndPersist(commitTreeNode, commitTree, timestampAdjustmentIndex,
						tree -> expandCommitTree(tree), isSchedulableFilter, schedulingCommitAdjuster);

		// The upload's commit is a commit of its branch: at an analysed commit it keeps that commit's parents, else
		// it follows the commit it is based on (a pre-commit upload's base commit), from which its branch is forked,
		// or else the branch's latest commit before it.
		ParentedCommitDescriptor analysedCommit = commitDescriptorIndex.getCommit(result);
		List<CommitDescriptor> parentCommits = new ArrayList<>();
		if (analysedCommit != null) {
			parentCommits.addAll(analysedCommit.getParentCommits());
		} else if (commitTreeNode.getLinkedCommit() != null) {
			parentCommits.add(commitTreeNode.getLinkedCommit());
		} else {
			// Example: a result at (main, 1500) looks up the last commit at or before (main, 1499)
			// with no lower limit; if none exists, the parent list stays empty.
			commitDescriptorIndex.getFirstActualCommitBeforeOrAt(
					new CommitDescriptor(result.getBranchName(), result.getTimestamp() - 1), Long.MIN_VALUE)
					.ifPresent(parentCommits::add);
		}
		return new RichCommitDescriptor(result, parentCommits, result.getSchedulingHints(),
				result.getSchedulingPreAnnouncements());
	}

	/**
	 * Fills the given tree with nodes for all new entries in the branching store
	 *
	 * @return Whether the branching store was already exhausted
	 */
	private boolean expandCommitTree(ICommitTree commitTree) throws StorageException {
		IBranchingLayer rawUploadBranchingLayer = getUploadBranchingLayer();

		List<ParentedCommitDescriptor> commits = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(rawUploadBranchingLayer);

		boolean exhausted = true;
		for (ParentedCommitDescriptor commit : commits) {
			// Revisions store the timestamp as a decimal string; the "0" default makes every
			// positive-timestamp commit new on a branch the tree has not seen yet.
			String latestRevision = commitTree.getLatestContainedRevisionByBranch().getOrDefault(commit.getBranchName(),
					"0");
			long timestamp = Long.parseLong(latestRevision);

			// Example: with latest revision "1200", a commit at 1200 is skipped and one at 1300 is
			// added.
			if (commit.getTimestamp() <= timestamp) {
				// Skip commits that were already added to the commit tree
				continue;
			}

			List<CommitTreeRevision> parentRevisions = new ArrayList<>();

			// Only the first parent is linked; a commit without a parent becomes a node with an
			// empty parent list.
			if (commit.getFirstParentCommit() != null) {
				CommitTreeRevision parentRevision = toCommitTreeRevision(commit.getFirstParentCommit());
				if (!commitTree.nodeExists(parentRevision)) {
					// Skip commits of which the parent was not added to the commit tree
					continue;
				}
				parentRevisions.add(parentRevision);
			}

			// The result stays true only if no node was added, including when the store yields no
			// commits.
			exhausted = false;

			addNode(commitTree, commit, parentRevisions);
		}
		return exhausted;
	}

	/** Adds a node for the given commit to the commit tree. */
	protected void addNode(ICommitTree commitTree, ParentedCommitDescriptor commit,
			List<CommitTreeRevision> parentRevisions) throws StorageException {
		// Tree inconsistencies surface as AssertionError; they are logged with the upload date and
		// default branch, the node is left out, and expansion continues with the next commit.
		try {
			commitTree.addNode(toCommitTreeRevision(commit), commit.getTimestamp(), parentRevisions);
		} catch (AssertionError e) {
			LOGGER.error("Encountered inconsistency for external upload commit " + commit.toStringWithParents()
					+ ". External upload occurred on " + DateUtils.getUiFormattedDateString(commit.getTimestamp())
					+ ". Default branch name is " + defaultBranchName + ".", e);
		}
	}

	/** Transforms a {@link CommitDescriptor} into a {@link CommitTreeRevision}. */
	protected static CommitTreeRevision toCommitTreeRevision(CommitDescriptor commit) {
		// Produces the same decimal timestamp format that expandCommitTree parses back from the
		// latest revisions.
		return new CommitTreeRevision(Long.toString(commit.getTimestamp()), commit.getBranchName());
	}

	/** Returns the {@link CommitTreeIndex} to store commit trees into. */
	protected abstract CommitTreeIndex getCommitTreeIndex();

	/**
	 * Returns a branching layer with the uploads that must be used to determine the change to the
	 * {@link com.melnevo.index.external.ExternalUploadIndexBase}.
	 */
	protected abstract IBranchingLayer getUploadBranchingLayer();

	/**
	 * Returns an identifier for the repository that checks for external upload changes
	 */
	protected abstract String getRepositoryIdentifier();

	/**
	 * Configures the given {@link TriggerBuilder} for the update pipeline of external uploads and creates the trigger.
	 */
	public static void createPeriodicTrigger(ProjectCreationProxy proxy, TriggerBuilder changeTrigger)
			throws ProjectConfigurationException {
		// All scheduling parameters are set on the builder before the trigger is created from it:
		// a 600-second period, two warm-up iterations, output-isolated concurrency and low
		// priority.
		changeTrigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Long.toString(SCHEDULING_INTERVAL_IN_SECONDS));
		changeTrigger.setSchedulingParameter(ESchedulingParameter.WARM_UP_ITERATIONS, "2");
		changeTrigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED.name());
		changeTrigger.setSchedulingParameter(ESchedulingParameter.LOW_PRIO, Boolean.toString(true));
		proxy.createTrigger(changeTrigger);
	}
}
