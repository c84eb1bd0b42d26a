package com.melnevo.index.blacklisting;

import com.google.common.base.Preconditions;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.MergeCommitProcessorBase;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Merges this branches timestamps with its parent branches. Overwrites the target indexes blacklists entries values
 * with the latest timestamp of its corresponding counterparts in the parent branches.
 */
@ASolmeRioProcessor
public class FindingsBlacklistMerger extends MergeCommitProcessorBase {

	/**
	 * Indexes of all parents of the merge commit; only entries from the second parent onward are
	 * merged into the target.
	 */
	private FindingBlacklistIndex[] parentFindingBlacklistIndices;

	private FindingBlacklistIndex findingBlacklistIndex;

	@ASolmeRioParameter(name = "finding-blacklist", minOccurrences = 1, maxOccurrences = 1)
	public void setBlacklistIndexes(
			@ASolmeRioAttribute(name = "rw-index") FindingBlacklistIndex blacklistMergeTargetBranchIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes") FindingBlacklistIndex[] blacklistMergeParentIndexes) {
		this.parentFindingBlacklistIndices = blacklistMergeParentIndexes;
		this.findingBlacklistIndex = blacklistMergeTargetBranchIndex;
	}

	/** The actual merging strategy: keeps the value with the newer timestamp. */
	private static FindingBlacklistInfo merge(FindingBlacklistInfo oldValue, FindingBlacklistInfo newValue) {
		// Ties keep the old value, so an entry with an equal timestamp from a parent never
		// replaces the target's entry.
		if (newValue.getTimestamp() > oldValue.getTimestamp()) {
			return newValue;
		}
		return oldValue;
	}

	@Override
	protected void processMergeCommit() throws SolmeRioException {

		// Requires at least two parents, so the loop below always reads at least one index.
		Preconditions.checkState(parentFindingBlacklistIndices.length > 1,
				"Expecting more than to parent indexes for merge commit.");

		PairList<String, FindingBlacklistInfo> allEntries = new PairList<>();

		/*
		 * The iteration starts at index 1, so the entries of the first parent are not taken into account.
		 */
		for (int i = 1; i < this.parentFindingBlacklistIndices.length; i++) {
			// Entries from several parents may share a key; setOrMergeValues resolves them with
			// merge, keeping the newest timestamp.
			allEntries.addAll(this.parentFindingBlacklistIndices[i].getAllEntries());
		}

		this.findingBlacklistIndex.setOrMergeValues(allEntries, FindingsBlacklistMerger::merge);
	}
}
