/*
 * Builds the pull request provider for this synchronization block from two block parameters: the
 * account identifier is resolved to external credentials, whose URI, username and password
 * construct a Bitbucket Server client, and that client is paired with the configured repository
 * name.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * SolmeRio block for synchronizing Bitbucket Server pull requests
 */
@ASolmeRioProcessor
public class BitbucketServerMergeRequestSynchronizer
        extends MergeRequestSynchronizerBase<BitBucketServerMergeRequestProvider> {

    /** Name of the repository */
    @ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
    public String repositoryName;

    /** Account information including credentials for the Bitbucket API */
    @ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials")
    public String accountIdentifier;

    @Override
    protected BitBucketServerMergeRequestProvider createMergeRequestProvider() throws StorageException {
        // Credentials are looked up on each call, so every provider gets a fresh client rather
        // than sharing one.
        ExternalCredentials credentials = getExternalCredentials(accountIdentifier);
        BitbucketServerClient client = new BitbucketServerClient(credentials.uri,
                credentials.username,
                credentials.password);
        return new BitBucketServerMergeRequestProvider(repositoryName, client);
    }
}
