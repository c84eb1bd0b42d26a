package com.melnevo.index.repository.git;

import com.melnevo.index.repository.IBranchRetriever;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.GitUtils.MelnevoGitCredentialsProvider;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * Retrieves the branches of a Git server.
 */
public class GitBranchRetriever implements IBranchRetriever {

	/** The prefix used in JGit Git references of remote branches. */
	private static final String REFERENCE_REMOTES_PREFIX = "refs/remotes/origin/";

	/** The prefix used in JGit Git references of local branches. */
	private static final String REFERENCE_HEADS_PREFIX = "refs/heads/";

	/** Registry for Melnevo options. */
	protected final ServerOptionIndex serverOptionIndex;

	/** Repository name or path suffix. */
	protected final String repositoryNameOrPathSuffix;

	/**
	 * Constructor.
	 *
	 * @param serverOptionIndex     Options to check repository with.
	 * @param repositoryDescription repository name or path suffix.
	 */
	public GitBranchRetriever(ServerOptionIndex serverOptionIndex, String repositoryDescription) {
		this.serverOptionIndex = serverOptionIndex;
		this.repositoryNameOrPathSuffix = repositoryDescription;
	}

	@Override
	public Set<String> fetchBranches(boolean projectExists, String username, ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration) throws ServiceException {

		// The bare-name-or-suffix description is combined with the account's base URI, so the same
		// retriever serves every repository below one server account.
		URI repositoryUri = GitPreviewUtils.getRepositoryUri(credentials.uri, repositoryNameOrPathSuffix);
		return fetchBranchesAtUri(credentials, connectorConfiguration, repositoryUri);
	}

	/**
	 * Fetches branches for some URI.
	 *
	 * @param credentials
	 *            Git credentials
	 * @param connectorConfiguration
	 *            connector configuration
	 * @param repositoryUri
	 *            Git repository URI
	 * @return the branches
	 */
	protected Set<String> fetchBranchesAtUri(ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration, URI repositoryUri)
			throws ServiceException {
		String repositoryUriString = repositoryUri.toString();
		EGitProtocol protocol = GitPreviewUtils.getGitProtocol(repositoryUri);

		// File URIs are read directly from disk with no credentials; every other protocol goes
		// through ls-remote.
		if (protocol == EGitProtocol.FILE) {
			return getBranchesFromLocalGitRepository(repositoryUri);
		}
		return getBranchesFromRemoteGitRepository(protocol, credentials, repositoryUriString,
				connectorConfiguration.getOptionValue("SSH Private Key ID"));
	}

	/** Retrieves branches from a local Git repository. */
	private static Set<String> getBranchesFromLocalGitRepository(URI uri) throws ServiceException {
		Repository repository;

		try {
			// A missing or invalid local repository is the caller's input error, so it is reported
			// as a bad request rather than an internal failure.
			repository = GitUtils.getExistingRepository(uri);
		} catch (RepositoryException e) {
			throw new BadRequestException(e.getMessage(), e);
		}

		Collection<Ref> refs;
		try (Git git = new Git(repository)) {
			// ALL mode lists local and remote-tracking branches, so the same branch can appear
			// under both prefixes.
			refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new InternalServiceException(e.getMessage(), e);
		} finally {
			// The repository is closed here even though Git was opened on it, because the finally
			// block must release it when the branch listing throws.
			repository.close();
		}

		// Stripping both prefixes folds "refs/heads/main" and "refs/remotes/origin/main" into one
		// "main", which the set then deduplicates. Remotes other than origin keep their full ref
		// name.
		Set<String> branches = refs.stream()
				.map(ref -> {
					String branchName = ref.getName();

					if (branchName.startsWith(REFERENCE_REMOTES_PREFIX)) {
						return StringUtils.stripPrefix(branchName, REFERENCE_REMOTES_PREFIX);
					} else if (branchName.startsWith(REFERENCE_HEADS_PREFIX)) {
						return StringUtils.stripPrefix(branchName, REFERENCE_HEADS_PREFIX);
					}

					return branchName;
				})
				.collect(Collectors.toSet());

		// The symbolic remote HEAD ("refs/remotes/origin/HEAD") strips to "HEAD", which is not a
		// real branch.
		branches.remove(Constants.HEAD);
		return branches;
	}

	/** Retrieves branches from a remote Git repository. */
	private Set<String> getBranchesFromRemoteGitRepository(EGitProtocol protocol,
			ExternalCredentials credentials,
			String uri, String sshPrivateKeyId) throws ServiceException {
		try {
			LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
			MelnevoGitCredentialsProvider credentialsProvider = GitPreviewUtils
					.getCredentialsProvider(serverOptionIndex, protocol, credentials,
							sshPrivateKeyId);
			// The URI is parsed only to configure transport; the command itself is given the
			// string form below.
			GitUtils.configureCommand(new URI(uri), credentialsProvider, lsRemoteCommand);

			return getGitBranches(uri, lsRemoteCommand, credentialsProvider);
		} catch (URISyntaxException | GitAPIException e) {
			throw new BadRequestException(e.getMessage(), e);
		} catch (StorageException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	/** Get all branches for the repository pointed to by the given <code>uri</code>. */
	public static Set<String> getGitBranches(String uri,
			String username, String installationToken) throws GitAPIException {

		// Used with an installation token as password and no SSH key, so only HTTPS-style
		// authentication applies.
		return getGitBranches(uri, Git.lsRemoteRepository(),
				GitUtils.createCredentialsProvider(username, installationToken, null));
	}

	/**
	 * Retrieve Ref object for a specific branch-name and uri.
	 *
	 * @param branchName
	 *            Branch for that the ref has to be found
	 * @param uri
	 *            Git repository URI
	 * @param credentialsProvider
	 *            Credentials to auth against Git. May be null.
	 * @return Optional Ref for the given branch, Optional.empty if branch not found.
	 */
	protected static Optional<Ref> getRefForGitBranch(String branchName, URI uri,
			MelnevoGitCredentialsProvider credentialsProvider) throws GitAPIException {
		LsRemoteCommand lsRemoteCommand = Git.lsRemoteRepository();
		GitUtils.configureCommand(uri, credentialsProvider, lsRemoteCommand);

		Collection<Ref> gitBranchesRefs = getGitBranchesRefs(uri.toString(), lsRemoteCommand, credentialsProvider);

		// Only heads are listed, so stripping the heads prefix yields the plain branch name for
		// comparison. A name given with the "refs/heads/" prefix never matches.
		List<Ref> filteredRefs = CollectionUtils.filter(gitBranchesRefs,
				ref -> StringUtils.stripPrefix(ref.getName(), REFERENCE_HEADS_PREFIX).equals(branchName));

		if (filteredRefs.isEmpty()) {
			return Optional.empty();
		}
		// Branch names are unique under refs/heads, so at most one ref matches and taking the
		// first is sufficient.
		return Optional.of(filteredRefs.get(0));
	}

	/** Get all branches for the endpoint to which the lsRemote command points. */
	private static Set<String> getGitBranches(String url,
			LsRemoteCommand lsRemoteCommand, MelnevoGitCredentialsProvider credentialsProvider)
			throws GitAPIException {
		Collection<Ref> refs = getGitBranchesRefs(url, lsRemoteCommand, credentialsProvider);

		return refs.stream()
				.map(ref -> StringUtils.stripPrefix(ref.getName(), REFERENCE_HEADS_PREFIX))
				.collect(Collectors.toSet());
	}

	private static Collection<Ref> getGitBranchesRefs(String url, LsRemoteCommand lsRemoteCommand,
			MelnevoGitCredentialsProvider credentialsProvider) throws GitAPIException {
		// setHeads restricts the result to refs/heads, so tags and other refs never appear as
		// branches.
		return lsRemoteCommand
				.setHeads(true)
				.setRemote(url)
				.setCredentialsProvider(credentialsProvider)
				.call();
	}
}
