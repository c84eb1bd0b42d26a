package com.melnevo.index.merge_request;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Platform-specific merge request provider that allows querying for
 * platform-specific merge requests. Merge requests that are not handled by
 * default are merge requests that originate from a repository that is
 * different from the mainline repository.
 */
public abstract class MergeRequestProvider<PlatformSpecificMergeRequest> {

	/**
	 * Read a merge request from the server that matches the given number
	 *
	 * @return A platform-specific representation of the merge request with id
	 *         {@code mergeRequestId}.
	 * @throws ServiceCallException When fetching, this exception may be thrown
	 *         if the service call failed.
	 */
	public abstract PlatformSpecificMergeRequest getPlatformMergeRequest(long mergeRequestId) throws ServiceCallException;

	/**
	 * Gets the merge requests from the server.
	 *
	 * @return A platform-specific representation of the merge requests.
	 * @throws ServiceCallException When fetching, this exception may be thrown
	 *         if the service call failed.
	 */
	protected abstract List<PlatformSpecificMergeRequest> getPlatformMergeRequests() throws ServiceCallException;

	/**
	 * Gets the merge requests that are supported at this repository and
	 * converts them into a platform-independent representation.
	 *
	 * @return Platform-independent representation of the merge requests.
	 * @throws ServiceCallException When accessing the remote service failed.
	 */
	public List<MergeRequest> getMergeRequests() throws ServiceCallException {
		// Filtering happens before conversion so unsupported merge requests never trigger the
		// adapter's remote calls.
		List<PlatformSpecificMergeRequest> mergeRequests = getPlatformMergeRequests();
		// The filter step preserves any ServiceCallException thrown while checking support.
		mergeRequests = CollectionUtils.filterWithException(mergeRequests, this::isMergeRequestSupported);
		return convertToMergeRequests(mergeRequests);
	}

	/**
	 * Converts a platform-specific merge request into a common merge request.
	 *
	 * @return Platform-independent representation of the given merge requests.
	 * @throws ServiceCallException When accessing the remote service failed.
	 */
	public MergeRequest convertToMergeRequest(PlatformSpecificMergeRequest mergeRequest)
			throws ServiceCallException {
		// One adapter per merge request; each getter may call the remote service and throw,
		// aborting the whole conversion.
		MergeRequestAdapter converter = createMergeRequestAdapter(mergeRequest);
		return new MergeRequest(converter.getIdentifier(), converter.getStatus(), converter.getTitle(),
				converter.getSourceBranchAndCommit(), converter.getTargetBranch());
	}

	/** Creates a new adapter to query merge request data. */
	protected abstract MergeRequestAdapter createMergeRequestAdapter(
			PlatformSpecificMergeRequest mergeRequest);

	/** Converts multiple merge requests. */
	public List<MergeRequest> convertToMergeRequests(List<PlatformSpecificMergeRequest> mergeRequests)
			throws ServiceCallException {
		// A failure on any single merge request propagates and no partial list is returned.
		return CollectionUtils.mapWithException(mergeRequests, this::convertToMergeRequest);
	}

	/**
	 * Returns whether a certain merge request is supported for running an
	 * analysis. Default implementation excludes cross-repository merge
	 * requests.
	 */
	public boolean isMergeRequestSupported(PlatformSpecificMergeRequest mergeRequest) {
		// Subclasses may override to exclude more; the default only drops cross-repository merge
		// requests.
		return !isCrossRepositoryMergeRequest(mergeRequest);
	}

	/**
	 * Returns true if the given pull request originates from a cross
	 * repository, i.e. a repository that is different from the mainline
	 * repository.
	 */
	protected abstract boolean isCrossRepositoryMergeRequest(PlatformSpecificMergeRequest mergeRequest);

	/**
	 * Adapts platform-specific merge requests from various API providers to a
	 * common merge request representation.
	 * <p>
	 *
	 * Any method that is expected to make API calls to the remote service is
	 * required to declare throwing a {@link ServiceCallException}.
	 */
	protected interface MergeRequestAdapter {

		/** Returns the unique identifier of the merge request. */
		MergeRequestIdentifier getIdentifier() throws ServiceCallException;

		/** Returns the status of the merge request. */
		EMergeRequestStatus getStatus() throws ServiceCallException;

		/** Returns title of the merge request. Denotes a descriptive text. */
		String getTitle() throws ServiceCallException;

		/** Returns the source branch and commit hash. */
		Pair<String, String> getSourceBranchAndCommit() throws ServiceCallException;

		/** Returns the target (e.g. main) branch. */
		String getTargetBranch() throws ServiceCallException;
	}
}
