/*
 * Applies uploaded finding blacklist commits to the blacklist indexes and records them in the
 * repository log. The base class drives the run, using the staging branching layer, commit tree
 * index, repository identifier, commit type and staging index factory supplied by the overrides,
 * and calls processCommitsForNodes with commit tree nodes. collectAllEvents writes each event into
 * the branched index and the cross-branch index. processCommitsForNodes then writes one log entry
 * plus file entries for currentCommit. setCommitTreeAndDelta must be called first, since
 * getCommitTreeIndex returns the field it sets.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads data from the staging index and persists it to the
 * {@link FindingBlacklistIndex}.
 */
@ASolmeRioProcessor(description = "Reads blacklist commits and persists them into the respective index.")
public class FindingBlacklistChangePersister extends ExternalUploadPersisterBase<FindingBlacklistCommit> {

	/** Finding blacklist staging index branching layer */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-staging", attribute = "branching-layer")
	public IBranchingLayer findingBlacklistStagingBranchingLayer;

	/** Finding blacklist index */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "rw-index")
	public FindingBlacklistIndex blacklistIndex;

	/** See {@link BranchAgnosticFindingBlacklistIndex} */
	@ASolmeRioFieldParameter(parameter = "x-finding-blacklist", attribute = "rw-index")
	public BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	/** Commit tree index of finding blacklist */
	private CommitTreeIndex commitTreeIndex;

	/** Tracked findings by ID index */
	@ASolmeRioFieldParameter(parameter = "tracked-findings-by-id", attribute = "r-prev-index")
	public TrackedFindingsByIdIndex trackedFindingsById;

	/** Sets the commit tree index and delta */
	@ASolmeRioParameter(name = "finding-blacklist-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// The delta is only checked, never stored; an empty delta fails this assertion.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");
		this.commitTreeIndex = commitTreeIndex;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		Set<FindingBlacklistEvent> allEvents = collectAllEvents(commitTreeNodes);

		// With no events nothing is logged, so no empty log entry appears.
		if (allEvents.isEmpty()) {
			return;
		}

		// A single event keeps its own message; for several events the message becomes a count,
		// e.g. 3 events give "Finding exclusion state changed for 3 findings". The user always
		// comes from this one event, which is arbitrary when the set holds several.
		FindingBlacklistEvent event = CollectionUtils.getAny(allEvents);
		String commitMessage = event.getCommitMessage();
		if (allEvents.size() > 1) {
			commitMessage = "Finding exclusion state changed for " + allEvents.size() + " findings";
		}

		// Null or empty paths are dropped; repeated paths stay in the list.
		List<String> uniformPaths = allEvents.stream().map(FindingBlacklistEvent::getUniformPath)
				.filter(path -> !StringUtils.isEmpty(path)).collect(Collectors.toList());

		// The file count uses distinct paths: events in a.java, a.java and b.java count as 2; the
		// other counts are zero.
		writeRepositoryLogEntry(currentCommit, FindingBlacklistChangeRetriever.FINDING_BLACKLISTING_PREFIX,
				commitMessage, event.getUser(), 0, (int) uniformPaths.stream().distinct().count(), 0);

		// The paths go in the first list and an empty list is passed as the second.
		writeRepositoryLogFileEntries(currentCommit, uniformPaths, Collections.emptyList());
	}

	/** Collects all blacklist events from all the nodes. */
	private Set<FindingBlacklistEvent> collectAllEvents(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		Set<FindingBlacklistEvent> allEvents = new HashSet<>();
		for (ICommitTreeNode node : commitTreeNodes) {
			// Each node's commit is read from its staging index view obtained through the base
			// class.
			FindingBlacklistCommit blacklistCommit = getExternalUploadIndex(node).getCommitInfo();

			for (FindingBlacklistEvent blacklistEvent : blacklistCommit.getBlacklistEvents()) {
				String blacklistFindingId = blacklistEvent.getFindingId();
				allEvents.add(blacklistEvent);

				switch (blacklistEvent.getType()) {
				case ADD:
					// An ADD event must carry blacklist info, or get() throws. The branched index
					// is overwritten unconditionally, while the cross-branch index only takes the
					// info if its timestamp is newer than the stored one.
					FindingBlacklistInfo blacklistInfo = blacklistEvent.getBlacklistInfo().get();
					blacklistIndex.setValue(blacklistFindingId, blacklistInfo);
					crossBranchBlacklistIndex.setIfNewer(blacklistInfo);
					break;
				case REMOVE:
					blacklistIndex.removeValue(blacklistFindingId);
					// Removal uses the commit timestamp: a stored cross-branch entry with
					// timestamp 200 survives a removal committed at 150.
					crossBranchBlacklistIndex.removeIfNewer(blacklistFindingId, blacklistCommit.getTimestamp());
					break;
				default:
					// Reached only by an enum value with no case above.
					CCSMAssert.fail("Unknown blacklist event type: " + blacklistEvent.getType());
				}

			}
		}
		return allEvents;
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return findingBlacklistStagingBranchingLayer;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		// The same identifier as the retriever, so both processors address the same upload
		// repository.
		return FindingBlacklistChangeRetriever.FINDING_BLACKLIST_REPOSITORY_IDENTIFIER;
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.BLACKLIST_COMMIT;
	}

	@Override
	protected FindingBlacklistStagingIndex createExternalUploadIndex(IStore store) {
		// Lets the base class open the staging index on a given store with this commit type.
		return new FindingBlacklistStagingIndex(store);
	}

}
