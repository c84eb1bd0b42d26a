package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the processors that find the next commit of a repository to analyze. A run without input commit adds
 * the new commits of the repository to the commit tree and returns the commits to schedule; a run with input commit
 * marks that commit as processed and returns it (with its parents and the commits to schedule next) for the
 * content updater.
 */
public abstract class RepositoryChangeRetrieverBase extends SolmeRioProcessorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The commit to process (none in runs that only schedule). */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true)
	public CommitDescriptor inputCommit;

	/** The commit tree of the repository. */
	@ASolmeRioFieldParameter(parameter = "commit-tree", attribute = "rw-index")
	public CommitTreeIndex commitTreeIndex;

	/** The timestamps under which commits are processed. */
	@ASolmeRioFieldParameter(parameter = "timestamp-adjustments", attribute = "rw-index")
	public TimestampAdjustmentIndex timestampAdjustmentIndex;

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createRepositoryConnection() throws RepositoryException;

	@Override
	public CommitDescriptor process() throws SolmeRioException {
		// try-with-resources closes the connection on every return and exception, the rollback
		// path included.
		try (IRepositoryConnection connection = createRepositoryConnection()) {
			CommitTree commitTree = commitTreeIndex.loadTree();
			CommitTreeNode node = RepositoryChangeRetrieverUtils.extractNextCommitTreeNode(commitTree, inputCommit,
					tree -> expand(connection, tree), timestampAdjustmentIndex, candidate -> true);
			// Null means nothing to schedule, or the input commit is done already; the tree is
			// still persisted so the expansion is kept.
			if (node == null) {
				commitTree.persist();
				return null;
			}
			// A run without input commit processes no node; it only hands on scheduling hints and
			// pre-announcements.
			if (inputCommit == null) {
				List<CommitDescriptor> schedulingHints = new ArrayList<>();
				List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
				commitTree.extractAndUpdateSchedulableCommits(candidate -> true, commit -> commit, schedulingHints,
						schedulingPreAnnouncements);
				commitTree.persist();
				return RichCommitDescriptor.createHintsOnlyDescriptor(schedulingHints, schedulingPreAnnouncements);
			}
			// Marked processed before the result is built, so the tree that
			// extractResultCommitAndPersist stores records it as done.
			node.setState(ECommitTreeNodeState.PROCESSED);
			return RepositoryChangeRetrieverUtils.extractResultCommitAndPersist(node, commitTree,
					timestampAdjustmentIndex, tree -> expand(connection, tree), candidate -> true, commit -> commit);
		} catch (RepositoryNeedsRollbackException e) {
			// A rollback is returned as a result commit rather than thrown, so the caller gets the
			// reason and the target.
			return createRollbackRequest(e);
		} catch (RepositoryException | StorageException e) {
			throw new SolmeRioException("Could not retrieve changes of repository: " + e.getMessage(), e);
		}
	}

	/** Resets the commit tree and requests the rollback. */
	private CommitDescriptor createRollbackRequest(RepositoryNeedsRollbackException rollbackException)
			throws SolmeRioException {
		// Holds the original exception and, if the reset finds the input commit already done, that
		// one too, so one request covers both.
		List<RepositoryNeedsRollbackException> rollbackExceptions = new ArrayList<>();
		rollbackExceptions.add(rollbackException);
		try {
			RepositoryChangeRetrieverUtils.resetCommitTree(inputCommit, commitTreeIndex);
		} catch (RepositoryNeedsRollbackException e) {
			rollbackExceptions.add(e);
		} catch (StorageException e) {
			throw new SolmeRioException("Could not reset commit tree: " + e.getMessage(), e);
		}
		RollbackRequestedCommitDescriptor rollbackRequest = RollbackRequestedCommitDescriptor
				.createForExceptions(rollbackExceptions);
		LOGGER.warn(rollbackRequest.getRollbackReason());
		return rollbackRequest;
	}

	/** Adds new commits of the repository to the tree and returns whether it contains all of them now. */
	private static boolean expand(IRepositoryConnection connection, ICommitTree commitTree)
			throws RepositoryException {
		return connection.expandCommitTreeNodes(commitTree).isFullyExpanded();
	}
}
