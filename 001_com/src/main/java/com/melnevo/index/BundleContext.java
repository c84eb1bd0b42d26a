/*
 * Builds the one process-wide bundle context: each construction computes a version string, but
 * only the first, holding the class lock, becomes the shared instance and fills the global
 * registries. It registers, in a fixed order, global indices, server, user and project options,
 * configuration contributors and license-gated connector descriptors, file loaders keyed by
 * extension, storage migrations, discovered services, Simulink block lookup maps and, if audit is
 * licensed, extra checks. The constructor and the static synchronized getInstance both lock on the
 * class, so a caller of getInstance waits until a running registration pass has finished and then
 * gets that first instance.
 */
package com.melnevo.index;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.audit.checks.CatchSpecificExceptionCheck;
import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.backup.snapshot.AutoStorageSnapshotOption;
import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.index.configuration.tools.AnalysisToolsContributor;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.MetricThresholdConfigurationLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;
import com.melnevo.index.fileloaders.MelnevoBackupFileLoader;
import com.melnevo.index.issues.github.GitHubBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.jira.JiraBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.rtc.RtcBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.melnevo.CommitMessageIssueTrackerConnectorDescriptor;
import com.melnevo.index.issues.tfs.TfsWorkItemTrackerConnectorDescriptor;
import com.melnevo.index.migration.MigrateVersion12AnalysisProfiles;
import com.melnevo.index.migration.MigrateVersion23IntroduceBaseClass;
import com.melnevo.index.migration.MigrateVersion42DotNetVersionIndex;
import com.melnevo.index.migration.MigrateVersion43BlacklistIndex;
import com.melnevo.index.migration.MigrateVersion44DotnetMappingIndex;
import com.melnevo.index.migration.MigrateVersion49ProjectOptions;
import com.melnevo.index.migration.MigrateVersion53TestExecution;
import com.melnevo.index.migration.MigrateVersion55ServiceLoadEntry;
import com.melnevo.index.migration.MigrateVersion70FindingIdentificationIndex;
import com.melnevo.index.migration.blacklisttype.MigrateVersion51BlacklistInfos;
import com.melnevo.index.migration.ext_main_branch_v63.MigrateVersion63RemoveExtMainBranchFromBranchedStore;
import com.melnevo.index.migration.ext_main_branch_v63.MigrateVersion63RemoveExtMainBranchFromUnBranchedStore;
import com.melnevo.index.migration.external_credentials_v47.MigrateVersionV47ExternalCredentialsIndex;
import com.melnevo.index.migration.permissions_v45.MigrateVersion45PermissionIndex;
import com.melnevo.index.migration.permissions_v62.MigrateVersion62PermissionIndex;
import com.melnevo.index.migration.permissions_v67.MigrateVersion67SupportRequestPermission;
import com.melnevo.index.migration.permissions_v69.MigrateVersion69PermissionIndex;
import com.melnevo.index.migration.v48_external_analysis_result.MigrateV48ExternalAnalysisResult;
import com.melnevo.index.migration.v54_test.MigrateVersion54ExternalAnalysisTestUniformPaths;
import com.melnevo.index.migration.v66_multifilerangecoverage.MigrateVersion66ExternalAnalysisMultiFileRangeCoverage;
import com.melnevo.index.migration.v78_multifilerangecoverage.MigrateVersion78ExternalAnalysisMultiFileRangeCoverage;
import com.melnevo.index.monitoring.MonitoringReportingOption;
import com.melnevo.index.option.FindingsBaseliningOption;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.index.precommit.PreCommitLimitsOption;
import com.melnevo.index.repository.artifactory.ArtifactoryRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitPrivateKeyOption;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnectorDescriptor;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.tfs.TfsRepositoryConnectorDescriptor;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.index.sap.SAPSystemOption;
import com.melnevo.index.simulink.option.SimulinkOpaqueLibrariesOption;
import com.melnevo.index.task.TaskNotificationOption;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;
import com.melnevo.index.tracking.PartitionTrackingGroupsOption;
import com.melnevo.index.usage_data.UsageDataReportingOption;

import eu.cqse.check.framework.core.registry.CheckRegistry;
import eu.cqse.check.framework.scanner.ELanguage;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.simulink.builder.SimulinkRegistry;
import org.xml.sax.InputSource;

/** List of dynamically registered bundle entries. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BundleContext extends BundleContextBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The single instance of the context. */
	private static BundleContext instance;

	// Computed per instance in the constructor before the singleton check, so later,
	// non-registering instances still carry their own copy of the same string.
	private final String melnevoVersionDetails;

	public BundleContext() {

		// Runs outside the synchronized block; it only reads a classpath resource and touches no
		// shared registry, so it needs no lock.
		this.melnevoVersionDetails = readMelnevoVersionDetails();

		// Only the first instance performs the registrations.

		synchronized (BundleContext.class) {

			// A second construction lands here after the first has set the instance and, holding
			// the same lock, finished every registration, so it returns without registering
			// anything twice.
			if (instance != null) {
				return;
			}

			// The instance is published before the registration steps run; other threads still
			// cannot observe it early, because getInstance needs the class lock that this block
			// holds.
			instance = this;

			// The steps below run in this sequence for every first construction; the rest of this
			// class never calls them, so reordering here changes the order in which the registries
			// are filled.
			registerGlobalIndices();
			registerOptions();
			registerConfiguration();
			registerFileLoaders();
			registerMigrations();
			// Service discovery runs after options, configuration, file loaders and migrations
			// have been registered, and before the Simulink maps and audit checks are loaded.
			ServiceRegistry.getInstance().findAndRegisterServices();

			loadSimulinkLookupFiles();
			registerAuditCustomChecksIfLicensed();
		}
	}

	/** Creates the default secret key used for the encrypted storage. */
	public static SecretKeySpec getDefaultKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Passes a fixed string literal to EncryptedStorageHandler.createKey on every call rather
		// than caching a key; the checked exceptions come from that call and are passed to the
		// caller.
		return EncryptedStorageHandler.createKey("<default-storage-key>");
	}

	/**
	 * Returns the Melnevo version details.
	 * 
	 * @see EMelnevoVersion#CURRENT_VERSION
	 */
	public String getMelnevoVersionDetails() {
		return melnevoVersionDetails;
	}

	private String readMelnevoVersionDetails() {
		// For example, a version file holding "build-7" gives "Version " + the current version
		// constant + " (build-7)"; with no readable file the parenthesised part is "Developer
		// Version".
		return "Version " + EMelnevoVersion.CURRENT_VERSION + " (" + readVersionFile().orElse("Developer Version")
				+ ")";
	}

	// Returns empty in two distinct ways: silently when the resource is absent, and after logging
	// an error when it exists but cannot be read.
	private Optional<String> readVersionFile() {
		String versionFile = "/version.txt";
		// Checking existence first keeps the normal case of a build without the file from logging
		// an error.
		if (!Resource.exists(getClass(), versionFile)) {
			return Optional.empty();
		}
		try {
			// Content is trimmed, so surrounding whitespace or a trailing newline in the file does
			// not end up inside the parentheses.
			return Optional.of(Resource.of(getClass(), versionFile).getContent().trim());
		} catch (ResourceException e) {
			LOGGER.error("Unable to read Melnevo version details from file.", e);
			return Optional.empty();
		}
	}

	/** Registers all global indices. */
	private static void registerGlobalIndices() {
		// The crawler collects the index definitions and the schema registry receives them in a
		// single call.
		GlobalSchemaRegistry.getInstance()
				.registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/** Registers all options. */
	private static void registerOptions() {
		// Server, user and project options go to three separate registries; a descriptor only
		// appears in the scope of the registry it is added to.
		registerServerOptions();
		registerUserOptions();
		registerProjectOptions();
	}

	/** Registers all server options. */
	private static void registerServerOptions() {

		// Each call passes a key, a display label, the option class and two flags; the flag values
		// below are copied as they stand, so check each registry's meaning of them before changing
		// one.
		ServerOptionRegistry r = ServerOptionRegistry.getInstance();
		r.registerOptionDescriptor("schedule.backup",
				"Automatic backup", AutoBackupOption.class, false, false);
		r.registerOptionDescriptor("schedule.snapshot-backup",
				"Automatic storage system snapshots", AutoStorageSnapshotOption.class, false, false);
		r.registerOptionDescriptor("usage-data-reporting",
				"Usage Data Reporting", UsageDataReportingOption.class, false, false);
		// The fifth argument is true exactly when the monitoring upload feature toggle is
		// disabled, so it is evaluated once at registration time, not on each use.
		r.registerOptionDescriptor("monitoring-reporting",
				"Monitoring Data Reporting", MonitoringReportingOption.class, false,
				!EFeatureToggle.ENABLE_MONITORING_UPLOAD.isEnabled());
		r.registerOptionDescriptor("late.upload.schedule",
				"Late External Upload Processing", LateExternalUploadScheduleOption.class, false, false);
		// Both ABAP descriptors take their fifth argument from the ABAP language license, read
		// once here; a license change later does not update these registrations.
		r.registerOptionDescriptor("sap.abap.global",
				"SAP ABAP System Connections - Global Settings", GlobalSapSystemConnectionOption.class, false,
				!LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
		// Unlike the global ABAP settings, this descriptor passes true as its fourth argument.
		r.registerOptionDescriptor("sap.abap.system",
				"SAP ABAP System Connection", AbapSystemDescription.class, true,
				!LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
		r.registerOptionDescriptor("precommit.limit.options", "Pre-Commit Limits",
				PreCommitLimitsOption.class, false, false);
		// Also passes true as its fourth argument, like the ABAP system connection, while its
		// fifth stays false.
		r.registerOptionDescriptor("git.privatekey", "Git Private Key",
				GitPrivateKeyOption.class, true, false);
	}

	/** Registers all user options. */
	private static void registerUserOptions() {

		// Both user options pass true as their fifth argument; the baselining option also passes
		// true as its fourth.
		UserOptionRegistry r = UserOptionRegistry.getInstance();
		r.registerOptionDescriptor("findings.baselining",
				"Findings baselining", FindingsBaseliningOption.class, true, true);
		r.registerOptionDescriptor("tasks.mail.notifications", "Task Notification Settings",
				TaskNotificationOption.class, false, true);
	}

	/** Registers all project options. */
	private static void registerProjectOptions() {

		// Every project option here passes false for both flags; the review baseline label itself
		// warns that changing its value needs a full re-analysis.
		ProjectOptionRegistry r = ProjectOptionRegistry.getInstance();
		r.registerOptionDescriptor("sap.system",
				"SAP System Connection", SAPSystemOption.class, false, false);
		r.registerOptionDescriptor("simulink.opaque-libraries",
				"Opaque Libraries", SimulinkOpaqueLibrariesOption.class, false, false);
		/* @formatter:off */
		r.registerOptionDescriptor("review.baseline", "Code Review Baseline Date. "
				+ "When changing this value, a full re-analysis of the project is necessary.",
				CodeReviewBaselineOption.class, false, false);
		/* @formatter:on */
		r.registerOptionDescriptor("threshold.configurations", "Threshold Configuration List",
				ProjectThresholdConfigurationsOption.class, false, false);
		r.registerOptionDescriptor("partition.tracking-groups", "Partition tracking groups",
				PartitionTrackingGroupsOption.class, false, false);
	}

	/** Registers all configuration contributors. */
	private static void registerConfiguration() {

		// Both contributors are added unconditionally; connector descriptors follow and are mostly
		// license-gated.
		ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
		ConfigRegistry.getInstance().addContributor(new AnalysisToolsContributor());

		// Repository connectors are registered before issue trackers; both go to the same
		// ConfigRegistry.
		registerRepositoryConnectors();
		registerIssueTrackers();
	}

	/** Register issue trackers if licensed. */
	private static void registerIssueTrackers() {

		// Each call resolves to the EIssueTracker overload of registerIfLicensed because of the
		// enum type of its second argument.
		registerIfLicensed(JiraBugTrackerConnectorDescriptor.class, EIssueTracker.JIRA);
		registerIfLicensed(TfsWorkItemTrackerConnectorDescriptor.class, EIssueTracker.TFS);
		registerIfLicensed(GitHubBugTrackerConnectorDescriptor.class, EIssueTracker.GITHUB);
		registerIfLicensed(RtcBugTrackerConnectorDescriptor.class, EIssueTracker.RTC);

		// Always register the commit message self tracker
		ConfigRegistry.getInstance().addConnectorDescriptor(
				CommitMessageIssueTrackerConnectorDescriptor.class);
	}

	/** Register repository connectors if licensed. */
	private static void registerRepositoryConnectors() {

		// Each call resolves to the ERepositoryConnector overload; unlicensed connectors are
		// skipped, so their descriptors never reach the registry.
		registerIfLicensed(GitRepositoryConnectorDescriptor.class, ERepositoryConnector.GIT);
		registerIfLicensed(ArtifactoryRepositoryConnectorDescriptor.class, ERepositoryConnector.ARTIFACTORY);
		registerIfLicensed(TfsRepositoryConnectorDescriptor.class, ERepositoryConnector.TFS);
		registerIfLicensed(GerritRepositoryConnectorDescriptor.class, ERepositoryConnector.GERRIT);
		registerIfLicensed(GitHubRepositoryConnectorDescriptor.class, ERepositoryConnector.GITHUB);
		registerIfLicensed(BitbucketCloudRepositoryConnectorDescriptor.class, ERepositoryConnector.BITBUCKET);
		registerIfLicensed(BitbucketServerRepositoryConnectorDescriptor.class,
				ERepositoryConnector.BITBUCKET_SERVER);
		registerIfLicensed(GitLabRepositoryConnectorDescriptor.class, ERepositoryConnector.GITLAB);
		registerIfLicensed(AzureDevOpsGitRepositoryConnectorDescriptor.class,
				ERepositoryConnector.AZURE_DEVOPS_GIT);
	}

	/**
	 * Registers a connector descriptor if the respective
	 * {@link EIssueTracker} is licensed.
	 */
	private static void registerIfLicensed(Class<? extends ConnectorDescriptorBase> connectorDescriptor,
			EIssueTracker issueTracker) {

		// The license is checked once, at registration; a descriptor skipped here stays absent
		// until another registration pass.
		if (LicenseManager.getInstance().isLicensed(issueTracker)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/**
	 * Registers a connector descriptor if the respective {@link ERepositoryConnector} is
	 * licensed.
	 */
	private static void registerIfLicensed(Class<? extends RepositoryConnectorDescriptorBase> connectorDescriptor,
			ERepositoryConnector repositoryConnector) {

		// Same gate as the issue tracker overload, but it asks the license manager about a
		// repository connector value instead.
		if (LicenseManager.getInstance().isLicensed(repositoryConnector)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/** Registers all file loaders. */
	private static void registerFileLoaders() {

		// Keys are file extensions without a dot; each maps to the loader class registered for
		// that extension.
		FileLoaderRegistry.getInstance().registerFileLoader(
				"tsanalysisprofile", AnalysisProfileLoader.class);

		FileLoaderRegistry.getInstance().registerFileLoader(
				"tsthresholds", MetricThresholdConfigurationLoader.class);

		FileLoaderRegistry.getInstance().registerFileLoader(
				"tsproject", ProjectFileLoader.class);

		// Plain zip archives are handed to the backup loader.
		FileLoaderRegistry.getInstance().registerFileLoader(
				"zip", MelnevoBackupFileLoader.class);
	}

	/** Registers all migrations. */
	private static void registerMigrations() {
		// Global migrators are keyed by a global index name; project migrators below are keyed by
		// a per-project index name, and several keys receive more than one migrator.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(
				"analysis-profiles", new MigrateVersion12AnalysisProfiles());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator(
				"metric-threshold-configurations", new MigrateVersion23IntroduceBaseClass());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(
				"dot-net-program-versions", new MigrateVersion42DotNetVersionIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(
				"finding-blacklist-staging", new MigrateVersion43BlacklistIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerProjectMigrator("dot-net-method-mappings", new MigrateVersion44DotnetMappingIndex());
		// Multi-store migrators take no index name, unlike the keyed registrations around them.
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerGlobalMultiStoreMigrator(new MigrateVersion45PermissionIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerGlobalMultiStoreMigrator(new MigrateVersionV47ExternalCredentialsIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerProjectMigrator("external-analysis-results", new MigrateV48ExternalAnalysisResult());
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerProjectMigrator("project-options", new MigrateVersion49ProjectOptions());
		// The second migrator registered for this index, after the one added for version 43.
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerProjectMigrator("finding-blacklist-staging", new MigrateVersion51BlacklistInfos());
		// "external-analysis-results" collects migrators for versions 48, 53, 54, 66 and 78 here,
		// plus one more from the branch removal step.
		StorageMigrationRegistry.MELNEVO_INSTANCE
				.registerProjectMigrator("external-analysis-results", new MigrateVersion53TestExecution());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion54ExternalAnalysisTestUniformPaths());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("service-load",
				new MigrateVersion55ServiceLoadEntry());
		// "permissions" receives the version 62, 67 and 69 migrators in that order.
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("permissions",
				new MigrateVersion62PermissionIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion66ExternalAnalysisMultiFileRangeCoverage());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("permissions",
				new MigrateVersion67SupportRequestPermission());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerGlobalMigrator("permissions",
				new MigrateVersion69PermissionIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("finding-identification",
				new MigrateVersion70FindingIdentificationIndex());
		StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator("external-analysis-results",
				new MigrateVersion78ExternalAnalysisMultiFileRangeCoverage());
		// Runs last, so the version 63 migrators are registered after those for later versions
		// such as 78.
		registerExtMainBranchRemovalMigrations();
	}

	// Registers the version 63 migration that removes the external main branch, using the
	// branched-store variant for six indices and the unbranched variant for one.
	private static void registerExtMainBranchRemovalMigrations() {
		// Each iteration creates its own migrator instance, so no instance is shared between index
		// names.
		for (String branchedIndex : Arrays.asList("external-analysis-results", "pre-commit-staging",
				"element-review-uploads", "external-architecture-uploads", "dot-net-method-mappings",
				"finding-blacklist-staging")) {
			StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(branchedIndex,
					new MigrateVersion63RemoveExtMainBranchFromBranchedStore());
		}
		// A one-element list keeps this loop in the same shape as the branched one; its only
		// migrator is built with the argument true.
		for (String unBranchedIndex : Collections.singletonList("dot-net-program-versions")) {
			StorageMigrationRegistry.MELNEVO_INSTANCE.registerProjectMigrator(unBranchedIndex,
					new MigrateVersion63RemoveExtMainBranchFromUnBranchedStore(true));
		}
	}

	/** Loads SimulinkSources. */
	private static void loadSimulinkLookupFiles() {
		// Use the Simulink registry's class for resource loading
		Class<SimulinkRegistry> bundleContext = SimulinkRegistry.class;

		// Load DefaultBlockLabelLookupMap and overload it with
		// userBlockLabelLookupMap.
		InputSource inputSource = new InputSource(
				Resource.of(bundleContext, "simulink-blocks/default_blockLabelLookupMap.xml").getAsStream());
		// The default map is loaded first so that the user map read next is applied on top of it
		// in the same registry.
		SimulinkRegistry.getInstance().loadSimulinkSource(inputSource);

		// The variable is reused for the second stream; each InputSource is handed to the registry
		// right after it is created.
		inputSource = new InputSource(Resource.of(bundleContext,
				"simulink-blocks/user_blockLabelLookupMap.xml").getAsStream());
		SimulinkRegistry.getInstance().loadSimulinkSource(inputSource);
	}

	/**
	 * Returns the unique bundle context instance. Asserts that the instance is
	 * not null and thus initialization was successful.
	 */
	public synchronized static BundleContext getInstance() {
		// Relies on the base class check to flag the case where no BundleContext has been
		// constructed yet, before returning the instance.
		assertInstanceIsNotNull(instance);
		return instance;
	}

	// Registers additional audit checks only when the license manager reports audit as licensed;
	// otherwise nothing is added.
	private static void registerAuditCustomChecksIfLicensed() {
		if (LicenseManager.getInstance().isAuditLicensed()) {
			// The check registry is given a package name taken from a known check class, not a
			// list of classes, and uses the service loader to find the checks in that package.
			CheckRegistry.getInstance().registerChecksByServiceLoader(
					CatchSpecificExceptionCheck.class.getPackage().getName());
		}
	}
}
