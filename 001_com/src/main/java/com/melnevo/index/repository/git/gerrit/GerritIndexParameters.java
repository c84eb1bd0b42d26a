package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * All required indices and index handles for a project to handle events that Gerrit triggered.
 */
public class GerritIndexParameters implements ISolmeRioParameterObject {

	/**
	 * Access to the commit descriptor index.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index")
	public CommitDescriptorIndex commitDescriptorIndex;

	/**
	 * Access to the repository log index.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index")
	public RepositoryLogIndex repositoryLogIndex;

	/**
	 * Access to the repository log file index.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "r-index")
	public RepositoryLogFileIndex repositoryLogFileIndex;

	/**
	 * Access to the finding churn index.
	 */
	@ASolmeRioFieldParameter(parameter = "finding-churn-list", attribute = "r-index")
	public FindingChurnListIndex findingChurnListIndex;

	/**
	 * Access to the finding blacklist index.
	 */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "r-index")
	public FindingBlacklistIndex findingBlacklistIndex;

	/**
	 * Access to the merge request index.
	 */
	@ASolmeRioFieldParameter(parameter = "merge-requests", attribute = "rw-index")
	public MergeRequestIndex mergeRequestIndex;

	/**
	 * Access to the merge request delta index.
	 */
	@ASolmeRioFieldParameter(parameter = "merge-request-delta", attribute = "rw-index")
	public MergeRequestDeltaIndex mergeRequestDeltaIndex;

	/**
	 * Access to the branching layer of the element-history index.
	 */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "branching-layer")
	public IBranchingLayer elementHistoryBranchingLayer;

	public GerritIndexParameters(SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Project-wide indexes are opened with a null access option. Only the finding blacklist
		// index below is bound to the given history access option.
		commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		repositoryLogIndex = projectStorageSystem
				.openProjectIndex(RepositoryLogIndex.class, null);
		repositoryLogFileIndex = projectStorageSystem
				.openProjectIndex(RepositoryLogFileIndex.class, null);
		findingChurnListIndex = projectStorageSystem
				.openProjectIndex(FindingChurnListIndex.class, null);
		// Blacklist entries are read as of the given access option, so what this object sees
		// depends on the point in history it was built for.
		findingBlacklistIndex = projectStorageSystem
				.openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);
		mergeRequestIndex = projectStorageSystem
				.openProjectIndex(MergeRequestIndex.class, null);
		mergeRequestDeltaIndex = projectStorageSystem
				.openProjectIndex(MergeRequestDeltaIndex.class, null);
		// Only the branching layer is kept for element history. A history-bound store is opened
		// per commit by openElementHistoryIndex.
		elementHistoryBranchingLayer = projectStorageSystem
				.openBranchingLayer(ElementHistoryIndex.class);
	}

	/**
	 * The no-argument constructor leaves every field null. The fields are expected to be filled
	 * through the annotated parameters before use.
	 */
	public GerritIndexParameters() {
	}

	/**
	 * Creates and opens the {@link ElementHistoryIndex} for the given commit.
	 */
	public ElementHistoryIndex openElementHistoryIndex(CommitDescriptor commit)
			throws StorageException {
		// Each call opens a fresh store fixed to the commit's branch and timestamp. Calls for
		// different commits therefore see independent snapshots.
		HistoryAccessOption accessOption = HistoryAccessOption
				.readTimestamp(commit.getBranchName(), commit.getTimestamp());
		IStore storeWithAccessOption = elementHistoryBranchingLayer.openStore(accessOption);
		return new ElementHistoryIndex(storeWithAccessOption);
	}

}
