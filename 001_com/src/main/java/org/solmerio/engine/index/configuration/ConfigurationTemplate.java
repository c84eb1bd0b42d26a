package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;

/**
 * Everything an analysis profile can configure for a set of languages and tools: the active
 * configurations, their analysis groups, quality indicators and global options. Created by
 * {@link ConfigRegistry#createConfigurationTemplate}.
 */
public class ConfigurationTemplate {

	/** The configurations that apply to the languages and tools; they set up projects. */
	private final List<AnalysisConfigurationBase> applicableConfigurations = new ArrayList<>();

	/** The configurations whose options are offered. */
	private final List<AnalysisConfigurationBase> configurations = new ArrayList<>();

	/** Options that belong to no analysis group. */
	private final List<ConfigOptionDescriptorBase> globalOptions = new ArrayList<>();

	/** The analysis groups by name. */
	private final Map<String, AnalysisGroupDescriptor> analysisGroups = new LinkedHashMap<>();

	/** The quality indicators by name. */
	private final Map<String, QualityIndicatorTemplate> qualityIndicators = new LinkedHashMap<>();

	/** Adds a configuration that applies to the languages and tools of the template. */
	public void addApplicableConfiguration(AnalysisConfigurationBase configuration) {
		// Unlike registerConfiguration, this keeps duplicates.
		applicableConfigurations.add(configuration);
	}

	/** @see #applicableConfigurations */
	public List<AnalysisConfigurationBase> getApplicableConfigurations() {
		// A read-only view; later additions show through it.
		return Collections.unmodifiableList(applicableConfigurations);
	}

	/** Registers a configuration whose options are offered. */
	public void registerConfiguration(AnalysisConfigurationBase configuration) {
		// Keeps the list free of duplicates by equals, with a linear search.
		if (!configurations.contains(configuration)) {
			configurations.add(configuration);
		}
	}

	/** @see #configurations */
	public List<AnalysisConfigurationBase> getConfigurations() {
		return Collections.unmodifiableList(configurations);
	}

	/** Registers an option that belongs to no analysis group. */
	public void registerGlobalOption(ConfigOptionDescriptorBase option) {
		// Keeps the options free of duplicates by equals, with a linear search.
		if (!globalOptions.contains(option)) {
			globalOptions.add(option);
		}
	}

	/** @see #globalOptions */
	public List<ConfigOptionDescriptorBase> getGlobalOptions() {
		return Collections.unmodifiableList(globalOptions);
	}

	/** Registers an analysis group, replacing one of the same name. */
	public void registerAnalysisGroup(AnalysisGroupDescriptor group) {
		// A replaced group keeps the position of the first one of that name.
		analysisGroups.put(group.getName(), group);
	}

	/** Returns the analysis group of the given name or {@code null}. */
	public AnalysisGroupDescriptor getAnalysisGroup(String name) {
		return analysisGroups.get(name);
	}

	/** Returns all analysis groups. */
	public Collection<AnalysisGroupDescriptor> getAnalysisGroups() {
		return Collections.unmodifiableCollection(analysisGroups.values());
	}

	/** Registers a quality indicator, replacing one of the same name. */
	public void registerQualityIndicatorTemplate(QualityIndicatorTemplate qualityIndicator) {
		qualityIndicators.put(qualityIndicator.getName(), qualityIndicator);
	}

	/** Returns the quality indicator of the given name, creating it if needed. */
	public QualityIndicatorTemplate getOrCreateQualityIndicatorTemplate(String name) {
		// Creates the template by its name, so repeated calls share one instance.
		return qualityIndicators.computeIfAbsent(name, QualityIndicatorTemplate::new);
	}

	/** Returns the quality indicator of the given name or {@code null}. */
	public QualityIndicatorTemplate getQualityIndicator(String name) {
		return qualityIndicators.get(name);
	}

	/** Returns all quality indicators. */
	public List<QualityIndicatorTemplate> getQualityIndicators() {
		// A copy, unlike the other getters, which return views.
		return new ArrayList<>(qualityIndicators.values());
	}

	/** Removes the quality indicators with the given names. */
	public void removeQualityIndicatorTemplates(Collection<String> names) {
		// Removal through the key set also removes from the map. Names not present are ignored.
		qualityIndicators.keySet().removeAll(names);
	}
}
