/*
 * Azure DevOps Git connectivity built on the webhook-based base class, with only the username
 * source defined here.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorBase;

/**
 * Implements repository connectivity for AzureDevOps Git.
 */
public class AzureDevOpsGitRepositoryConnector extends WebHookBasedGitRepositoryConnectorBase {

	@Override
	protected String getUsername() {
		return getExternalAccountCredentials().username;
	}
}
