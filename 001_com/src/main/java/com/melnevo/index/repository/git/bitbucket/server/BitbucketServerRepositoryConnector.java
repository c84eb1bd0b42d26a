/*
 * Supplies the web-hook-based Git connector with a username, taken from the external account
 * credentials.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/**
 * Extracts changes in Bitbucket server repositories.
 */
public class BitbucketServerRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

    @Override
    protected String getUsername() {
        return getExternalAccountCredentials().username;
    }
}
