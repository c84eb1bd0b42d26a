/*
 * Configures a GitHub repository connector through a GitHub App installation. init loads the app
 * description from the server options and splits the configured repository name into an owner part
 * and a repository part. It then finds the owner's installation and sets the clone URL, the
 * username and the installation token. Only after that does it run the collaborator check and the
 * server version check, and both of these authenticate with that token. Storage and service
 * failures are rethrown as ProjectConfigurationException. The remaining overrides give the base
 * descriptor the block names, parameters and processor classes it uses when it builds triggers.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.github.services.GitHubMetaInfoService;

import java.io.IOException;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.version.Version;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.CollaboratorService;

/** Repository connector descriptor for GitHub repositories. */
public class GitHubRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

	static final String CONTEXT_IDENTIFIER_OPTION_NAME = "Context identifier";

	static final String CONTEXT_IDENTIFIER_DEFAULT = "melnevo";

	/**
	 * This class reads the value only in getOverlapCriteria.
	 */
	@ConfigExposed(name = CONTEXT_IDENTIFIER_OPTION_NAME, description = "The context identifier used for uploading "
			+ "the status to GitHub. This defaults to '" + CONTEXT_IDENTIFIER_DEFAULT + "', but can be changed "
			+ "if multiple projects should vote for the same GitHub repository.", visibility = EConfigVisibility.EXPERT)
	private String contextIdentifier;

	/** Constructor */
	public GitHubRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITHUB);
	}

	public String getName() {
		return ERepositoryConnector.GITHUB.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// The base initialisation runs before the inherited globalStorageSystem, accessTokenIndex
		// and repositoryName fields are read below.
		super.init(context);

		try {
			GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(
					globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null),
					ProjectConfigurationException::new);
			// this.repositoryName holds the combined name. The local variable declared two lines
			// down hides it, so for the rest of init the bare name means only the repository part.
			Pair<String, String> parts = GitHubClientHelper.splitRepositoryName(this.repositoryName,
					ProjectConfigurationException::new);
			String organizationOrUser = parts.getFirst();
			String repositoryName = parts.getSecond();
			GithubMachineManClient client = new GithubMachineManClient(applicationDescription, accessTokenIndex);
			GitHubInstallationIndex githubInstallationIndex = globalStorageSystem
					.openGlobalIndex(GitHubInstallationIndex.class, null);
			Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(organizationOrUser,
					client, githubInstallationIndex);
			// A null result means the app has no installation for that owner, and configuration
			// stops with a hint to install the app.
			if (installationId == null) {
				throw new ProjectConfigurationException(
						"No installation found for organization or user " +
								organizationOrUser +
								". Maybe you need to install the GitHub App first.");
			}
			// Only the repository part is passed on, because it is matched against the
			// installation's own repository list.
			prepareRepositoryInfoAndValidateUser(context, applicationDescription, client, repositoryName,
					installationId);
		} catch (StorageException | ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private void prepareRepositoryInfoAndValidateUser(ConfigurationInitializationContext context,
													  GitHubApplicationDescription applicationDescription,
													  GithubMachineManClient client, String repositoryName,
													  Long installationId)
			throws ProjectConfigurationException, ServiceCallException, StorageException {
		// This fails both when the repository does not exist and when the installation has not
		// been granted access to it.
		InstallationRepository repository = client.getInstallationRepositories(installationId)
				.getRepositoryByName(repositoryName).orElseThrow(() -> new ProjectConfigurationException(
						"Repository " + repositoryName + " not found. This either does not exist or the " +
								"installation is not allowed to access the repository."));

		// The clone URL goes into url, which setCommonParameters later hands to triggers as
		// repository-path.value.
		this.url = repository.getCloneUrl();
		this.username = "x-access-token";
		// The password has to be set before the two checks below, because each of them builds a
		// client authenticated with it.
		this.password = client.getInstallationToken(installationId);
		accountIdentifier = new AccountCredentials("unused-dummy");

		// The collaborator check runs first, so a user without access is rejected before the
		// server version is queried.
		checkUserIsCollaborator(applicationDescription, context);
		checkServerVersion(applicationDescription);
	}

	private void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription,
										 ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		// The check is only done on project creation
		if (context.getReason() != ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION) {
			return;
		}
		// The app description can turn this check off completely.
		if (applicationDescription.skipCollaboratorCheck) {
			return;
		}

		// A creation context without a username makes configuration fail here; it does not skip
		// the check.
		if (!context.getUsername().isPresent()) {
			throw new ProjectConfigurationException("May not create GitHub connector from a context without username!");
		}

		// Here repositoryName is the field, which holds the full combined name and not the
		// shortened local from init. RepositoryId.createFromId parses it into owner and
		// repository.
		checkUserIsCollaborator(applicationDescription, password, repositoryName, context.getUsername().get());
	}

	/**
	 * Checks via the GitHub API if the provided user is a collaborator for the
	 * given repository
	 */
	protected static void checkUserIsCollaborator(GitHubApplicationDescription applicationDescription, String password,
												  String repositoryName, String username)
			throws ProjectConfigurationException {
		// A new client is built for each call and authenticated with the given installation token.
		// Because the method is static, the check can run without a descriptor instance.
		GitHubClient client = GitHubClientHelper.createGitHubClient(applicationDescription,
				ProjectConfigurationException::new);
		client.setOAuth2Token(password);

		CollaboratorService collaboratorService = new CollaboratorService(client);
		try {
			// A false answer throws an error that names the user and the repository. An
			// IOException from the API call also becomes a configuration error and carries its
			// message.
			if (!collaboratorService.isCollaborator(RepositoryId.createFromId(repositoryName),
					username)) {
				throw new ProjectConfigurationException("Your user " + username +
						" is not a collaborator for repository " + repositoryName +
						" and thus is not allowed to create a Melnevo project for it!");
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException("Determining collaborators failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks if the connected GitHub instance meets our minimum requirements
	 */
	private void checkServerVersion(GitHubApplicationDescription applicationDescription)
			throws ProjectConfigurationException {
		// Public GitHub is skipped, so only other instances are queried for their installed
		// version.
		if (applicationDescription.isPublicGitHub()) {
			return;
		}

		GitHubClient client = GitHubClientHelper.createGitHubClient(
				applicationDescription, ProjectConfigurationException::new);
		client.setOAuth2Token(password);

		try {
			// A version that isOutdatedServerVersion judges older than 2.14 stops configuration. A
			// failed query stops it as well, so an unreachable server blocks setup.
			Version minimumVersion = new Version(2, 14);
			String version = new GitHubMetaInfoService(client).getMetaInfoForEnterpriseInstance().getInstalledVersion();
			if (isOutdatedServerVersion(minimumVersion, version)) {
				throw new ProjectConfigurationException("Minimum required GitHub Enterprise version is 2.14.0. "
						+ "Please update your server from version " + version + " to be able to use this connector.");
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException(
					"Determining GitHub's instance version failed: " + e.getMessage(), e);
		}
	}

	@Override
	protected String getOverlapCriteria() {
		// Adding the context identifier gives two configurations for the same repository different
		// overlap criteria whenever their identifiers differ.
		return super.getOverlapCriteria() + "\ncontextIdentifier: " + contextIdentifier;
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		// This feeds the clone URL into the parameter that GitHubRepositoryConnector binds to its
		// repositoryPath field.
		trigger.addBlockParameter("repository-path.value", url);
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GitHubContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitHubChangeRetriever.class.getName();
	}

	@Override
	protected String getRepositoryNameBlockParameter() {
		return "github-repository.name";
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		// Casting through Class<?> lets the compiler accept the conversion to the bounded wildcard
		// type. The conversion is unchecked, so its warning is suppressed.
		return (Class<? extends ISolmeRioProcessor>) (Class<?>) GitHubMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return GitHubMergeRequestAnnotationTrigger.class;
	}
}
