package org.solmerio.engine.index.repository.base;

import java.util.Optional;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the parameters of processors that connect to a repository with the credentials of an account: the
 * connector settings (identifier, default branch, paths, code and branch patterns, analyzed range) and the account.
 */
public abstract class AccountBasedRepositoryConnectorBase implements ISolmeRioParameterObject {

	/** The identifier of the connector within the project. */
	@ASolmeRioFieldParameter(parameter = "connection-identifier", attribute = "value", description = "Identifies the connector within the project.")
	public String connectionIdentifier;

	/** The name of the default branch. */
	@ASolmeRioFieldParameter(parameter = "default-branch", attribute = "value", description = "The name of the default branch.")
	public String defaultBranchName;

	/** The name of the account whose credentials are used. */
	@ASolmeRioFieldParameter(parameter = "account", attribute = "value", description = "The name of the account to use.")
	public String accountIdentifier;

	/** The index of the credentials of the accounts. */
	@ASolmeRioFieldParameter(parameter = "external-credentials", attribute = "r-global", description = "The credentials of the accounts.")
	public ExternalCredentialsIndex externalCredentialsIndex;

	/** A path within the repository to restrict the analysis to (may be empty). */
	@ASolmeRioFieldParameter(parameter = "path-suffix", attribute = "value", optional = true, description = "Path within the repository to analyze.")
	public String pathSuffix = "";

	/** A path within each branch to restrict the analysis to (may be empty). */
	@ASolmeRioFieldParameter(parameter = "branch-suffix", attribute = "value", optional = true, description = "Path within each branch to analyze.")
	public String branchPathSuffix = "";

	/** The date or revision to start the analysis at (may be empty). */
	@ASolmeRioFieldParameter(parameter = "start", attribute = "value", optional = true, description = "Date or revision to start at.")
	public String startDateOrRevision = "";

	/** The date or revision to end the analysis at (may be empty). */
	@ASolmeRioFieldParameter(parameter = "end", attribute = "value", optional = true, description = "Date or revision to end at.")
	public String endDateOrRevision = "";

	/** Whether branches other than the default branch are analyzed. */
	@ASolmeRioFieldParameter(parameter = "branching", attribute = "enabled", optional = true, description = "Whether branches are analyzed.")
	public boolean branchingEnabled = false;

	/** Patterns for the files to analyze as code. */
	public final IncludeExcludeAntPatternSupport codePatternSupport = new IncludeExcludeAntPatternSupport();

	/** Patterns for the files to analyze as test code. */
	public final IncludeExcludeAntPatternSupport testCodePatternSupport = new IncludeExcludeAntPatternSupport();

	/** Patterns for the branches to analyze. */
	public final IncludeExcludeRegexSupport branchPatternSupport = new IncludeExcludeRegexSupport();

	/** Adds an include pattern for code files. */
	@ASolmeRioParameter(name = "code-include", description = "Ant pattern of code files to analyze.")
	public void addCodeIncludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		// The parameter and attribute names in these annotations must match the keys written by
		// RepositoryConnectorDescriptorBase.setCommonParameters, e.g. "code-include.pattern".
		codePatternSupport.addIncludePattern(pattern);
	}

	/** Adds an exclude pattern for code files. */
	@ASolmeRioParameter(name = "code-exclude", description = "Ant pattern of code files to skip.")
	public void addCodeExcludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		codePatternSupport.addExcludePattern(pattern);
	}

	/** Adds an include pattern for test code files. */
	@ASolmeRioParameter(name = "test-code-include", description = "Ant pattern of test code files.")
	public void addTestCodeIncludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		testCodePatternSupport.addIncludePattern(pattern);
	}

	/** Adds an exclude pattern for test code files. */
	@ASolmeRioParameter(name = "test-code-exclude", description = "Ant pattern of files that are no test code.")
	public void addTestCodeExcludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		testCodePatternSupport.addExcludePattern(pattern);
	}

	/** Adds an include pattern for branches. */
	@ASolmeRioParameter(name = "branch-include", description = "Regular expression of branches to analyze.")
	public void addBranchIncludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		// Branch patterns are regular expressions, unlike the Ant patterns of the file settings.
		branchPatternSupport.addIncludePattern(pattern);
	}

	/** Adds an exclude pattern for branches. */
	@ASolmeRioParameter(name = "branch-exclude", description = "Regular expression of branches to skip.")
	public void addBranchExcludePattern(@ASolmeRioAttribute(name = "pattern") String pattern) {
		branchPatternSupport.addExcludePattern(pattern);
	}

	/** Returns the identifier of the connector. */
	public String getIdentifier() {
		// The same value as the "connection-identifier" parameter.
		return connectionIdentifier;
	}

	/** Returns the credentials of the account. */
	protected ExternalCredentials getExternalCredentials() throws RepositoryException {
		try {
			// A null account name also ends here, giving "No credentials found for account null".
			return getExternalCredentials(accountIdentifier, externalCredentialsIndex)
					.orElseThrow(() -> new RepositoryException("No credentials found for account " + accountIdentifier));
		} catch (StorageException e) {
			// Storage failures are wrapped so callers only deal with RepositoryException.
			throw new RepositoryException("Could not read credentials of account " + accountIdentifier, e);
		}
	}

	/** Returns the credentials of the account from the index, if the account exists. */
	public static Optional<ExternalCredentials> getExternalCredentials(String accountName,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		// Returns before touching the index, so the index may be null when no account is named.
		if (accountName == null) {
			return Optional.empty();
		}
		// An unknown account gives an empty result rather than an error.
		return Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountName));
	}

	/** Creates the connection to the repository. */
	protected abstract IRepositoryConnection createConnection() throws RepositoryException;
}
