package com.melnevo.index.repository.tfs;

import com.google.common.annotations.VisibleForTesting;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.melnevo.core.tfs.TfsConnection;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Website form descriptor for TFS connector.
 */
public class TfsRepositoryConnectorDescriptor extends
		CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	/** The default branch name in "simple mode" (without branch analysis). */
	public static final String DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE = "main";

	/** The branch path suffix. */
	@ConfigExposed(name = "Branch path suffix", visibility = EConfigVisibility.ADVANCED, description = "The subfolder to analyze within each branch. If empty all folders beneath the branch folder are analyzed.")
	protected String branchPathSuffix;

	/** The branch lookup path. */
	@ConfigExposed(name = "Branch lookup paths", visibility = EConfigVisibility.ADVANCED, description = "Sub paths (relative to the directory denoted by Path suffix) in which to look for branches. Values can be separated by commas or entered on separate lines. \n"
			+ "Lines starting with '##' are ignored.", multilineText = true)
	public final List<String> branchLookupPaths = new ArrayList<>();

	/** Name for option {@link #branchLookupPaths}. */
	public static final String BRANCH_LOOKUP_PATHS_OPTION = "Branch lookup paths";

	/** Name for option {@link #branchPathSuffix}. */
	public static final String BRANCH_PATH_SUFFIX_OPTION = "Branch path suffix";

	/** Constructor. */
	public TfsRepositoryConnectorDescriptor() {
		// Without branch analysis, every history is attributed to the single branch "main".
		super(ERepositoryConnector.TFS, DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE);
		// This publishes the @ConfigExposed fields, such as the branch path suffix and the lookup
		// paths, as form options.
		autoExpose();
	}

	protected String getChangeRetrieverBlockName() {
		return TfsChangeRetriever.class.getName();
	}

	protected String getContentUpdaterBlockName() {
		return TfsContentUpdater.class.getName();
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// The index name carries the repository identifier as a prefix, so several TFS connectors
		// in one project keep separate info indexes.
		proxy.createProjectIndex(TfsRepositoryInfoIndex.class, repositoryIdentifier
				+ "-" + TfsRepositoryInfoIndex.BASE_NAME);
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// The server URL is required before any trigger parameters are set.
		checkNotEmpty(url, "Server");
		// An empty branch path suffix is left out, so the whole branch folder is analyzed.
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			trigger.addBlockParameter("branch-suffix.value", branchPathSuffix);
		}
		trigger.addBlockParameters("branch-lookup-path.value", branchLookupPaths);

		// This must produce the same prefixed name that createIndexes uses, or the trigger would
		// refer to an index that was never created.
		trigger.renameIndex(TfsRepositoryInfoIndex.BASE_NAME, repositoryIdentifier
				+ "-" + TfsRepositoryInfoIndex.BASE_NAME);
		super.setCommonParameters(trigger);
	}

	/**
	 * Intentionally does nothing, so the path suffix is left unchanged.
	 */
	@SuppressWarnings("unused")
	public void handlePathSuffix() {
		// overriding this method in order to have no effect
	}

	/** Also checks the server access, the path suffix and, with branch analysis, the branch paths. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		validateHttpConnection();
	}

	protected void validateHttpConnection() throws ConnectorValidationException {
		try (TfsConnection connection = createConnectionForValidation(url, username, password)) {
			String pathSuffix = getPathSuffix();
			// TFS server paths must be rooted, for example "$/Project/src"; anything else is
			// rejected before contacting the server further.
			if (StringUtils.isEmpty(pathSuffix) || !pathSuffix.startsWith("$/")) {
				throw new ConnectorValidationException(
						"Please enter the project path into path suffix. "
								+ "The format is: $/<PROJECT_NAME>/ "
								+ "followed by a path in the project if you want to limit the analysis to a specific path.");
			}

			VersionControlClient versionControlClient = connection.getVersionControlClient();
			TfsConnection.validateAccess(versionControlClient);
			TfsConnection.validatePathSuffix(versionControlClient, pathSuffix);
			// Branch checks only run with branch analysis on, because otherwise the default branch
			// name is not a folder.
			if (branchingEnabled) {
				validateDefaultBranch(versionControlClient, pathSuffix);
				validateBranchPathSuffix(versionControlClient, pathSuffix);
			}
		} catch (RuntimeException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Verifies that the given path and the default branch result in a valid path.
	 */
	private void validateDefaultBranch(VersionControlClient versionControlClient, String pathSuffix)
			throws ConnectorValidationException {
		try {
			// For example, with the suffix "$/P" and the default branch "main", this checks
			// "$/P/main".
			TfsConnection.validatePathSuffix(versionControlClient,
					StringUtils.ensureEndsWith(pathSuffix, "/") + defaultBranchName);
		} catch (ConnectorValidationException e) {
			throw new ConnectorValidationException(
					"Invalid default branch: " + defaultBranchName + " (" + e.getMessage() + ")", e);
		}
	}

	/**
	 * Verifies that the given path, the default branch and the branch path suffix result in a valid path. The
	 * validation is skipped if the branch path suffix is empty.
	 */
	private void validateBranchPathSuffix(VersionControlClient versionControlClient, String pathSuffix)
			throws ConnectorValidationException {
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			try {
				// For example, with the suffix "$/P", the default branch "main" and the branch
				// path suffix "src", this checks "$/P/main/src".
				TfsConnection.validatePathSuffix(versionControlClient,
						StringUtils.ensureEndsWith(pathSuffix, "/")
								+ StringUtils.ensureEndsWith(defaultBranchName, "/")
								+ branchPathSuffix);
			} catch (ConnectorValidationException e) {
				throw new ConnectorValidationException(
						"Invalid branch path suffix: " + branchPathSuffix + " (" + e.getMessage() + ")", e);
			}
		}
	}

	/** Sets branch path suffix for testing. */
	@VisibleForTesting
	void setBranchPathSuffixForTesting(String branchPathSuffix) {
		this.branchPathSuffix = branchPathSuffix;
	}

	/**
	 * Create a connection for validation of account information (during project creation or account creation).
	 */
	private static TfsConnection createConnectionForValidation(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			return new TfsConnection(new URI(url), new UsernamePasswordCredentials(username, password));
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException(e);
		}
	}

}
