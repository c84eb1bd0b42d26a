package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributorBase;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.client.HttpRequest;
import org.solmerio.engine.service.shared.client.IDeserializationFormat;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClientUris;
import org.solmerio.engine.service.shared.data.BranchesInfo;

/** Base class for instance comparison contributors which gather data for a project, based on its project ID.  */
public abstract class ProjectComparisonContributorBase extends InstanceComparisonContributorBase {

	/** The ID of the project. Used for "internal operations", e.g. used to access storage. */
	private final String projectId;

	/**
	 * The alias of the project. Used for displaying project information to clients (e.g. in the AdminUI).
	 * <p>
	 * Should only be used when creating the resulting comparison inputs.
	 */
	protected final String projectAlias;

	/** Constructor for a {@link ProjectComparisonContributorBase}. */
	protected ProjectComparisonContributorBase(IndexLayer indexLayer, long endTimestamp, String projectId, String projectAlias) {
		super(indexLayer, endTimestamp);
		this.projectId = projectId;
		this.projectAlias = projectAlias;
	}

	/**
	 * Creates a comparison input based on (local) project storage.
	 * This method distinguishes only by type and project and does not support distinguishing different data contributions
	 * as a type can only be contributed by one contributor.
	 */
	@Override
	public abstract ProjectComparisonContributionBase createComparisonInput() throws StorageException;

	/**
	 * Creates a comparison input based on a remote (legacy) server, for which we need the remote
	 * {@link ServerDetails}.
	 * Note that we assume the remote server includes the project, i.e. the project names are the same for this and the remote instance.
	 * This method distinguishes only by type and project and does not support distinguishing different data contributions
	 * as a type can only be contributed by one contributor.
	 */
	@Override
	public abstract ProjectComparisonContributionBase createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException;

	/**
	 * Returns the {@link CommitDescriptor} for the default branch of this project at the configured timestamp.
	 */
	protected CommitDescriptor getCommitDescriptorDefaultBranch(ServerDetails serverDetails) throws ServiceCallException {
		// The branch name comes from the remote server, while the timestamp is this contributor's
		// configured end timestamp.
		return new CommitDescriptor(getDefaultBranchName(getProjectId(), serverDetails), endTimestamp);
	}

	/**
	 * Gets the name of the default branch of the project with the given name.
	 */
	public static String getDefaultBranchName(String projectName, ServerDetails serverDetails) throws ServiceCallException {
		// Asks the remote server's legacy branches service, with the response parsed as XML. The
		// lookup uses the given name as the project in the request.
		BranchesInfo branchesInfo = HttpRequest.with(serverDetails,
				HttpRequest.get(IDeserializationFormat.fromXml(BranchesInfo.class),
						ServiceClientUris.Legacy.getProject("branches", serverDetails, projectName))
		);
		return branchesInfo.getDefaultBranchName();
	}

	/** Returns a {@link CommitResolvingStorageSystem} for the configured project. */
	protected CommitResolvingStorageSystem getProjectStorageSystem() throws StorageException {
		// Storage is always opened by project ID, never by alias, because the alias is only for
		// display.
		return indexLayer.openProjectStorageSystem(projectId);
	}

	/** Constructs a {@link HistoryAccessOption} for reading the data for the default branch at the configured timestamp. */
	protected HistoryAccessOption getHistoryAccessOption() throws StorageException {
		// The branch is resolved from this instance's local commit descriptor index, unlike
		// getCommitDescriptorDefaultBranch, which asks a remote server.
		CommitDescriptorIndex commitDescriptorIndex = getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		// Reads are pinned to the default branch at endTimestamp, so data from other branches or
		// after that time is excluded.
		return HistoryAccessOption.readTimestamp(defaultBranchName, endTimestamp);
	}

	/** Returns the ID of the project. Used for "internal operations", e.g. used to access storage. */
	public String getProjectId() {
		return projectId;
	}
}
