package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.persistence.store.StorageException;

@ASolmeRioProcessor
public class BitbucketCloudMergeRequestSynchronizer extends MergeRequestSynchronizerBase<BitBucketCloudMergeRequestProvider> {

	/**
	 * The modular client helper for accessing BitBucket resources. Serves as data container, enclosing information like
	 * the repository name, the Bitbucket access token index, and the installation index.
	 */
	@ASolmeRioParameterObject
	public BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper();

	@Override
	protected BitBucketCloudMergeRequestProvider createMergeRequestProvider() throws StorageException {
		// The installation is resolved once here and reused for listing; a missing installation
		// throws NoSuchElementException.
		return new BitBucketCloudMergeRequestProvider(clientHelper, clientHelper.getBitbucketInstallation());
	}
}
