package org.solmerio.engine.index.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.Pair;

/** Utilities for the history of branched stores. */
public class HistoryUtils {

	/** Returns the commits of the branched store with their parent commits. */
	@SuppressWarnings("unchecked")
	public static <T extends CommitDescriptor> List<T> extractCommitDescriptorsFromRawBranchedStore(
			IBranchingLayer branchingLayer) throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		// The result order follows the order of the layer's commit keys.
		for (byte[] commitKey : branchingLayer.getCommitKeys()) {
			byte[] commitName = BranchCommitInfoBasedBranchingLayerBase.extractCommitNameFromCommitKey(commitKey);
			commits.add(toParentedCommit(branchingLayer.readCommit(commitName)));
		}
		// The list holds only ParentedCommitDescriptor objects, so T must be that type or a
		// supertype; otherwise reading an element throws a ClassCastException.
		return (List<T>) commits;
	}

	/** Returns the commit with its parent as stored in the raw branched store, or {@code null} if it is not stored. */
	public static ParentedCommitDescriptor resolveParentedCommit(IStore rawBranchedStore, CommitDescriptor commit)
			throws StorageException {
		// The commit name is built from branch and timestamp, the same form that parseCommitName
		// reads back.
		BranchCommitInfo info = new CommitLayeringBranchingLayer(rawBranchedStore).readCommit(
				BranchCommitInfoBasedBranchingLayerBase.createCommitName(commit.getBranchName(), commit.getTimestamp()));
		if (info == null) {
			return null;
		}
		return toParentedCommit(info);
	}

	/** Converts the info of a stored commit. */
	private static ParentedCommitDescriptor toParentedCommit(BranchCommitInfo info) {
		CommitDescriptor commit = new CommitDescriptor(info.getBranchName(), info.getTimestamp());
		// A commit without a parent name is a root and gets no parent.
		if (info.getParentCommitName() == null) {
			return new ParentedCommitDescriptor(commit);
		}
		Pair<String, Long> parent = BranchCommitInfoBasedBranchingLayerBase.parseCommitName(info.getParentCommitName());
		return new ParentedCommitDescriptor(commit, new CommitDescriptor(parent.getFirst(), parent.getSecond()));
	}
}
