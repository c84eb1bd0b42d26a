package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/** Configuration values for an Artifactory connector. */
public class ArtifactoryRepositoryConnectorDescriptor extends
		CredentialsBasedRepositoryConnectorDescriptorBase {

	/** The default branch name. */
	public static final String DEFAULT_BRANCH_NAME = "master";

	/** Default public context path to Artifactory. */
	public static final String DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH = "artifactory";

	/** The repository name. */
	@ConfigExposed(name = REPOSITORY_OPTION, description = "The name of the repository to read from.")
	String repositoryName;

	/**
	 * The pattern which names must match in order to be considered (name is the
	 * simple name of the entry).
	 */
	@ConfigExposed(name = NAME_SEARCH_PATTERN_OPTION, description = "The pattern on the simple name used for finding archive files. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	List<String> nameSearchPatterns = new ArrayList<>(Arrays.asList("*.zip"));

	/**
	 * The pattern which names must match in order to be considered (path is the
	 * full path of the entry).
	 */
	@ConfigExposed(name = PATH_SEARCH_PATTERN_OPTION, description = "The pattern on the full path used for finding archive files. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	List<String> pathSearchPatterns = new ArrayList<>();

	/** Artifactory public context path. */
	@ConfigExposed(name = PUBLIC_CONTEXT_PATH_OPTION, description = "The path which will be publicly used to access Artifactory. If Artifactory is accessible on the root of the server leave empty.")
	String publicContextPath = DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH;

	/**
	 * Pattern to extract the branch name. Must contain exactly one capturing
	 * group, which is used for extracting the branch name.
	 */
	@ConfigExposed(name = BRANCH_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract the branch name from the full path. A regex pattern with exactly one capturing group. The group is used to find the branch name from the archive's path.", visibility = EConfigVisibility.ADVANCED)
	String branchExtractionPattern;

	/**
	 * Pattern to extract the commit time. Must contain exactly one capturing
	 * group, which is used for extracting the time name.
	 */
	@ConfigExposed(name = TIME_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract the timestamp or revision from the full path. A regex pattern with exactly one capturing group. The group is used to find the timestamp name from the archive's path. If this is empty, the creation date from Artifactory will be used.", visibility = EConfigVisibility.ADVANCED)
	String timestampExtractionPattern;

	/**
	 * The maximum number of days for which to look for changes after the
	 * initial crawl is done.
	 */
	@ConfigExposed(name = "Max Change Detection Age", description = "Normally Melnevo will detect changes to the history of the artifactory downloads for an unlimited amount of days. Add a number of days here, after which Melnevo will stop looking for changes in commits that are older than the given amout of days. Defaults to 14 days.", visibility = EConfigVisibility.ADVANCED)
	String ignoreChangesOlderThanDays = "14";

	/**
	 * Pattern to interpret the extracted value from the commit time extraction
	 * pattern.
	 */
	@ConfigExposed(name = TIMESTAMP_INTERPRETATION_OPTION, description = "Describes how to interpret the value from timestamp extraction. Possible values are 'date:pattern', where pattern is a Java time format descriptor, 'timestamp:seconds' and 'timestamp:millis' for unix timestamps in seconds or milliseconds, 'connector:repository-identifier' to interpret the value as a revision of a connector in the same project, 'svn:account-name' to interpret the value as a Subversion revision, and 'git:account-name' to interpret the value as a git commit hash for a repository using the 'File System' connector.", visibility = EConfigVisibility.ADVANCED)
	String timestampInterpretation = "date:YYYYMMdd-HHmmss";

	/**
	 * Pattern to extract a prefix from the artifactory path. Must contain
	 * exactly one capturing group, which is used for extracting to apply as an
	 * additional path component before the name of a file extracted from the
	 * ZIP.
	 */
	@ConfigExposed(name = PREFIX_EXTRACTION_PATTERN_OPTION, description = "Pattern used to extract an additional prefix that is placed before the name of files extracted from the ZIP files. A regex pattern with exactly one capturing group. The group is used to find the prefix from the archive's path. If this is empty, no prefix will be used.", visibility = EConfigVisibility.ADVANCED)
	String prefixExtractionPattern;

	/**
	 * Ignore extraction failure for paths that do not match the configured time
	 * extraction pattern.
	 */
	@ConfigExposed(name = "Ignore extraction failures", description = "When checked, Melnevo will try to ignore errors during timestamp extraction according to the given extraction pattern. This can be useful when many non-conforming paths are expected to be analyzed alongside the conforming paths. When this is unchecked, such errors will stop the import until they are corrected (to avoid importing inconsistent data), when checked the non-conforming path will be skipped but all conforming paths will still be imported.", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false)
	boolean ignoreExtractionFailures;

	/**
	 * Contains the externalCredentialsProvider set by {@link #init}, used for
	 * validating timestamp interpretations.
	 */
	private transient IExternalCredentialsProvider externalCredentialsProvider;

	/** Name of the {@value #REPOSITORY_OPTION} initialization value. */
	public static final String REPOSITORY_OPTION = "Repository";

	/** Name of the {@value #BRANCH_EXTRACTION_PATTERN_OPTION} setting. */
	public static final String BRANCH_EXTRACTION_PATTERN_OPTION = "Branch Extraction Pattern";

	/** Name of the {@value #TIME_EXTRACTION_PATTERN_OPTION} setting. */
	public static final String TIME_EXTRACTION_PATTERN_OPTION = "Timestamp Extraction Pattern";

	/** Name of the {@value #PREFIX_EXTRACTION_PATTERN_OPTION} setting. */
	public static final String PREFIX_EXTRACTION_PATTERN_OPTION = "Prefix Extraction Pattern";

	/** Name of the {@value #TIMESTAMP_INTERPRETATION_OPTION} setting. */
	public static final String TIMESTAMP_INTERPRETATION_OPTION = "Timestamp Interpretation";

	/** Name of the {@value #NAME_SEARCH_PATTERN_OPTION} setting. */
	public static final String NAME_SEARCH_PATTERN_OPTION = "Name Search Pattern";

	/** Name of the {@value #PATH_SEARCH_PATTERN_OPTION} setting. */
	public static final String PATH_SEARCH_PATTERN_OPTION = "Path Search Pattern";

	/** Name of the {@value #PUBLIC_CONTEXT_PATH_OPTION} setting. */
	public static final String PUBLIC_CONTEXT_PATH_OPTION = "Public Context Path";

	/** Constructor. */
	public ArtifactoryRepositoryConnectorDescriptor() {
		// Registers this descriptor as an Artifactory connector whose default branch is "master",
		// the branch used when no branch extraction pattern is set.
		super(ERepositoryConnector.ARTIFACTORY, DEFAULT_BRANCH_NAME);
		autoExpose();
	}

	@Override
	public void init(ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		super.init(context);
		// Kept so that validate() and validateRevision() can build credential-based timestamp
		// interpretations. It is transient, so it is not stored with the configuration and is only
		// set after init has run.
		externalCredentialsProvider = context.getExternalCredentialsProvider();
	}

	/**
	 * The change retriever block is the Artifactory-specific crawler class, referenced by its
	 * fully qualified class name.
	 */
	protected String getChangeRetrieverBlockName() {
		return ArtifactoryChangeRetriever.class.getName();
	}

	/**
	 * The content updater block is likewise referenced by its fully qualified class name.
	 */
	protected String getContentUpdaterBlockName() {
		return ArtifactoryContentUpdater.class.getName();
	}

	/**
	 * This connector adds no parameter for the path suffix. The suffix only shows up in
	 * getRepositoryUrl().
	 */
	protected void handlePathSuffix() {
		// intentionally empty
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		// Each parameter name here must match an ASolmeRioFieldParameter or ASolmeRioParameter of
		// ArtifactoryRepositoryInfo, for example "repository-name" with attribute "value".
		trigger.addBlockParameter("repository-name.value", repositoryName);
		// Adds one parameter per list entry. ArtifactoryRepositoryInfo then collects them one at a
		// time and drops empty ones.
		trigger.addBlockParameters("name-search-pattern.value",
				nameSearchPatterns);
		trigger.addBlockParameters("path-search-pattern.value",
				pathSearchPatterns);
		trigger.addBlockParameter("public-context-path.value",
				publicContextPath);
		trigger.addBlockParameter("branch-extraction.pattern",
				branchExtractionPattern);
		trigger.addBlockParameter("timestamp-extraction.pattern",
				timestampExtractionPattern);
		trigger.addBlockParameter("timestamp-interpretation.value",
				timestampInterpretation);
		trigger.addBlockParameter("prefix-extraction.pattern",
				prefixExtractionPattern);
		trigger.addBlockParameter("ignore-extraction-failures.value",
				Boolean.toString(ignoreExtractionFailures));
		// An empty value adds no parameter, so the info object keeps a null age and
		// getIgnoreChangesOlderThanDays() returns empty. The string is parsed into an Integer on
		// the receiving side.
		if (!StringUtils.isEmpty(ignoreChangesOlderThanDays)) {
			trigger.addBlockParameter("max-change-age.value",
					ignoreChangesOlderThanDays);
		}
		// Gives each connector its own archive index name, for example
		// "repo1-artifactory-archive-content", so that connectors in the same project do not share
		// archive data. createIndexes must create the index under this same name.
		trigger.renameIndex("artifactory-archive-content",
				repositoryIdentifier + "-"
						+ "artifactory-archive-content");
		// The foreign commit tree slot always has to point at some index. It uses the referenced
		// connector's commit tree when there is one, and otherwise this connector's dummy tree,
		// which createIndexes creates.
		try {
			Optional<String> repositoryId = ETimestampInterpretationFactory
					.getReferencedConnectorId(timestampInterpretation);
			if (repositoryId.isPresent()) {
				trigger.renameIndex(
						ArtifactoryRepositoryInfo.FOREIGN_COMMIT_TREE_INDEX_NAME,
						getCommitTreeName(repositoryId.get()));
			} else {
				// the timestamp interpretation does not use a connector
				trigger.renameIndex(
						ArtifactoryRepositoryInfo.FOREIGN_COMMIT_TREE_INDEX_NAME,
						getDummyCommitTreeName());
			}
		} catch (RepositoryException e) {
			// An unparseable interpretation fails project configuration instead of silently wiring
			// a dummy tree.
			throw new ProjectConfigurationException(e);
		}
		// Runs after the Artifactory parameters and index renames have been added.
		super.setCommonParameters(trigger);
	}

	@Override
	protected void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The base indexes are created first. After that come the per-connector archive index and,
		// when needed, the dummy commit tree, whose names must match the renames in
		// setCommonParameters.
		super.createIndexes(proxy);
		proxy.createProjectIndex(ArtifactoryArchiveIndex.class,
				repositoryIdentifier + "-"
						+ "artifactory-archive-content");
		try {
			Optional<String> repositoryId = ETimestampInterpretationFactory
					.getReferencedConnectorId(timestampInterpretation);
			// No index is created when another connector is referenced, because that connector's
			// commit tree already exists and is only read.
			if (!repositoryId.isPresent()) {
				// the timestamp interpretation does not use a connector
				proxy.createProjectIndex(CommitTreeIndex.class,
						getDummyCommitTreeName());
			}
		} catch (RepositoryException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Returns the identifier of the dummy commit tree index for this repository
	 * entry.
	 */
	private String getDummyCommitTreeName() {
		// The name is prefixed so that it cannot clash with this connector's own commit tree
		// index.
		return "dummy-" + getCommitTreeName();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The cheap local checks run before checkConnection, so that a bad pattern or
		// interpretation is reported without a network round trip.
		super.validate();
		checkExtractionPattern("branch", branchExtractionPattern);
		checkExtractionPattern("timestamp", timestampExtractionPattern);
		checkExtractionPattern("prefix", prefixExtractionPattern);
		checkTimestampInterpretation();
		checkConnection();
	}

	/** Tries compiling a pattern. */
	private static void checkExtractionPattern(String patternName, String pattern)
			throws ConnectorValidationException {
		// An empty pattern is allowed and means the feature is off. Only the syntax is checked
		// here, not the single capturing group the descriptions call for.
		if (StringUtils.isEmpty(pattern)) {
			return;
		}
		try {
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(
					"Invalid " + patternName + " pattern '" + pattern + "': "
							+ e.getMessage(),
					e);
		}
	}

	/** Checks the time interpretation setting for syntactic correctness. */
	private void checkTimestampInterpretation()
			throws ConnectorValidationException {
		try {
			Optional<String> referencedConnector = ETimestampInterpretationFactory
					.getReferencedConnectorId(timestampInterpretation);
			// A referenced connector's commit tree cannot be loaded at validation time, so such
			// interpretations are accepted as they are.
			if (referencedConnector.isPresent()) {
				// interpretations referencing another connector are not
				// checked here
				return;
			}
			// The result is thrown away. Building the interpretation with a null commit tree is
			// enough to reject a malformed descriptor.
			ETimestampInterpretationFactory.createFromDescriptor(
					timestampInterpretation, externalCredentialsProvider, null);
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Tries to connect to Artifactory to check if repository exists. */
	private void checkConnection() throws ConnectorValidationException {
		// This is checked here, before the client is built, so a blank name gives a clear message
		// instead of a failed request.
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException(
					"Repository name not provided!");
		}
		try {
			SimpleArtifactoryClient client = new SimpleArtifactoryClient(url,
					username, password, publicContextPath);
			// A missing repository and an unreadable one give the same false result, and the
			// message says both.
			if (!client.repositoryExists(repositoryName)) {
				throw new ConnectorValidationException(
						"Repository '" + repositoryName
								+ "' does not exist or is not readable for user '"
								+ username + "'!");
			}
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(
					"Could not connect to artifactory: " + e.getMessage(), e);
		}
	}

	/**
	 * Accepts a revision if the configured interpretation can process it without throwing. An
	 * empty Optional result still counts as valid.
	 */
	protected boolean validateRevision(String revision) {
		try {
			Optional<String> referencedConnector = ETimestampInterpretationFactory
					.getReferencedConnectorId(timestampInterpretation);
			if (referencedConnector.isPresent()) {
				// interpretations referencing another connector are not
				// checked here
				return true;
			}
			// Interprets against the default branch, because no path is available here to extract
			// a branch from.
			ETimestampInterpretationFactory
					.createFromDescriptor(timestampInterpretation,
							externalCredentialsProvider, null)
					.interpretTimestamp(revision, defaultBranchName);
			return true;
		} catch (RepositoryException e) {
			return false;
		}
	}

	@Override
	public String getRepositoryUrl() {
		// Empty parts are left out, so with no path suffix the URL is just the base URL plus the
		// repository name.
		return concatenateAllNonEmpty(url, repositoryName, pathSuffix);
	}
}
