package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Registry of the analysis configuration contributors and the connector descriptors known to the
 * instance; creates configuration templates for analysis profiles.
 */
public class ConfigRegistry {

	/** The single instance. */
	private static final ConfigRegistry INSTANCE = new ConfigRegistry();

	/** The contributors. */
	private final List<AnalysisContributorBase> contributors = new ArrayList<>();

	/** The connector descriptor classes by connector type name. */
	private final Map<String, Class<? extends ConnectorDescriptorBase>> connectorDescriptors = new LinkedHashMap<>();

	/** Returns the single instance. */
	public static ConfigRegistry getInstance() {
		return INSTANCE;
	}

	/** Adds a contributor of analysis configurations. */
	public synchronized void addContributor(AnalysisContributorBase contributor) {
		contributors.add(contributor);
	}

	/** Adds a connector descriptor class; it needs a public no-arg constructor. */
	public synchronized void addConnectorDescriptor(Class<? extends ConnectorDescriptorBase> descriptorClass) {
		// Creates one instance only to read the type name. A later class with the same name
		// replaces the earlier one and keeps its position. If construction fails, the
		// IllegalArgumentException leaves nothing registered.
		connectorDescriptors.put(createInstance(descriptorClass).getTypeName(), descriptorClass);
	}

	/** Returns the names of the registered connector types. */
	public synchronized List<String> getConnectorTypeNames() {
		// A copy, so callers see no later registrations.
		return new ArrayList<>(connectorDescriptors.keySet());
	}

	/** Creates a new descriptor for connectors of the given type. */
	public synchronized ConnectorDescriptorBase createConnectorDescriptor(String typeName)
			throws ProjectConfigurationException {
		Class<? extends ConnectorDescriptorBase> descriptorClass = connectorDescriptors.get(typeName);
		if (descriptorClass == null) {
			throw new ProjectConfigurationException("Unknown or unlicensed connector type: " + typeName);
		}
		return createInstance(descriptorClass);
	}

	/**
	 * Creates the template of everything an analysis profile for the given languages and tools can
	 * configure.
	 */
	public ConfigurationTemplate createConfigurationTemplate(Set<ELanguage> languages, Set<EAnalysisTool> tools,
			SchemaAwareStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// Not synchronized itself. Only the list creation below holds the lock; the template is
		// filled outside it.
		ConfigurationTemplate template = new ConfigurationTemplate();
		for (AnalysisConfigurationBase configuration : createConfigurations(languages, tools, globalStorageSystem)) {
			template.addApplicableConfiguration(configuration);
			// All configurations set up projects, but only core ones offer options.
			if (configuration.isCoreConfiguration()) {
				template.registerConfiguration(configuration);
			}
			// Required configurations added below also register their indicators.
			configuration.registerQualityIndicators(template, languages, tools);
		}
		return template;
	}

	/**
	 * Creates the configurations that apply to the languages and tools, and those they require.
	 */
	private synchronized List<AnalysisConfigurationBase> createConfigurations(Set<ELanguage> languages,
			Set<EAnalysisTool> tools, SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		List<AnalysisConfigurationBase> configurations = new ArrayList<>();
		// Runtime failures of contributors become ProjectConfigurationException. Checked ones pass
		// through unchanged.
		try {
			for (AnalysisContributorBase contributor : contributors) {
				configurations.addAll(contributor.createConfigurations(languages, tools, globalStorageSystem));
			}
		} catch (RuntimeException e) {
			throw new ProjectConfigurationException("Could not create analysis configurations: " + e.getMessage(), e);
		}
		// Uses an index because the list grows during the loop. Appended configurations are
		// checked too, so requirements of requirements get added. Each class is added at most
		// once, so the loop ends.
		for (int i = 0; i < configurations.size(); i++) {
			for (Class<? extends AnalysisConfigurationBase> required : configurations.get(i)
					.getRequiredConfigurations()) {
				// isInstance lets a subclass fulfill the requirement.
				if (configurations.stream().noneMatch(required::isInstance)) {
					configurations.add(createRequiredConfiguration(required));
				}
			}
		}
		return configurations;
	}

	/** Creates a required configuration by its no-arg constructor. */
	private static AnalysisConfigurationBase createRequiredConfiguration(
			Class<? extends AnalysisConfigurationBase> configurationClass) throws ProjectConfigurationException {
		try {
			// A missing or inaccessible no-arg constructor and a failing constructor both end as
			// ReflectiveOperationException.
			return configurationClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ProjectConfigurationException("Cannot create required configuration "
					+ configurationClass.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Creates a connector descriptor by its no-arg constructor. */
	private static ConnectorDescriptorBase createInstance(Class<? extends ConnectorDescriptorBase> descriptorClass) {
		try {
			return descriptorClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// Unchecked, unlike the exception of required configurations.
			throw new IllegalArgumentException(
					"Connector descriptor " + descriptorClass.getName() + " needs a public no-arg constructor", e);
		}
	}
}
