package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Describes a kind of connector of a project (a repository or issue tracker) together with the
 * settings of one connector. The settings are fields annotated with {@link ConfigExposed}; the
 * descriptor validates them and creates the indexes and triggers of the connector.
 */
public abstract class ConnectorDescriptorBase {

	/** The readable name of the connector's kind, used as type in connector configurations. */
	private final String typeName;

	/** Whether the connector is a repository or an issue tracker. */
	private final EConnectorType connectorType;

	/** The options. */
	private final List<ConfigOptionDescriptorBase> options = new ArrayList<>();

	/** Names of options that are not offered for this kind of connector. */
	private final Set<String> hiddenOptions = new HashSet<>();

	/** The context given to {@link #init(ConfigurationInitializationContext)}. */
	protected ConfigurationInitializationContext context;

	/** Constructor for issue trackers. */
	protected ConnectorDescriptorBase(EIssueTracker issueTracker, EConnectorType connectorType) {
		this(issueTracker.getReadableName(), connectorType);
	}

	/** Constructor for repositories. */
	protected ConnectorDescriptorBase(ERepositoryConnector repositoryConnector, EConnectorType connectorType) {
		this(repositoryConnector.getReadableName(), connectorType);
	}

	/** Constructor. */
	private ConnectorDescriptorBase(String typeName, EConnectorType connectorType) {
		this.typeName = typeName;
		this.connectorType = connectorType;
	}

	/** @see #typeName */
	public String getTypeName() {
		return typeName;
	}

	/** @see #connectorType */
	public EConnectorType getConnectorType() {
		return connectorType;
	}

	/** Creates options for the fields annotated with {@link ConfigExposed}, including those of superclasses. */
	protected void autoExpose() {
		// Cleared first, so repeated calls rebuild the list instead of adding duplicates.
		options.clear();
		List<Class<?>> hierarchy = new ArrayList<>();
		// Stops before this class, so its own fields are never scanned.
		for (Class<?> type = getClass(); type != ConnectorDescriptorBase.class; type = type.getSuperclass()) {
			// Inserting at the front puts superclasses first, so options of base classes come
			// before those of subclasses.
			hierarchy.add(0, type);
		}
		for (Class<?> type : hierarchy) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(ConfigExposed.class)) {
					options.add(ConfigOptionDescriptorBase.createForField(this, field));
				}
			}
		}
	}

	/** Hides the option of the given name for this kind of connector. */
	protected void hideOption(String optionName) {
		hiddenOptions.add(optionName);
	}

	/** Returns the options that are offered. */
	public List<ConfigOptionDescriptorBase> getOptions() {
		List<ConfigOptionDescriptorBase> result = new ArrayList<>();
		for (ConfigOptionDescriptorBase option : options) {
			// Hidden options are filtered on each call, so hideOption takes effect whether it runs
			// before or after autoExpose.
			if (!hiddenOptions.contains(option.getName())) {
				result.add(option);
			}
		}
		return Collections.unmodifiableList(result);
	}

	/** Returns the offered option of the given name or {@code null}. */
	public ConfigOptionDescriptorBase getOptionByName(String optionName) {
		// Searches only offered options, so a hidden option yields null.
		for (ConfigOptionDescriptorBase option : getOptions()) {
			if (option.getName().equals(optionName)) {
				return option;
			}
		}
		return null;
	}

	/** Initializes the descriptor before its options are set and used. */
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// Kept for subclasses; it stays null until init is called.
		this.context = context;
	}

	/** Validates the settings. By default each option value is checked by the option's validator. */
	public void validate() throws ConnectorValidationException {
		for (ConfigOptionDescriptorBase option : getOptions()) {
			String value = option.retrieveValueAsString();
			// Options without a value are skipped.
			if (value == null) {
				continue;
			}
			try {
				// Runs the current value through its string form: the validator and parsing check
				// it, and the parsed result is stored back.
				option.setValue(value);
			} catch (ProjectConfigurationException e) {
				// The first invalid option stops validation.
				throw new ConnectorValidationException("Invalid value of " + option.getName() + ": " + e.getMessage(),
						e);
			}
		}
	}

	/** Creates the indexes and triggers of the connector. */
	public abstract void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	@Override
	public String toString() {
		return typeName;
	}
}
