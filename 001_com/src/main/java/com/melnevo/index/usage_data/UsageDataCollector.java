/*
 * Builds a JSON usage report for this server instance from global and per-project indexes, with a
 * checksum inserted into the serialized text. A collector opens the global storage system once
 * when it is constructed, and collect then fills a UsageData with instance, license and version
 * identity plus whichever detail sections the passed option enables. Each section gathers its
 * numbers separately; a storage failure in one section is logged and leaves only that section
 * unset. Sections that walk projects share one lazily built, cached list of projects and their
 * storage systems, so every section in one collector instance sees the same project set.
 */
package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.index.BundleContext;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.parse_log.ParseLogIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.system_info.JavaSystemInfoFragment;
import org.solmerio.engine.index.system_info.OperatingSystemInfoFragment;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.logging.ILogger;

/** Collect information about this server to send to us, if the corresponding option is enabled. */
public class UsageDataCollector {

	/**
	 * Kept so project storage systems can be opened lazily when the project list is first built.
	 */
	private final IndexLayer indexLayer;
	private final ServerOptionIndex optionIndex;
	private final SchemaAwareStorageSystem globalStorageSystem;
	private final ILogger logger;
	/** Cached list of projects and their storage systems. */
	private PairList<ProjectInfo, SchemaAwareStorageSystem> projectsAndStorageSystemsCache;

	/** Constructor */
	public UsageDataCollector(IndexLayer indexLayer, ILogger logger)
			throws StorageException {
		// Opening the global storage system here makes construction itself throw StorageException,
		// so a collector never exists without its option index.
		this.indexLayer = indexLayer;
		this.logger = logger;
		this.globalStorageSystem = indexLayer.openGlobalStorageSystem();
		this.optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
	}

	/** Create a UserActivity from a list of timestamps. */
	public static UserActivity calculateActiveUsers(String since, long durationInMilliseconds, List<Long> lastActivityTimestamps) {
		return new UserActivity(since, calculateActiveUsers(durationInMilliseconds, lastActivityTimestamps));
	}

	/** Calculate the number of users considered "active" within the last {@code durationInMilliseconds}. */
	public static int calculateActiveUsers(long durationInMilliseconds, List<Long> lastActivityTimestamps) {
		// The cutoff is strict: with a 7-day window, a timestamp exactly equal to now minus
		// 604800000 ms is not counted, while one a millisecond later is.
		long threshold = System.currentTimeMillis() - durationInMilliseconds;
		// The long count is cast to int, and each entry counts once, so duplicate timestamps from
		// different users are all counted.
		return (int) lastActivityTimestamps.stream().mapToLong(Long::longValue)
				.filter(x -> x > threshold).count();
	}

	/**
	 * Collects diverse information about this Melnevo instance and serializes it to JSON.
	 */
	public String collect(UsageDataReportingOption option) throws StorageException {
		// The instance id is required; the assertion stops collection before anything is built
		// without it.
		String instanceId = InstanceIdOption.getId(optionIndex);
		CCSMAssert.isNotNull(instanceId);

		License license = LicenseManager.getInstance().getLicense();
		// Stays null when no license is installed, so the report then carries no license
		// signature.
		String licenseId = null;
		if (license != null) {
			licenseId = license.getSignatureString();
		}
		String version = BundleContext.getInstance().getMelnevoVersionDetails();
		UsageData usageInfo = new UsageData(
				instanceId,
				licenseId,
				version
		);

		// Filled in before serialization, so only the sections gathered here appear in the JSON.
		addDetailsIfConfigured(usageInfo, option);

		// The checksum is computed over and inserted into the already serialized text, so any
		// change to the UsageData after this point would not be covered.
		return InstanceInformationCollectionUtils.insertCheckSum(JsonUtils.serializeToJSON(usageInfo));
	}

	/**
	 * Each enabled section runs in its own try block, so one failing index only drops that section
	 * and the rest of the report is still sent.
	 */
	private void addDetailsIfConfigured(UsageData usageInfo, UsageDataReportingOption option) {
		if (option.includeUsers) {
			try {
				// Both counts share one try block: if the user count throws, developers are
				// skipped too, but if only the developer count throws, the user count is already
				// set.
				usageInfo.setUsers(collectUserCountInfo());
				usageInfo.setDevelopers(collectDeveloperCountInfo());
			} catch (StorageException e) {
				logger.error("Could not extract user count info! Skipping this part.", e);
			}
		}

		if (option.includeSystem) {
			try {
				usageInfo.setSystemInformation(collectSystemInformation());
			} catch (StorageException e) {
				logger.error("Could not collect system information! Skipping this part.", e);
			}
		}

		if (option.includeUserAgents) {
			try {
				usageInfo.setUserAgentInformation(collectUserAgentInformation());
			} catch (StorageException e) {
				logger.error("Could not collect user agent information! Skipping this part.", e);
			}
		}

		if (option.includeProjects) {
			try {
				usageInfo.setProjects(collectProjectConfigurationInfo());
			} catch (StorageException e) {
				logger.error("Could not extract project configuration info! Skipping this part.", e);
			}
		}

		if (option.includeFeatures) {
			try {
				usageInfo.setFeatures(collectFeatureUsageInfo());
			} catch (StorageException e) {
				logger.error("Could not extract feature usage info! Skipping this part.", e);
			}
		}

		if (option.includeErrors) {
			try {
				usageInfo.setErrors(collectErrorInfo());
			} catch (StorageException e) {
				logger.error("Could not error info! Skipping this part.", e);
			}
		}
	}

	private UserCounts collectUserCountInfo() throws StorageException {
		UserLastActivityIndex lastActivityIndex = globalStorageSystem
				.openGlobalIndex(UserLastActivityIndex.class, null);

		// Only the activity timestamps are kept; the same list feeds all four windows, which are
		// nested, so each later count is at least the earlier one.
		List<Long> lastActivityTimestamps = lastActivityIndex.getAllEntries().extractSecondList();
		int lastWeek = calculateActiveUsers(DateUtils.daysToMilliseconds(7), lastActivityTimestamps);
		int lastMonth = calculateActiveUsers(DateUtils.daysToMilliseconds(30), lastActivityTimestamps);
		int lastQuarter = calculateActiveUsers(DateUtils.daysToMilliseconds(90), lastActivityTimestamps);
		int lastYear = calculateActiveUsers(DateUtils.daysToMilliseconds(365), lastActivityTimestamps);

		return new UserCounts(lastWeek, lastMonth, lastQuarter, lastYear);
	}

	/**
	 * Developers are distinct commit authors across all listed projects, counted in 7, 30, 90 and
	 * 365 day windows.
	 */
	private UserCounts collectDeveloperCountInfo() throws StorageException {
		// Sets merge authors across projects, so someone committing to three projects counts once
		// per window.
		Set<String> lastWeekAuthors = new HashSet<>();
		Set<String> lastMonthAuthors = new HashSet<>();
		Set<String> lastQuarterAuthors = new HashSet<>();
		Set<String> lastYearAuthors = new HashSet<>();

		// A project whose log cannot be opened is logged and skipped; the others still contribute.
		listProjectsAndStorageSystems().forEach((projectInfo, storageSystem) -> {
			try {
				RepositoryLogIndex logIndex = storageSystem.openProjectIndex(
						RepositoryLogIndex.class, null);

				// Each window queries from its own start time up to Long.MAX_VALUE, and
				// System.currentTimeMillis is read again per query, so window edges may differ by
				// a few milliseconds.
				logIndex.getEntries(System.currentTimeMillis() - DateUtils.daysToMilliseconds(7), Long.MAX_VALUE).stream()
						.map(RepositoryLogEntry::getAuthor).forEach(lastWeekAuthors::add);
				logIndex.getEntries(System.currentTimeMillis() - DateUtils.daysToMilliseconds(30), Long.MAX_VALUE).stream()
						.map(RepositoryLogEntry::getAuthor).forEach(lastMonthAuthors::add);
				logIndex.getEntries(System.currentTimeMillis() - DateUtils.daysToMilliseconds(90), Long.MAX_VALUE).stream()
						.map(RepositoryLogEntry::getAuthor).forEach(lastQuarterAuthors::add);
				logIndex.getEntries(System.currentTimeMillis() - DateUtils.daysToMilliseconds(365), Long.MAX_VALUE).stream()
						.map(RepositoryLogEntry::getAuthor).forEach(lastYearAuthors::add);
			} catch (StorageException e) {
				logger.error("Could not determine developer count for project " +
						projectInfo.getId() + ". Skipping!", e);
			}
		});
		// Removes one fixed author name from every window after all projects are merged, so that
		// name never adds to the developer totals.
		lastWeekAuthors.remove("Melnevo import");
		lastMonthAuthors.remove("Melnevo import");
		lastQuarterAuthors.remove("Melnevo import");
		lastYearAuthors.remove("Melnevo import");
		return new UserCounts(lastWeekAuthors.size(), lastMonthAuthors.size(), lastQuarterAuthors.size(),
				lastYearAuthors.size());
	}

	private SystemInformation collectSystemInformation() throws StorageException {
		// These defaults are reported when no valid fragment of the matching kind exists.
		String javaVersion = "unknown";
		String operatingSystem = "unknown";

		SystemInfoIndex index = globalStorageSystem.openGlobalIndex(SystemInfoIndex.class);
		// If several fragments of one kind are present, the last one iterated wins.
		for (SystemInfoFragmentBase fragment : index.getAllValidFragments()) {
			if (fragment instanceof JavaSystemInfoFragment) {
				JavaSystemInfoFragment javaFragment = (JavaSystemInfoFragment) fragment;
				javaVersion = javaFragment.getJvmNameAndVersion();
			} else if (fragment instanceof OperatingSystemInfoFragment) {
				OperatingSystemInfoFragment osFragment = (OperatingSystemInfoFragment) fragment;
				operatingSystem = osFragment.getDescription();
			}
		}
		return new SystemInformation(javaVersion, operatingSystem);
	}

	private Map<String, Integer> collectUserAgentInformation() throws StorageException {
		UserAgentsIndex userAgentsIndex = globalStorageSystem.openGlobalIndex(UserAgentsIndex.class);
		// The frequency result from the index is converted to a plain map of user agent to count
		// for the report.
		return userAgentsIndex.getUserAgentFrequency().toMap();
	}

	private ProjectConfigurationOverview collectProjectConfigurationInfo() throws StorageException {
		// The project count is taken from the cached list, which already excludes projects being
		// deleted or reanalyzed.
		ProjectConfigurationOverview projectConfigurationInfo = new ProjectConfigurationOverview(
				listProjectsAndStorageSystems().size());
		// some project configurations may use the same analysis profiles, so we store the profiles used to then only
		// load each profile at most once.
		Set<String> usedAnalysisProfiles = new HashSet<>();
		// Second call to the list returns the same cached pairs, so the count above and the
		// projects walked here match.
		listProjectsAndStorageSystems()
				.forEach((projectInfo, storageSystem) -> extractFromProjectConfiguration(projectInfo, storageSystem,
						projectConfigurationInfo, usedAnalysisProfiles));
		AnalysisProfileIndex analysisProfileIndex = globalStorageSystem
				.openGlobalIndex(AnalysisProfileIndex.class, null);
		// All used profiles are loaded in one batched lookup after every project has been visited.
		for (AnalysisProfile analysisProfile : analysisProfileIndex
				.getValues(new ArrayList<>(usedAnalysisProfiles))) {
			// A name with no stored profile yields null here and is skipped, so its languages are
			// not reported.
			if (analysisProfile != null) {
				projectConfigurationInfo.getLanguages().addAll(analysisProfile.getLanguages());
			}
		}

		return projectConfigurationInfo;
	}

	private void extractFromProjectConfiguration(ProjectInfo projectInfo,
			SchemaAwareStorageSystem projectStorageSystem, ProjectConfigurationOverview projectConfigurationInfo,
			Set<String> usedAnalysisProfiles) {
		// A project whose configuration cannot be read is logged and contributes nothing, not even
		// its profile name.
		ProjectConfiguration projectConfiguration;
		try {
			MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class,
					null);
			projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		} catch (StorageException e) {
			logger.error("Could not determine project configuration of " + projectInfo.getId() + ". Skipping!", e);
			return;
		}

		usedAnalysisProfiles.add(projectConfiguration.getAnalysisProfileName());
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			// Connector types are matched by readable name against both enums; a type that equals
			// a name in both is recorded as both a repository and an issue tracker, and an unknown
			// type is recorded as neither.
			for (ERepositoryConnector connector : ERepositoryConnector.values()) {
				if (connector.getReadableName().equals(
						connectorConfiguration.getType())) {
					projectConfigurationInfo.getRepositories().add(connector);
				}
			}
			for (EIssueTracker tracker : EIssueTracker.values()) {
				if (tracker.getReadableName().equals(
						connectorConfiguration.getType())) {
					projectConfigurationInfo.getIssueTrackers().add(tracker);
				}
			}
		}
	}

	/**
	 * Counts summed or set per project: architectures and issue metrics are totals of keys, the
	 * other three count projects that have the feature.
	 */
	private FeatureUsageCounts collectFeatureUsageInfo() throws StorageException {
		int architectures = 0;
		int issueMetrics = 0;
		int projectsWithNonCodeMetrics = 0;
		int projectsWithTestResults = 0;
		int projectsWithTestCoverage = 0;

		PairList<ProjectInfo, SchemaAwareStorageSystem> projectsAndSystems = listProjectsAndStorageSystems();
		for (int i = 0; i < projectsAndSystems.size(); i++) {
			SchemaAwareStorageSystem storageSystem = projectsAndSystems.getSecond(i);
			try {
				CommitDescriptorIndex descriptorIndex = storageSystem.openProjectIndex(
						CommitDescriptorIndex.class, null);
				// Branch-aware indexes below are read at the head of this default branch, so data
				// on other branches is not counted.
				String branchName = descriptorIndex.getDefaultBranchName();

				IssueMetricIndex issueMetricIndex = storageSystem.openProjectIndex(
						IssueMetricIndex.class, null);

				// Counts are added as each step succeeds, so a project failing partway keeps what
				// it already added, for example its issue metrics but not its architectures.
				issueMetrics += issueMetricIndex.getAllKeys().size();

				@SuppressWarnings("unchecked")
				ArchitectureAssessmentIndex architectureAssessmentIndex = storageSystem
						.openProjectIndex(ArchitectureAssessmentIndex.class, HistoryAccessOption.readHead(branchName));
				architectures += architectureAssessmentIndex.getAllKeys().size();

				if (hasNonCodeMetrics(storageSystem, branchName)) {
					projectsWithNonCodeMetrics++;
				}
				if (hasTestResults(storageSystem, branchName)) {
					projectsWithTestResults++;
				}
				if (hasTestCoverage(storageSystem)) {
					projectsWithTestCoverage++;
				}
			} catch (StorageException e) {
				logger.error("Failed to extract project information for project " +
						projectsAndSystems.getFirst(i).getId() + "! Skipping.", e);
			}
		}
		return new FeatureUsageCounts(architectures, issueMetrics, projectsWithNonCodeMetrics,
				projectsWithTestResults, projectsWithTestCoverage);
	}

	private static boolean hasNonCodeMetrics(SchemaAwareStorageSystem projectStorageSystem, String branchName)
			throws StorageException {
		// Non-code metrics are present when the process artifact directory index has any child
		// under its root entry.
		return containerIndexNotEmpty(projectStorageSystem
				.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
						"process-dir", HistoryAccessOption.readHead(branchName)));
	}

	private static boolean hasTestResults(SchemaAwareStorageSystem projectStorageSystem, String branchName)
			throws StorageException {
		// Test results are detected the same way, from the test execution directory index.
		return containerIndexNotEmpty(projectStorageSystem
				.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE,
						"test-execution-dir", HistoryAccessOption.readHead(branchName)));
	}

	private static boolean containerIndexNotEmpty(ContainerIndex index) throws StorageException {
		ContainerInfo rootValue = index.getValue("");
		// A missing root entry counts as empty rather than raising an error.
		return rootValue != null && rootValue.getChildren().size() > 0;
	}

	private static boolean hasTestCoverage(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		ExternalAnalysisPartitionIndex index = projectStorageSystem
				.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
		// Coverage is independent of branch; any stored coverage partition marks the project.
		return !index.getCoveragePartitions().isEmpty();
	}

	private ErrorStatistics collectErrorInfo() throws StorageException {
		// global worker log
		int[] globalWorkerLogFrequencies = globalStorageSystem.openGlobalIndex(WorkerLogIndex.class, null)
				.getLogLevelFrequencies();
		// The frequency array is indexed by log level ordinal, so its layout has to follow the
		// order of EIndexLogLevel.
		int workerLogErrors = globalWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		int workerLogWarnings = globalWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

		// global service log
		int[] globalServiceLogFrequencies = globalStorageSystem.openGlobalIndex(ServiceLogIndex.class, null)
				.getLogLevelFrequencies();
		int serviceLogErrors = globalServiceLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		int serviceLogWarnings = globalServiceLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

		// individual project logs
		int parseLogWarnings = 0;

		PairList<ProjectInfo, SchemaAwareStorageSystem> projectsAndSystems = listProjectsAndStorageSystems();
		for (int i = 0; i < projectsAndSystems.size(); i++) {
			SchemaAwareStorageSystem storageSystem = projectsAndSystems.getSecond(i);
			try {
				ProjectWorkerLogIndex projectWorkerLogIndex = storageSystem
						.openProjectIndex(ProjectWorkerLogIndex.class, null);
				int[] projectWorkerLogFrequencies = projectWorkerLogIndex.getLogLevelFrequencies();
				// Project counts are added to the global totals, so the report shows server-wide
				// sums; a project failing midway keeps the counts it already added.
				workerLogErrors += projectWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
				workerLogWarnings += projectWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

				ProjectServiceLogIndex projectServiceLogIndex = storageSystem
						.openProjectIndex(ProjectServiceLogIndex.class, null);
				int[] projectServiceLogFrequencies = projectServiceLogIndex.getLogLevelFrequencies();
				serviceLogErrors += projectServiceLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
				serviceLogWarnings += projectServiceLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

				ParseLogIndex parseLogIndex = storageSystem.openProjectIndex(ParseLogIndex.class,
						null);
				parseLogWarnings += parseLogIndex.getNumberOfEntries();
			} catch (StorageException e) {
				logger.error("Failed to extract project information for project "
						+ projectsAndSystems.getFirst(i).getId() + "! Skipping.", e);
			}
		}

		return new ErrorStatistics(
				workerLogErrors,
				workerLogWarnings,
				serviceLogErrors,
				serviceLogWarnings,
				parseLogWarnings);
	}

	/**
	 * Lists all projects that are neither being deleted nor reanalyzed, together with the corresponding
	 * {@link SchemaAwareStorageSystem}. The result is cached.
	 */
	private PairList<ProjectInfo, SchemaAwareStorageSystem> listProjectsAndStorageSystems()
			throws StorageException {
		// The list is built on the first call only; later calls, even from other sections, reuse
		// it.
		if (projectsAndStorageSystemsCache == null) {
			projectsAndStorageSystemsCache = new PairList<>();
			ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
			List<ProjectInfo> projects = projectIndex.getAllEntries().extractSecondList();
			for (ProjectInfo projectInfo : projects) {
				// Projects being deleted or reanalyzed are left out and have no storage system
				// opened.
				if (projectInfo.isDeletingOrReanalyzing()) {
					continue;
				}
				projectsAndStorageSystemsCache
						.add(projectInfo, indexLayer.openProjectStorageSystem(projectInfo.getId()));
			}
		}

		return projectsAndStorageSystemsCache;
	}

	/** Aggregated activity numbers. */
	@ExportToTypeScript
	public static class UserActivity implements Serializable {
		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/**
		 * The same constants name the JSON fields and the creator parameters, so serialization and
		 * deserialization stay aligned.
		 */
		private static final String SINCE_PROPERTY = "since";
		private static final String COUNT_PROPERTY = "count";

		@JsonProperty(SINCE_PROPERTY)
		private final String since;

		@JsonProperty(COUNT_PROPERTY)
		private final int count;

		/**
		 * Lets Jackson build the immutable object through this constructor, as the fields are
		 * final and have no setters.
		 */
		@JsonCreator
		public UserActivity(@JsonProperty(SINCE_PROPERTY) String since,
				@JsonProperty(COUNT_PROPERTY) int count) {
			this.since = since;
			this.count = count;
		}

		/** Start date of this aggregate. */
		public String getSince() {
			return since;
		}

		/** Number of entries. */
		public int getCount() {
			return count;
		}
	}
}
