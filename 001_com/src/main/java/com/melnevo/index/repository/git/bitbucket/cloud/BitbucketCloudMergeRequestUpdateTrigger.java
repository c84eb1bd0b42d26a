/*
 * Supplies the Bitbucket Cloud pieces for the generic merge-request update trigger: a provider
 * that reaches pull requests through a client helper bound to one repository, and the Cloud
 * annotation trigger. The base class declares both factory hooks; this subclass only fills them
 * in.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Bitbucket specific implementation of {@link MergeRequestUpdateTriggerBase}
 */
public class BitbucketCloudMergeRequestUpdateTrigger extends MergeRequestUpdateTriggerBase<BitBucketCloudMergeRequestProvider, BitbucketPullRequest.PullRequest> {

    /** {@inheritDoc} */
    @Override
    protected BitBucketCloudMergeRequestProvider createMergeRequestProvider(SchemaAwareStorageSystem globalStorageSystem, SchemaAwareStorageSystem projectStorageSystem, String repositoryName) throws StorageException {
        // The helper is built from the repository name and two global indices, the Cloud
        // installation index and the access-token index, both opened with a null argument.
        BitbucketCloudClientHelper clientHelper = new BitbucketCloudClientHelper(repositoryName, globalStorageSystem.openGlobalIndex(BitbucketCloudInstallationIndex.class, null), globalStorageSystem.openGlobalIndex(AccessTokenIndex.class, null));
        // The installation handed to the provider comes from the same helper, so the provider and
        // the helper work on one looked-up installation.
        return new BitBucketCloudMergeRequestProvider(clientHelper, clientHelper.getBitbucketInstallation());
    }

    /** {@inheritDoc} */
    @Override
    protected MergeRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger() {
        // Each call returns a new annotation trigger instance.
        return new BitbucketCloudMergeRequestAnnotationTrigger();
    }
}
