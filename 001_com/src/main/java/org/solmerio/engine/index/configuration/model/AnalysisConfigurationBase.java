package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Base class of the parts of the analysis configuration. Each part offers findings, metrics and
 * options to analysis profiles ({@link #registerQualityIndicators}) and sets up the indexes and
 * triggers of a project ({@link #configureProject}).
 */
public abstract class AnalysisConfigurationBase {

	/** The options of this configuration. */
	private final List<ConfigOptionDescriptorBase> options = new ArrayList<>();

	/** The findings this configuration creates. */
	private final List<FindingDescriptor> findingDescriptors = new ArrayList<>();

	/** The metrics this configuration computes. */
	private final List<MetricDescriptor> metricDescriptors = new ArrayList<>();

	/** Creates the indexes and triggers of a project. */
	public abstract void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException;

	/**
	 * Registers this configuration and its analysis groups, quality indicators and global options
	 * with the template if it applies to the given languages and tools.
	 */
	public abstract void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools);

	/** Returns whether this configuration is part of every project. */
	public boolean isCoreConfiguration() {
		return false;
	}

	/** Returns the configurations that must be active whenever this one is. */
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Collections.emptyList();
	}

	/**
	 * Creates options for all fields annotated with {@link ConfigExposed} and registers the fields
	 * holding {@link FindingDescriptor}s or {@link MetricDescriptor}s, including those of
	 * superclasses.
	 */
	protected void autoExpose() {
		// Walks from the concrete class up to, but not including, this base class, so the base
		// class's own lists are never scanned. Subclass fields come before superclass fields.
		for (Class<?> type = getClass(); type != AnalysisConfigurationBase.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				// An annotated field that already has an option does not get a second one. It
				// falls through to the descriptor check instead, so repeated calls add no
				// duplicate options.
				if (field.isAnnotationPresent(ConfigExposed.class) && !isExposed(field)) {
					addOption(ConfigOptionDescriptorBase.createForField(this, field));
				} else if (ConfigurationItemBase.class.isAssignableFrom(field.getType())) {
					// Only fields whose declared type is a ConfigurationItemBase subtype are read.
					// A null value registers nothing.
					exposeItemField(field);
				}
			}
		}
	}

	/** Returns whether an option was created for the field already. */
	private boolean isExposed(Field field) {
		for (ConfigOptionDescriptorBase option : options) {
			if (field.equals(option.getField())) {
				return true;
			}
		}
		return false;
	}

	/** Registers the descriptor held by the given field. */
	private void exposeItemField(Field field) {
		// Needed for private fields of subclasses; without it, get throws IllegalAccessException.
		field.setAccessible(true);
		Object value;
		try {
			value = field.get(this);
		} catch (IllegalAccessException e) {
			throw new AssertionError("Field " + field.getName() + " is accessible after setAccessible", e);
		}
		// contains uses equals, so a descriptor equal to one already registered, e.g. by a
		// repeated call, is not added again.
		if (value instanceof FindingDescriptor && !findingDescriptors.contains(value)) {
			addFindingDescriptor((FindingDescriptor) value);
		} else if (value instanceof MetricDescriptor && !metricDescriptors.contains(value)) {
			addMetricDescriptor((MetricDescriptor) value);
		}
	}

	/** Adds an option. */
	protected void addOption(ConfigOptionDescriptorBase option) {
		// Options already bound to another owner keep that owner; only options without an owner
		// are bound to this configuration.
		if (option.getConfiguration() == null) {
			option.setConfiguration(this);
		}
		options.add(option);
	}

	/** Adds a finding descriptor. */
	protected void addFindingDescriptor(FindingDescriptor descriptor) {
		findingDescriptors.add(descriptor);
	}

	/** Adds a metric descriptor. */
	protected void addMetricDescriptor(MetricDescriptor descriptor) {
		metricDescriptors.add(descriptor);
	}

	/** Returns the option created for the field of the given name. */
	protected ConfigOptionDescriptorBase getOptionForField(String fieldName) {
		for (ConfigOptionDescriptorBase option : options) {
			if (fieldName.equals(option.getFieldName())) {
				return option;
			}
		}
		// A missing option is a programming error, so this throws AssertionError rather than
		// returning null.
		throw new AssertionError("No option exposed for field " + fieldName + " of " + getClass().getSimpleName());
	}

	/** @see #options */
	public List<ConfigOptionDescriptorBase> getOptions() {
		return Collections.unmodifiableList(options);
	}

	/** @see #findingDescriptors */
	public List<FindingDescriptor> getFindingDescriptors() {
		return Collections.unmodifiableList(findingDescriptors);
	}

	/** Returns the metrics this configuration computes. */
	public List<MetricDescriptor> getProvidedMetrics() {
		return Collections.unmodifiableList(metricDescriptors);
	}
}
