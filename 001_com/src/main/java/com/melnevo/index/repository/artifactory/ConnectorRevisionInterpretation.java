package com.melnevo.index.repository.artifactory;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.lib.commons.assertion.CCSMAssert;

import com.melnevo.index.repository.artifactory.ETimestampInterpretationFactory.ITimestampInterpretation;

/**
 * Implementation of {@link ITimestampInterpretation} which builds on an
 * {@link ICommitTree} located in a different repository connector.
 */
public class ConnectorRevisionInterpretation implements
		ITimestampInterpretation {
	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The commit tree of the other repository. */
	private final ICommitTree foreignCommitTree;

	/** Creates the timestamp interpretation which works on the given tree. */
	public ConnectorRevisionInterpretation(ICommitTree foreignCommitTree) {
		// Fails fast at construction, so interpretTimestamp can use the tree without null checks.
		CCSMAssert.isNotNull(foreignCommitTree);
		this.foreignCommitTree = foreignCommitTree;
	}

	@Override
	public Optional<Long> interpretTimestamp(String revision, String branchName) {
		// The lookup is branch-specific, so a revision that exists only on another branch of the
		// foreign tree gives no node.
		ICommitTreeNode node = foreignCommitTree.getNodeByRevision(
				new CommitTreeRevision(revision, branchName));
		if (node == null) {
			// the revision is unknown to the foreign commit tree
			LOGGER.info(
					"Revision {} not contained in foreign commit tree. Can happen if the revision is outside the analysis scope of the connector or was labeled to a branch other than {}.",
					revision, branchName);
			return Optional.empty();
		}
		// An adjusted timestamp, when the node has one, takes precedence over the original commit
		// time.
		return Optional
				.of(node.getAdjustedTimestamp().orElse(node.getOriginalTimestamp()));
	}
}
