package com.melnevo.index.repository.git;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Optional;

import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.GitUtils.MelnevoGitCredentialsProvider;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Website form descriptor for the Git connector: the repository at the account's URL (with the
 * path suffix), the Git specific options (submodules, SSH key) and the triggers of
 * {@link GitChangeRetriever} and {@link GitContentUpdater}. Base class of the descriptors of the
 * connectors to Git hosting services.
 */
public class GitRepositoryConnectorDescriptor extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/** The default branch name of new connectors. */
	public static final String DEFAULT_BRANCH_NAME = "master";

	/** Prefix of the names of branch references in the remote repository. */
	private static final String BRANCH_REFERENCE_PREFIX = "refs/heads/";

	/** Whether submodules are analyzed. */
	@ConfigExposed(name = "Include Submodules", visibility = EConfigVisibility.ADVANCED, description = "Whether the submodules of the repository are analyzed as well.")
	protected boolean includeSubmodules = false;

	/** The depth up to which nested submodules are analyzed. */
	@ConfigExposed(name = "Submodule recursion depth", visibility = EConfigVisibility.ADVANCED, description = "The depth up to which submodules nested in submodules are analyzed.")
	protected int submoduleRecursionDepth = 10;

	/** The ID of the SSH private key to use (may be empty). */
	@ConfigExposed(name = "SSH Private Key ID", visibility = EConfigVisibility.ADVANCED, description = "The ID of the Git private key (server option) used to connect to the repository via SSH.")
	protected String sshPrivateKeyId = "";

	/** Constructor. */
	public GitRepositoryConnectorDescriptor() {
		// New descriptors are of the plain Git connector type; hosting-service subclasses pass
		// their own type.
		this(ERepositoryConnector.GIT);
	}

	/** Constructor for the connectors to Git hosting services. */
	protected GitRepositoryConnectorDescriptor(ERepositoryConnector connectorType) {
		super(connectorType, DEFAULT_BRANCH_NAME);
		// Field initializers have run by this point, so the defaults declared above are already in
		// place.
		autoExpose();
	}

	/**
	 * Leaves the URL of the account as it is, since the path suffix is appended by the connector
	 * (see {@link GitRepositoryConnector#getRepositoryURL(String, String)}).
	 */
	@Override
	public void handlePathSuffix() {
		// the suffix is appended where the URL is used
	}

	/** Returns the URL of the account with the path suffix. */
	@Override
	public String getRepositoryUrl() {
		// Same concatenation as in validate, so the URL that is checked is the one reported here.
		return concatenateAllNonEmpty(url, pathSuffix);
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GitContentUpdater.class.getName();
	}

	/** Also creates the {@link GitRepositoryInfoIndex} of the connector. */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		proxy.createProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
	}

	/** Adds the Git specific parameters of {@link GitRepositoryConnector}. */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("submodules.include", String.valueOf(includeSubmodules));
		trigger.addBlockParameter("submodule-recursion-depth.value", String.valueOf(submoduleRecursionDepth));
		// An empty key ID adds no parameter at all, rather than an empty one.
		if (!StringUtils.isEmpty(sshPrivateKeyId)) {
			trigger.addBlockParameter("ssh-private-key.id", sshPrivateKeyId);
		}
		// must give the same name as createIndexes
		trigger.renameIndex(GitRepositoryInfoIndex.BASE_NAME,
				GitRepositoryInfoIndex.createIndexName(repositoryIdentifier));
		super.setCommonParameters(trigger);
	}

	/** Also checks that the repository can be reached and contains the default branch. */
	@Override
	public void validate() throws ConnectorValidationException {
		// The basic settings are checked before any network access, so configuration errors
		// surface without contacting the server.
		super.validate();
		// Zero is accepted; only negative depths are rejected.
		if (submoduleRecursionDepth < 0) {
			throw new ConnectorValidationException("The submodule recursion depth must not be negative.");
		}
		String repositoryUrl = concatenateAllNonEmpty(url, pathSuffix);
		// The proxy is closed by the try block, whether the listing succeeds or throws.
		try (LsRemoteGitProxy proxy = new LsRemoteGitProxy(repositoryIdentifier, false)) {
			validateRemoteRepository(repositoryUrl, proxy);
		} catch (ConnectorValidationException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure (URI, transport, credentials, server options) becomes a validation
			// error that names the URL.
			throw new ConnectorValidationException(
					"Could not access the Git repository at " + repositoryUrl + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Lists the branches of the repository at the given URL with the account's credentials (and
	 * SSH key) and checks that the default branch is one of them. An empty repository has no
	 * branches yet and is accepted.
	 */
	protected void validateRemoteRepository(String url, LsRemoteGitProxy proxy) throws GitAPIException,
			InvalidRemoteException, TransportException, IOException, MalformedURLException, RepositoryException,
			URISyntaxException, ConnectorValidationException {
		URI uri = GitRepositoryConnector.getRepositoryURL(url, null);
		// The key is null when no key ID is set or no key option is found for it.
		MelnevoGitCredentialsProvider credentialsProvider = GitUtils.createCredentialsProvider(username, password,
				getPrivateKey().orElse(null));
		LsRemoteCommand lsRemoteCommand = proxy.lsRemote();
		GitUtils.configureCommand(uri, credentialsProvider, lsRemoteCommand);
		// Only refs/heads entries are listed, so a tag named like the default branch does not
		// count.
		Collection<Ref> branches = lsRemoteCommand.setHeads(true).setRemote(uri.toString())
				.setCredentialsProvider(credentialsProvider).call();
		// The comparison is exact and case-sensitive against the full ref name, e.g. master must
		// appear as refs/heads/master.
		if (!branches.isEmpty() && branches.stream()
				.noneMatch(branch -> branch.getName().equals(BRANCH_REFERENCE_PREFIX + defaultBranchName))) {
			throw new ConnectorValidationException(
					"The default branch '" + defaultBranchName + "' does not exist in the repository at " + url);
		}
	}

	/** Returns the configured SSH private key, if any. */
	private Optional<String> getPrivateKey() throws RepositoryException {
		// Without a key ID or a context there is nothing to look up, so no key is used instead of
		// failing.
		if (StringUtils.isEmpty(sshPrivateKeyId) || context == null) {
			return Optional.empty();
		}
		ServerOptionIndex serverOptionIndex;
		try {
			serverOptionIndex = context.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class, null);
		} catch (StorageException e) {
			throw new RepositoryException("Could not read the server options", e);
		}
		// Stays null when the descriptor has no account identifier; the lookup then gets a null
		// account name.
		String accountName = null;
		if (accountIdentifier != null) {
			accountName = accountIdentifier.getAccountIdentifier();
		}
		// Empty when the server options hold no key option for this ID.
		return GitRepositoryConnector.getPrivateKeyOption(serverOptionIndex, sshPrivateKeyId, accountName)
				.map(option -> option.privateKey);
	}
}
