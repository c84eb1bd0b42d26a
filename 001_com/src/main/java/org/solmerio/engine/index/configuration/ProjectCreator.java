/*
 * Turns a project configuration into a stored, registered project. createProject resolves the
 * analysis profile, asks ConfigRegistry for the configuration template of the profile's languages
 * and tools, and copies the profile's option values into it. It then loads the connectors and lets
 * each applicable configuration (ordered so required ones come first), then each connector, record
 * indexes, triggers and schemas in one shared ProjectCreationProxy. Trigger processors and the
 * threshold order are checked before storeProject runs. storeProject writes the schema,
 * configuration, setup, metric schemas, findings assessments and thresholds, and registers the
 * project in the global project index as its last step.
 */
package org.solmerio.engine.index.configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import eu.cqse.check.framework.core.EFindingEnablement;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.ProjectSetup;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.findings.FindingsSchema;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.thresholds.MetricThresholdConfigurationWithTimeSpecification;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;

/**
 * Creates a project from its {@link ProjectConfiguration}: the analysis configurations of its
 * analysis profile and its connectors set up the project's indexes and triggers (see
 * {@link ProjectCreationProxy}), which are then stored in the project's storage system.
 */
public class ProjectCreator {

	/** Name of the index with the metric schema of the code. */
	public static final String METRIC_SCHEMA_INDEX_NAME = "metric-schema";

	/** The index layer the project is created in. */
	private final IndexLayer indexLayer;

	/** Loads the processors of the triggers. */
	private final SpecificationLoader specificationLoader;

	/** Initialization context of the connectors. */
	private final ConfigurationInitializationContext context;

	/** Constructor. */
	public ProjectCreator(IndexLayer indexLayer, SpecificationLoader specificationLoader, Optional<String> username,
			ConfigurationInitializationContext.EInitializationReason reason) {
		this.indexLayer = indexLayer;
		this.specificationLoader = specificationLoader;
		// One context is shared by every connector this creator loads; it carries the username and
		// the reason for initialization.
		this.context = new ConfigurationInitializationContext(indexLayer, username, reason);
	}

	/** Validates the connectors and creates the project; the scheduler is told to reload. */
	public void createProject(ProjectConfiguration configuration)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// Both flags are true here, so connectors are validated, which may contact their servers.
		createProject(configuration, true, true);
	}

	/**
	 * Creates the project.
	 *
	 * @param validateConnectors
	 *            whether the connectors are validated (which may contact their servers)
	 * @param notifyScheduler
	 *            whether the scheduler is told to reload its projects afterwards
	 */
	public void createProject(ProjectConfiguration configuration, boolean validateConnectors, boolean notifyScheduler)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// The global storage system is handed to the contributors, which keep it for their
		// factories.
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		// An embedded profile takes precedence over the profile named in the configuration.
		AnalysisProfile profile = determineProfile(configuration);

		ConfigurationTemplate template = ConfigRegistry.getInstance()
				.createConfigurationTemplate(profile.getLanguages(), profile.getTools(), globalStorageSystem);
		// The profile's values are put into the template's items before any configuration or
		// connector configures the project.
		applyProfile(template, profile);

		List<ConnectorDescriptorBase> connectors = new ArrayList<>();
		for (ConnectorConfiguration connectorConfiguration : configuration.getConnectors()) {
			ConnectorDescriptorBase connector = ConnectorUtils.loadConnector(connectorConfiguration, context,
					configuration.getId());
			// With validation off, loaded connectors are used as they are.
			if (validateConnectors) {
				ConnectorUtils.validateConnector(connector);
			}
			connectors.add(connector);
		}

		ProjectCreationProxy proxy = new ProjectCreationProxy(configuration.getId(), profile.getLanguages());
		// All analysis configurations configure the proxy before any connector does.
		for (AnalysisConfigurationBase analysisConfiguration : orderByRequirements(template.getApplicableConfigurations())) {
			analysisConfiguration.configureProject(proxy);
		}
		for (ConnectorDescriptorBase connector : connectors) {
			connector.configureProject(proxy);
		}
		// This runs after both loops, so triggers registered by connectors are checked as well.
		checkProcessorsExist(proxy);
		// The threshold order is validated against the code metric schema the proxy built, so it
		// must follow the configureProject calls; the threshold exception is rethrown as a
		// ProjectConfigurationException with the same message.
		if (configuration.getMetricThresholdConfiguration() != null) {
			try {
				configuration.getMetricThresholdConfiguration()
						.validateThresholdOrder(proxy.getCodeMetricSchema().getSchema());
			} catch (MetricThresholdConfigurationException e) {
				throw new ProjectConfigurationException(e.getMessage(), e);
			}
		}

		// The resolved profile is embedded before storing, so the stored configuration carries the
		// profile used even when it was looked up by name.
		configuration.setEmbeddedProfile(profile);
		storeProject(configuration, proxy);
		// The scheduler is told to reload only after the project is fully stored.
		if (notifyScheduler) {
			SchedulerCommunicator.sendSchedulerCommand(indexLayer.getMessageBroker(), ESchedulerCommand.RELOAD,
					configuration.getId());
		}
	}

	/** Returns the profile embedded in the configuration or else the stored profile it names. */
	private AnalysisProfile determineProfile(ProjectConfiguration configuration)
			throws StorageException, ProjectConfigurationException {
		if (configuration.getEmbeddedProfile() != null) {
			return configuration.getEmbeddedProfile();
		}
		// The name is looked up in the analysis profile index; a null result means the profile is
		// missing.
		AnalysisProfile profile = indexLayer.openAnalysisProfileIndex().getValue(configuration.getAnalysisProfileName());
		if (profile == null) {
			throw new ProjectConfigurationException("Analysis profile " + configuration.getAnalysisProfileName()
					+ " of project " + configuration.getId() + " does not exist.");
		}
		return profile;
	}

	/** Sets the values of the template's items from the profile. */
	private static void applyProfile(ConfigurationTemplate template, AnalysisProfile profile)
			throws ProjectConfigurationException {
		// A group whose name has no descriptor in the template is skipped silently. A null option
		// value leaves the item's current value. If several indicators hold a group of the same
		// name, the value from the later one wins.
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : indicator.getGroups()) {
				AnalysisGroupDescriptor descriptor = template.getAnalysisGroup(group.getName());
				if (descriptor == null) {
					continue;
				}
				for (ConfigurationItemBase item : descriptor.getConfigurationItems()) {
					String value = group.getOptionValue(item.getName());
					if (value != null) {
						item.setValue(value);
					}
				}
			}
		}
		// Global options take their values from the profile itself, not from a group.
		for (ConfigOptionDescriptorBase option : template.getGlobalOptions()) {
			String value = profile.getOptionValue(option.getName());
			if (value != null) {
				option.setValue(value);
			}
		}
	}

	/** Orders the configurations so that each comes after the configurations it requires. */
	private static List<AnalysisConfigurationBase> orderByRequirements(
			List<AnalysisConfigurationBase> configurations) {
		// The LinkedHashSet keeps insertion order and drops duplicates. Example: for [A, B] where
		// A requires B's class, visiting A adds B and then A; B is then already present, giving
		// [B, A].
		Set<AnalysisConfigurationBase> ordered = new LinkedHashSet<>();
		for (AnalysisConfigurationBase configuration : configurations) {
			addWithRequirements(configuration, configurations, ordered);
		}
		return new ArrayList<>(ordered);
	}

	/** Adds the configurations required by the configuration and then the configuration itself. */
	private static void addWithRequirements(AnalysisConfigurationBase configuration,
			List<AnalysisConfigurationBase> configurations, Set<AnalysisConfigurationBase> ordered) {
		// A configuration already placed is not added again, nor are its requirements revisited.
		if (ordered.contains(configuration)) {
			return;
		}
		for (Class<? extends AnalysisConfigurationBase> required : configuration.getRequiredConfigurations()) {
			for (AnalysisConfigurationBase candidate : configurations) {
				// Every candidate of the required class is placed, not only the first; excluding
				// the configuration itself stops it recursing into itself when it is an instance
				// of a class it requires.
				if (required.isInstance(candidate) && candidate != configuration) {
					addWithRequirements(candidate, configurations, ordered);
				}
			}
		}
		// Added only after its requirements, so it comes after them in the order.
		ordered.add(configuration);
	}

	/** Checks that the processor class of each trigger can be loaded. */
	private void checkProcessorsExist(ProjectCreationProxy proxy) throws TriggerCompilationException {
		// Each trigger's processor class is loaded; only ClassNotFoundException is turned into a
		// TriggerCompilationException naming the trigger and the class.
		for (Map.Entry<String, TriggerBuilder> trigger : proxy.getTriggers().entrySet()) {
			try {
				specificationLoader.loadProcessorClass(trigger.getValue().getProcessorClassName());
			} catch (ClassNotFoundException e) {
				throw new TriggerCompilationException("Processor of trigger " + trigger.getKey() + " not found: "
						+ trigger.getValue().getProcessorClassName(), e);
			}
		}
	}

	/**
	 * Stores the project's own threshold configuration (if any) with the global ones and makes it the
	 * project's threshold configuration from the start.
	 */
	private void storeThresholdConfiguration(MetricThresholdConfiguration thresholdConfiguration,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// Without its own threshold configuration the project gets no threshold option from this
		// method.
		if (thresholdConfiguration == null) {
			return;
		}
		// The global index keys the configuration by its name.
		indexLayer.openGlobalIndex(MetricThresholdConfigurationIndex.class).setValue(thresholdConfiguration.getName(),
				thresholdConfiguration);
		ProjectThresholdConfigurationsOption option = new ProjectThresholdConfigurationsOption();
		// A single entry names the configuration; the other three constructor arguments are null.
		option.thresholdConfigurationsWithTimeSpecification = new ArrayList<>(Collections.singletonList(
				new MetricThresholdConfigurationWithTimeSpecification(thresholdConfiguration.getName(), null, null, null)));
		// The option is written to the project's option index under the project option category.
		ProjectOptionRegistry.getInstance().putOption(ProjectOptionIndex.PROJECT_OPTION_CATEGORY,
				ProjectThresholdConfigurationsOption.OPTION_NAME, null, option,
				projectStorageSystem.openProjectIndex(ProjectOptionIndex.class, null));
	}

	/**
	 * Stores the schema, configuration, setup, metric schema and own thresholds of the project and
	 * registers it.
	 */
	private void storeProject(ProjectConfiguration configuration, ProjectCreationProxy proxy)
			throws StorageException {
		// All project data below is written through this raw project storage system.
		SchemaAwareStorageSystem projectStorageSystem = indexLayer.openRawProjectStorageSystem(configuration.getId());
		IndexSchema schema = new IndexSchema();
		// Entries are keyed by index name, and the four built-in ones go in first, so a proxy
		// index of the same name replaces a built-in one. The HashMap decides the order in which
		// entries reach the schema.
		Map<String, SchemaEntry> entries = new HashMap<>();
		entries.put(MetaIndex.NAME, new SchemaEntry(MetaIndex.class));
		entries.put(CommitDescriptorIndex.INDEX_NAME, new SchemaEntry(CommitDescriptorIndex.class));
		entries.put(METRIC_SCHEMA_INDEX_NAME, new SchemaEntry(METRIC_SCHEMA_INDEX_NAME,
				MetricSchemaIndex.class.getName(), EStorageOption.COMPRESSED));
		entries.put("process-metric-schema", new SchemaEntry("process-metric-schema",
				MetricSchemaIndex.class.getName(), EStorageOption.COMPRESSED));
		for (SchemaEntry entry : proxy.getProjectIndexes()) {
			entries.put(entry.getName(), entry);
		}
		for (SchemaEntry entry : entries.values()) {
			schema.addEntry(entry);
		}
		// The schema is saved before any index is opened below, and every one of those indexes has
		// an entry in it.
		projectStorageSystem.saveSchema(schema);

		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfigurationUtils.storeProjectConfiguration(projectStorageSystem, configuration);
		// The setup is stored under its class; the proxy's other meta entries follow with the
		// single-argument setValue.
		metaIndex.setValue(new ProjectSetup(proxy), ProjectSetup.class);
		for (Serializable entry : proxy.getMetaIndexEntries()) {
			metaIndex.setValue(entry);
		}
		// Code and process metric schemas use the same index class but separately named indexes.
		proxy.getCodeMetricSchema().writeTo(
				projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, METRIC_SCHEMA_INDEX_NAME, null));
		proxy.getProcessMetricSchema().writeTo(
				projectStorageSystem.openProjectIndex(MetricSchemaIndex.class, "process-metric-schema", null));
		// The findings schema index is not among the built-ins, so it is written only when some
		// proxy entry declared it.
		if (entries.containsKey(FindingsSchemaIndex.INDEX_NAME)) {
			projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null)
					.setFindingsSchema(createFindingsSchema(proxy));
		}
		// Thresholds are stored after the schema is saved, since the option index is opened in the
		// project storage system.
		storeThresholdConfiguration(configuration.getMetricThresholdConfiguration(), projectStorageSystem);

		// The project enters the global project index last, after all its data is stored; the
		// third ProjectInfo argument is false.
		indexLayer.openGlobalIndex(ProjectIndex.class).setValue(configuration.getId(),
				new ProjectInfo(configuration.getId(), configuration.getName(), false));
	}

	/**
	 * Returns the assessment of each finding type whose descriptor rates it red or yellow; findings of the other
	 * types (rated by their check) keep their own assessment.
	 */
	private static FindingsSchema createFindingsSchema(ProjectCreationProxy proxy) {
		// Only RED and YELLOW enablements get an entry, mapped to the traffic light color of the
		// same name. Example: a descriptor with YELLOW under category c and group g gives
		// makeFindingTypeId(c, g) the assessment YELLOW; every other enablement leaves that type
		// without an entry.
		FindingsSchema schema = new FindingsSchema();
		proxy.getFindingsSchema().forEach((category, groups) -> groups.forEach((group, descriptor) -> {
			if (descriptor.getEnablement() == EFindingEnablement.RED
					|| descriptor.getEnablement() == EFindingEnablement.YELLOW) {
				schema.setAssessment(IndexFinding.makeFindingTypeId(category, group),
						ETrafficLightColor.valueOf(descriptor.getEnablement().name()));
			}
		}));
		return schema;
	}
}
