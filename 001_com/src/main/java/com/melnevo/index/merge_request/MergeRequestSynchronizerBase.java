package com.melnevo.index.merge_request;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Synchronizes the merge requests of a platform into the {@link MergeRequestIndex}. Open merge requests are
 * (re-)associated with their head commit, all others are removed from the index.
 */
public abstract class MergeRequestSynchronizerBase<Provider extends MergeRequestProvider<?>> extends SolmeRioProcessorBase {

	/** The {@link ServerOptionIndex}. */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global")
	public ServerOptionIndex serverOptionIndex;

	/** The {@link MergeRequestIndex}. */
	@ASolmeRioFieldParameter(parameter = "merge-requests", attribute = "rw-index")
	public MergeRequestIndex mergeRequestIndex;

	/** The {@link RepositoryRevisionIndex}. */
	@ASolmeRioFieldParameter(parameter = "revisions", attribute = "rw-index")
	public RepositoryRevisionIndex revisionIndex;

	/** The {@link ExternalCredentialsIndex}. */
	@ASolmeRioFieldParameter(parameter = "external-credentials", attribute = "r-global", description = "The external credentials index", optional = false)
	public ExternalCredentialsIndex externalCredentialsIndex;

	@Override
	public final Void process() throws SolmeRioException {

		// Any remote failure aborts the run; merge requests already processed before the failure
		// stay updated in the index.
		try {
			Provider provider = createMergeRequestProvider();
			List<MergeRequest> mergeRequests = provider.getMergeRequests();
			for (MergeRequest mergeRequest : mergeRequests) {
				// Every non-open state (closed, merged, or otherwise) removes the entry, so only
				// open merge requests stay indexed.
				if (mergeRequest.status != EMergeRequestStatus.OPEN) {
					mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
				} else {
					mergeRequestIndex.reassociateMergeRequest(mergeRequest);
				}
			}

		} catch (ServiceCallException e) {
			throw new SolmeRioException(e);
		}
		return null;
	}

	/** Instantiate the appropriate merge request provider instance for the concrete platform. */
	protected abstract Provider createMergeRequestProvider() throws StorageException, ServiceCallException;

	/** Returns the credentials of the given account or throws if the account doesn't exist. */
	protected ExternalCredentials getExternalCredentials(String accountIdentifier) throws StorageException {
		return AccountBasedRepositoryConnectorBase
				.getExternalCredentials(accountIdentifier, externalCredentialsIndex)
				.orElseThrow(() -> new StorageException("Account doesn't exist: " + accountIdentifier));
	}
}
