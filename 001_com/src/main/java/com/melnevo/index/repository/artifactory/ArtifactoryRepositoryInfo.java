package com.melnevo.index.repository.artifactory;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.repository.artifactory.ETimestampInterpretationFactory.ITimestampInterpretation;

/** Encapsulates the relevant info from the paired {@link ArtifactoryRepositoryConnectorDescriptor}. */
public class ArtifactoryRepositoryInfo implements ISolmeRioParameterObject,
		Closeable {
	/**
	 * Name of the {@link CommitTreeIndex} of the repository providing the
	 * commit tree to interpret timestamps for this connector.
	 */
	static final String FOREIGN_COMMIT_TREE_INDEX_NAME = "foreign-commit-tree";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The repository name. */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	/** Artifactory public context path. */
	@ASolmeRioFieldParameter(parameter = "public-context-path", attribute = "value", optional = true)
	public String publicContextPath;

	/**
	 * Pattern to extract the branch name. Must contain exactly one capturing
	 * group, which is used for extracting the branch name.
	 */
	@ASolmeRioFieldParameter(parameter = "branch-extraction", attribute = "pattern", optional = true)
	public String branchExtractionPattern;

	/** The compiled pattern used to extract the branch name (if set). */
	private Pattern compiledBranchExtractionPattern;

	/**
	 * Pattern to extract the commit time. Must contain exactly one capturing
	 * group, which is used for extracting the time name.
	 */
	@ASolmeRioFieldParameter(parameter = "timestamp-extraction", attribute = "pattern", optional = true)
	public String timestampExtractionPattern;

	/** The compiled pattern used to extract the commit time (if set). */
	private Pattern compiledTimestampExtractionPattern;

	/**
	 * Pattern used to interpret timestamp values. Will be compiled upon first
	 * use.
	 */
	@ASolmeRioFieldParameter(parameter = "timestamp-interpretation", attribute = "value", optional = true)
	public String timestampInterpretation;

	/** Interpreter matching {@link #timestampInterpretation}. */
	private ITimestampInterpretation compiledTimestampInterpretation;

	/** Pattern which is applied to the path to determine a prefix. */
	@ASolmeRioFieldParameter(parameter = "prefix-extraction", attribute = "pattern", optional = true)
	public String prefixExtractionPattern;

	/** The compiled pattern to extract the prefix (if set). */
	private Pattern compiledPrefixExtractionPattern;

	/** The archive index to use for mapping revisions to timestamps. */
	@ASolmeRioFieldParameter(parameter = "artifactory-archive-content", attribute = "rw-index")
	public ArtifactoryArchiveIndex archiveIndex;

	/**
	 * Set to <code>true</code> if timestamp extraction failures in the crawler
	 * should be ignored.
	 */
	@ASolmeRioFieldParameter(parameter = "ignore-extraction-failures", attribute = "value", optional = true)
	public boolean ignoreExtractionFailures;

	/** The analysis progress index of the project. */
	@ASolmeRioFieldParameter(parameter = "analysis-progress", attribute = "r-index")
	public ProjectAnalysisProgressIndex projectAnalysisProgressIndex;

	/** The maximum number of days for which to look for changes. */
	@ASolmeRioFieldParameter(parameter = "max-change-age", attribute = "value", description = "The maximum number of days for which to look for changes after the initial crawl is done.", optional = true)
	public Integer ignoreChangesOlderThanDays = null;

	/** The external credentials to use for accessing the repository. */
	private ExternalCredentials externalCredentials;

	/** The path suffix to access. */
	private String pathSuffix;

	/** Index containing credentials which will be needed to interpret values. */
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** Patterns applied to the name. */
	private final List<String> nameSearchPatterns = new ArrayList<>();
	/** Patterns applied to the path. */
	private final List<String> pathSearchPatterns = new ArrayList<>();

	/**
	 * The index containing a {@link CommitTreeIndex} for the commit time
	 * extraction. A branch of this commit tree is used for interpreting
	 * timestamps.
	 */
	@ASolmeRioFieldParameter(parameter = "foreign-commit-tree", attribute = "r-index")
	public CommitTreeIndex foreignCommitTreeIndex;

	/** The commit tree to use according to the timestamp interpretation. */
	private ICommitTree loadedTree;

	/** Adds a name search pattern. */
	@ASolmeRioParameter(name = "name-search-pattern", description = "Search pattern used for finding files.")
	public void addNameSearchPattern(
			@ASolmeRioAttribute(name = "value", description = "The value") String value) {
		// Empty values are skipped, so an empty entry in the configured list does not turn into a
		// match-nothing or match-all pattern.
		if (!StringUtils.isEmpty(value)) {
			nameSearchPatterns.add(value);
		}
	}

	/** Adds a path search pattern. */
	@ASolmeRioParameter(name = "path-search-pattern", description = "Search pattern used for finding files.")
	public void addPathSearchPattern(
			@ASolmeRioAttribute(name = "value", description = "The value") String value) {
		if (!StringUtils.isEmpty(value)) {
			pathSearchPatterns.add(value);
		}
	}

	/**
	 * Fills in additional information required for the analysis, such as
	 * credentials and path suffix.
	 *
	 * @param credentialIndex
	 *            an optional {@link ExternalCredentialsIndex} to use for
	 *            accessing additional credentials.
	 */
	/* package */ void completeInfo(ExternalCredentials externalCredentials,
			String pathSuffix, ExternalCredentialsIndex credentialIndex) {
		this.externalCredentials = externalCredentials;
		externalCredentialsIndex = credentialIndex;
		// Empty patterns are turned into null, because the determine* methods only test for null
		// to decide whether a pattern is configured.
		branchExtractionPattern = StringUtils
				.nullIfEmpty(branchExtractionPattern);
		timestampExtractionPattern = StringUtils
				.nullIfEmpty(timestampExtractionPattern);
		prefixExtractionPattern = StringUtils
				.nullIfEmpty(prefixExtractionPattern);
		if (StringUtils.isEmpty(pathSuffix)) {
			this.pathSuffix = null;
		} else {
			this.pathSuffix = pathSuffix;
		}
	}

	/** Read-access to {@link #externalCredentials}. */
	public ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/** Checks whether there is a path suffix for this entry. */
	public boolean hasPathSuffix() {
		return pathSuffix != null;
	}

	/** Returns the relative path suffix which is added to the base URL. */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** Creates a new artifactory client for the given URI. */
	public SimpleArtifactoryClient createClient() {
		// An empty context path falls back to "artifactory", so an empty configured value never
		// reaches the client. This mutates the field.
		if (StringUtils.isEmpty(publicContextPath)) {
			publicContextPath = ArtifactoryRepositoryConnectorDescriptor.DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH;
		}
		return new SimpleArtifactoryClient(externalCredentials.uri,
				externalCredentials.username, externalCredentials.password,
				publicContextPath);
	}

	/**
	 * Determines the branch name for the given path. If no branch extraction
	 * pattern is provided, the name of the default branch will be returned.
	 */
	public Optional<String> determineBranchName(String fullPath,
			String defaultBranchName) throws RepositoryException {
		if (branchExtractionPattern == null) {
			return Optional.of(defaultBranchName);
		}
		// The pattern is compiled lazily and cached. A syntax error therefore surfaces as a
		// RepositoryException on first use, not at construction.
		if (compiledBranchExtractionPattern == null) {
			compiledBranchExtractionPattern = compilePattern(
					branchExtractionPattern);
		}
		return extractFromPath(fullPath, compiledBranchExtractionPattern);
	}

	/**
	 * Determines the revision for with which to associated the version
	 * identified by the given path. If no revision extraction pattern is
	 * provided, the {@code fallbackRevisionProvider} is used to obtain a
	 * revision.
	 */
	public String determineRevision(String fullPath,
			Supplier<String> fallbackRevisionProvider)
			throws RepositoryException {
		if (timestampExtractionPattern == null) {
			return fallbackRevisionProvider.get();
		}
		if (compiledTimestampExtractionPattern == null) {
			compiledTimestampExtractionPattern = compilePattern(
					timestampExtractionPattern);
		}
		// Unlike branch and prefix extraction, a non-matching path here is an error and not an
		// empty result.
		return extractFromPath(fullPath, compiledTimestampExtractionPattern)
				.orElseThrow(() -> new RepositoryException(
						"Failed to extract revision information from path "
								+ fullPath));
	}

	/**
	 * Determines the prefix for files extracted from archives at the given full
	 * path. If no prefix extraction pattern is provided, no prefix is used.
	 */
	public Optional<String> determineFilePrefix(String fullName)
			throws RepositoryException {
		if (prefixExtractionPattern == null) {
			return Optional.empty();
		}
		if (compiledPrefixExtractionPattern == null) {
			compiledPrefixExtractionPattern = compilePattern(
					prefixExtractionPattern);
		}
		return extractFromPath(fullName, compiledPrefixExtractionPattern);
	}

	/** Applies the given pattern and extracts the relevant information. */
	private static Optional<String> extractFromPath(String fullName,
			Pattern pattern) {
		Matcher matcher = pattern.matcher(fullName);
		// find() searches anywhere in the path, so the pattern need not match the whole path.
		if (!matcher.find()) {
			LOGGER.warn("Could not apply pattern " + pattern.pattern()
					+ " to path " + fullName);
			return Optional.empty();
		}
		// A pattern without a group yields the whole match. With several groups, only group 1 is
		// used.
		if (matcher.groupCount() < 1) {
			return Optional.of(matcher.group());
		}
		return Optional.of(matcher.group(1));
	}

	/** Compiles a pattern. */
	private static Pattern compilePattern(String pattern)
			throws RepositoryException {
		try {
			return Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Resolves the given revision identifier into the corresponding timestamp,
	 * according to the timestamp interpretation settings. The provided branch
	 * name is used to evaluate against the {@link ICommitTree} if necessary.
	 *
	 */
	public Optional<Long> resolveTimestamp(String revision, String branchName)
			throws RepositoryException {
		// The interpretation is built once per info object, and it is released in close().
		if (compiledTimestampInterpretation == null) {
			compiledTimestampInterpretation = compileTimestampInterpretation();
		}
		try {
			// A revision already stored in the archive index keeps its first resolved timestamp,
			// so later changes to the interpretation or to the foreign tree do not alter it.
			Optional<Long> timestamp = archiveIndex
					.getTimestampForRevision(revision);
			if (timestamp.isPresent()) {
				return timestamp;
			}
			timestamp = compiledTimestampInterpretation
					.interpretTimestamp(revision, branchName);
			// Only successful results are stored, so failed revisions are retried on every call.
			if (timestamp.isPresent()) {
				archiveIndex.setTimestampForRevision(revision,
						timestamp.get().longValue());
				return timestamp;
			}
			return Optional.empty();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates a compiled timestamp interpretation according to current
	 * configuration.
	 */
	private ITimestampInterpretation compileTimestampInterpretation()
			throws RepositoryException {
		// With no extraction pattern, the revision comes from the fallback provider and is parsed
		// directly as a long. The configured interpretation is ignored, and the foreign tree is
		// never loaded.
		if (timestampExtractionPattern == null) {
			return (String value, String branch) -> {
				try {
					return Optional.of(Long.parseLong(value));
				} catch (NumberFormatException e) {
					LOGGER.error(
							"Unable to interpret simple timestamp from value {}. Please check if timestamp interpretation is correctly configured.",
							value);
					return Optional.empty();
				}
			};
		}
		try {
			// The foreign tree is loaded once and reused. With a non-connector interpretation this
			// is the dummy tree created by the descriptor.
			if (loadedTree == null) {
				loadedTree = foreignCommitTreeIndex.loadTree();
			}
			return ETimestampInterpretationFactory.createFromDescriptor(
					timestampInterpretation, externalCredentialsIndex,
					loadedTree);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Read-access to {@link #nameSearchPatterns}. */
	public List<String> getNameSearchPatterns() {
		return nameSearchPatterns;
	}

	/** Read-access to {@link #pathSearchPatterns}. */
	public List<String> getPathSearchPatterns() {
		return pathSearchPatterns;
	}

	@Override
	public void close() {
		// Null if resolveTimestamp was never called.
		if (compiledTimestampInterpretation != null) {
			compiledTimestampInterpretation.close();
		}
	}

	/** Read-access to {@link #ignoreChangesOlderThanDays}. */
	public Optional<Integer> getIgnoreChangesOlderThanDays() {
		return Optional.ofNullable(ignoreChangesOlderThanDays);
	}
}
