package org.solmerio.engine.index.repository.base;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the descriptors of repository connectors: the common settings (identifier, default branch, branches,
 * files and analyzed range) and the creation of the connector's indexes and of its change retriever and content
 * updater triggers (see {@link AccountBasedRepositoryConnectorBase} for their parameters).
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** Default seconds between two runs of the change retriever. */
	public static final int DEFAULT_POLLING_INTERVAL_SECONDS = 60;

	/** Name of the index parameter of the commit tree in the triggers. */
	private static final String COMMIT_TREE_INDEX_PARAMETER = "commit-tree";

	/** Name of the index parameter of the timestamp adjustments in the triggers. */
	private static final String TIMESTAMP_ADJUSTMENTS_INDEX_PARAMETER = "timestamp-adjustments";

	/** Identifies the connector within the project. */
	@ConfigExposed(name = "Repository identifier", description = "Identifies the connector within the project.")
	protected String repositoryIdentifier;

	/** The name of the default branch. */
	@ConfigExposed(name = "Default branch name", description = "The name of the main branch of the repository.")
	protected String defaultBranchName;

	/** Whether other branches than the default branch are analyzed. */
	@ConfigExposed(name = "Enable branch analysis", description = "Whether branches other than the default branch are analyzed.")
	protected boolean branchingEnabled = false;

	/** Regular expressions of the analyzed branches. */
	@ConfigExposed(name = "Included branches", visibility = EConfigVisibility.ADVANCED, description = "Regular expressions of the branches to analyze.")
	protected List<String> branchIncludePatterns = new ArrayList<>();

	/** Regular expressions of the branches that are not analyzed. */
	@ConfigExposed(name = "Excluded branches", visibility = EConfigVisibility.ADVANCED, description = "Regular expressions of the branches to skip.")
	protected List<String> branchExcludePatterns = new ArrayList<>();

	/** The path within the repository to analyze. */
	@ConfigExposed(name = "Path suffix", visibility = EConfigVisibility.ADVANCED, description = "The path within the repository to analyze.")
	protected String pathSuffix = "";

	/** Ant patterns of the analyzed files. */
	@ConfigExposed(name = "Included file names", description = "Ant patterns of the files to analyze.")
	protected List<String> codeIncludePatterns = new ArrayList<>();

	/** Ant patterns of the files that are not analyzed. */
	@ConfigExposed(name = "Excluded file names", description = "Ant patterns of the files to skip.")
	protected List<String> codeExcludePatterns = new ArrayList<>();

	/** Ant patterns of the test code files. */
	@ConfigExposed(name = "Test file include patterns", visibility = EConfigVisibility.ADVANCED, description = "Ant patterns of the files that are test code.")
	protected List<String> testFileIncludePatterns = new ArrayList<>();

	/** Ant patterns of the files that are no test code. */
	@ConfigExposed(name = "Test file exclude patterns", visibility = EConfigVisibility.ADVANCED, description = "Ant patterns of the files that are no test code.")
	protected List<String> testFileExcludePatterns = new ArrayList<>();

	/** The analysis reports committed to the repository, each as "Ant pattern -> report format". */
	@ConfigExposed(name = "Analysis report mapping", visibility = EConfigVisibility.ADVANCED, description = "The analysis reports in the repository, each as 'Ant pattern -> report format', e.g. '**/jacoco.xml -> JACOCO'.")
	protected List<String> analysisReportMappings = new ArrayList<>();

	/** The date or revision to start the analysis at. */
	@ConfigExposed(name = "Start revision", visibility = EConfigVisibility.ADVANCED, description = "The date (yyyy-MM-dd) or revision to start the analysis at.")
	protected String startRevision = "";

	/** The date or revision to end the analysis at. */
	@ConfigExposed(name = "End revision", visibility = EConfigVisibility.ADVANCED, description = "The date (yyyy-MM-dd) or revision to end the analysis at.")
	protected String endRevision = "";

	/** Seconds between two runs of the change retriever (polling of the repository). */
	protected int pollingIntervalSeconds = DEFAULT_POLLING_INTERVAL_SECONDS;

	/** The name of the change retriever trigger (set by {@link #configureProject(ProjectCreationProxy)}). */
	protected String changeRetrieverTriggerName;

	/** The ID of the project the connector belongs to (may be null). */
	private String projectId;

	/** Constructor. */
	protected RepositoryConnectorDescriptorBase(ERepositoryConnector repositoryConnector, String defaultBranchName) {
		super(repositoryConnector, EConnectorType.REPOSITORY);
		this.defaultBranchName = defaultBranchName;
	}

	/** Returns the identifier of the connector. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** Returns the ID of the project the connector belongs to (may be null). */
	public String getProjectId() {
		return projectId;
	}

	/** Sets the ID of the project the connector belongs to. */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/** Returns the path within the repository to analyze. */
	protected String getPathSuffix() {
		return pathSuffix;
	}

	/** Returns the URL of the analyzed repository (location). */
	public abstract String getRepositoryUrl();

	/** Returns the class name of the change retriever of the connector. */
	protected abstract String getChangeRetrieverBlockName();

	/** Returns the class name of the content updater of the connector. */
	protected abstract String getContentUpdaterBlockName();

	/** Returns the name of the commit tree index of the connector. */
	protected String getCommitTreeName() {
		return getCommitTreeName(repositoryIdentifier);
	}

	/** Returns the name of the commit tree index of the connector with the given identifier. */
	protected static String getCommitTreeName(String repositoryIdentifier) {
		return CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier);
	}

	/** Returns the name of the timestamp adjustment index of the connector. */
	protected String getTimestampAdjustmentIndexName() {
		// E.g. the identifier "repo1" gives "repo1-timestamp-adjustments".
		return repositoryIdentifier + "-" + TIMESTAMP_ADJUSTMENTS_INDEX_PARAMETER;
	}

	/** Creates the indexes of the connector. */
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Created before the triggers, whose index parameters are renamed to these names.
		proxy.createProjectIndex(CommitTreeIndex.class, getCommitTreeName());
		proxy.createProjectIndex(TimestampAdjustmentIndex.class, getTimestampAdjustmentIndexName());
	}

	/** Adds the connector settings (the parameters of {@link AccountBasedRepositoryConnectorBase}) to the trigger. */
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// Throws ProjectConfigurationException, so a missing identifier or default branch stops
		// trigger creation even if validate was not run.
		checkNotEmpty(repositoryIdentifier, "Repository identifier");
		checkNotEmpty(defaultBranchName, "Default branch name");
		// Keys are "parameter.attribute" as declared in AccountBasedRepositoryConnectorBase, e.g.
		// "default-branch.value".
		trigger.addBlockParameter("connection-identifier.value", repositoryIdentifier);
		trigger.addBlockParameter("default-branch.value", defaultBranchName);
		trigger.addBlockParameter("branching.enabled", String.valueOf(branchingEnabled));
		// Empty values are left out so the processor keeps its defaults of "".
		addIfNotEmpty(trigger, "path-suffix.value", pathSuffix);
		addIfNotEmpty(trigger, "start.value", startRevision);
		addIfNotEmpty(trigger, "end.value", endRevision);
		trigger.addBlockParameters("code-include.pattern", codeIncludePatterns);
		trigger.addBlockParameters("code-exclude.pattern", codeExcludePatterns);
		trigger.addBlockParameters("test-code-include.pattern", testFileIncludePatterns);
		trigger.addBlockParameters("test-code-exclude.pattern", testFileExcludePatterns);
		trigger.addBlockParameters("branch-include.pattern", branchIncludePatterns);
		trigger.addBlockParameters("branch-exclude.pattern", branchExcludePatterns);
		trigger.addBlockParameters("report-mapping.value", analysisReportMappings);
		// Maps the generic index parameter names of the processors to this connector's own index
		// names, which contain the repository identifier.
		trigger.renameIndex(COMMIT_TREE_INDEX_PARAMETER, getCommitTreeName());
		trigger.renameIndex(TIMESTAMP_ADJUSTMENTS_INDEX_PARAMETER, getTimestampAdjustmentIndexName());
	}

	private static void addIfNotEmpty(TriggerBuilder trigger, String parameter, String value) {
		// The value is not trimmed, so a blank value is still passed on.
		if (value != null && !value.isEmpty()) {
			trigger.addBlockParameter(parameter, value);
		}
	}

	/**
	 * Creates the indexes and the change retriever and content updater triggers of the connector. The change retriever
	 * runs every {@link #pollingIntervalSeconds} seconds.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Indexes first, because the triggers refer to them by name.
		createIndexes(proxy);
		TriggerBuilder changeRetriever = new TriggerBuilder(loadProcessorClass(getChangeRetrieverBlockName()),
				ETriggerConcurrency.OUTPUT_ISOLATED);
		setCommonParameters(changeRetriever);
		// Only the change retriever is periodic; the content updater gets no period.
		changeRetriever.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));
		// Remembered for storeConfigurationData.
		changeRetrieverTriggerName = proxy.createTrigger(changeRetriever, repositoryIdentifier);

		TriggerBuilder contentUpdater = new TriggerBuilder(loadProcessorClass(getContentUpdaterBlockName()),
				ETriggerConcurrency.OUTPUT_ISOLATED);
		setCommonParameters(contentUpdater);
		// Both triggers get the same connector parameters.
		proxy.createTrigger(contentUpdater, repositoryIdentifier);
	}

	/**
	 * Stores configuration data of the connector after the project was created: registers the change retriever
	 * trigger for the repository identifier in the {@link RepositoryToTriggerMappingIndex}, so that notifications
	 * about the repository can start it.
	 */
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Nothing is registered unless configureProject ran before.
		if (changeRetrieverTriggerName == null) {
			return;
		}
		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		mappingIndex.insertMapping(repositoryIdentifier, changeRetrieverTriggerName);
	}

	private static Class<?> loadProcessorClass(String className) throws ProjectConfigurationException {
		try {
			// Block names must be fully qualified class names; loading the class also initializes
			// it.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new ProjectConfigurationException("Unknown processor " + className, e);
		}
	}

	/** Checks the settings of the connector: identifier, default branch and analyzed range. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Whitespace-only values count as empty.
		if (repositoryIdentifier == null || repositoryIdentifier.trim().isEmpty()) {
			throw new ConnectorValidationException("The repository identifier must not be empty.");
		}
		if (defaultBranchName == null || defaultBranchName.trim().isEmpty()) {
			throw new ConnectorValidationException("The default branch name must not be empty.");
		}
		validateRevisionOrDate(startRevision, "Start revision");
		validateRevisionOrDate(endRevision, "End revision");
	}

	/** Checks that a value given as date (yyyy-MM-dd) is a valid date; other values are taken as revisions. */
	protected static void validateRevisionOrDate(String value, String optionName) throws ConnectorValidationException {
		// Only values shaped like a date are parsed; everything else, e.g. "abc123", passes as a
		// revision.
		if (value == null || !value.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
			return;
		}
		try {
			// LocalDate.parse needs a two-digit month and day, so "2020-1-5" matches the shape
			// above but is rejected here, as is "2020-02-30".
			LocalDate.parse(value.trim());
		} catch (DateTimeParseException e) {
			throw new ConnectorValidationException("Invalid date for " + optionName + ": " + value, e);
		}
	}

	/** Fails if the value of the option is missing. */
	protected static void checkNotEmpty(String value, String optionName) throws ProjectConfigurationException {
		// Throws ProjectConfigurationException, unlike the checks in validate.
		if (value == null || value.trim().isEmpty()) {
			throw new ProjectConfigurationException("The option " + optionName + " must not be empty.");
		}
	}

	/** Joins the non-empty parts with "/" (without doubling slashes at the joints). */
	protected static String concatenateAllNonEmpty(String... parts) {
		StringBuilder result = new StringBuilder();
		for (String part : parts) {
			// Null or empty parts are skipped: ("a", "", "b") gives "a/b".
			if (part == null || part.isEmpty()) {
				continue;
			}
			if (result.length() == 0) {
				result.append(part);
				continue;
			}
			boolean endsWithSlash = result.charAt(result.length() - 1) == '/';
			boolean startsWithSlash = part.startsWith("/");
			// Only one slash is dropped at a joint: "base/" and "/sub" give "base/sub", as do
			// "base" and "sub" or "base/" and "sub".
			if (endsWithSlash && startsWithSlash) {
				result.append(part.substring(1));
			} else if (endsWithSlash || startsWithSlash) {
				result.append(part);
			} else {
				result.append('/').append(part);
			}
		}
		return result.toString();
	}
}
