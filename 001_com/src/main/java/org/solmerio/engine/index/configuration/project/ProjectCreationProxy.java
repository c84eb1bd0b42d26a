package org.solmerio.engine.index.configuration.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * Collects what the analysis configurations and connectors of a project set up while the project
 * is created: the project indexes, the triggers, the findings and metric schema, entries of the
 * meta index and the triggers run after a revision was analysed.
 */
public class ProjectCreationProxy {

	/** The ID of the project. */
	private final String projectId;

	/** The languages of the project's analysis profile. */
	private final Set<ELanguage> configuredLanguages;

	/** The project indexes by store name. */
	private final Map<String, SchemaEntry> projectIndexes = new LinkedHashMap<>();

	/** The triggers by name. */
	private final Map<String, TriggerBuilder> triggers = new LinkedHashMap<>();

	/** The findings schema: descriptors by category and group. */
	private final Map<String, Map<String, FindingDescriptor>> findingsSchema = new LinkedHashMap<>();

	/** The metric schema of the code. */
	private final MetricSchemaProxy codeMetricSchema = new MetricSchemaProxy();

	/** The metric schema of the non-code (process) metrics. */
	private final MetricSchemaProxy processMetricSchema = new MetricSchemaProxy();

	/** Entries to store in the project's meta index. */
	private final List<Serializable> metaIndexEntries = new ArrayList<>();

	/** Names of the trigger classes to run after a revision was analysed, by analysis state. */
	private final Map<EAnalysisState, Set<String>> postRevisionAnalysisTriggers = new EnumMap<>(
			EAnalysisState.class);

	/** Constructor. */
	public ProjectCreationProxy(String projectId, Set<ELanguage> configuredLanguages) {
		this.projectId = projectId;
		this.configuredLanguages = configuredLanguages;
	}

	/** @see #projectId */
	public String getProjectId() {
		return projectId;
	}

	/** @see #configuredLanguages */
	public Set<ELanguage> getConfiguredLanguages() {
		// This is a read-only view, so changes to the set given to the constructor still show
		// through.
		return Collections.unmodifiableSet(configuredLanguages);
	}

	/** Creates a project index under the name given by the index class's annotation. */
	public void createProjectIndex(Class<?> indexClass) {
		SchemaEntry entry = new SchemaEntry(indexClass);
		// An index already created under the same name is replaced without an error, unlike a
		// duplicate trigger. It keeps its first position in the order.
		projectIndexes.put(entry.getName(), entry);
	}

	/** Creates a project index under the given name. */
	public void createProjectIndex(Class<?> indexClass, String name) {
		projectIndexes.put(name, new SchemaEntry(name, indexClass));
	}

	/** Returns whether a project index of the given class was created. */
	public boolean isProjectIndexAlreadyCreated(Class<?> indexClass) {
		// Matches by class name, so an index created under a custom name still counts.
		return projectIndexes.values().stream()
				.anyMatch(entry -> entry.getIndexClassName().equals(indexClass.getName()));
	}

	/** @see #projectIndexes */
	public List<SchemaEntry> getProjectIndexes() {
		// A copy in creation order.
		return new ArrayList<>(projectIndexes.values());
	}

	/** Creates a trigger named like its processor class and returns the name. */
	public String createTrigger(TriggerBuilder trigger) throws ProjectConfigurationException {
		// Two triggers of the same processor class collide under this name and the second throws.
		// The repository variant avoids this by prefixing the name.
		return addTrigger(trigger.getSimpleBlockName(), trigger);
	}

	/** Creates a trigger of the repository with the given identifier and returns the trigger's name. */
	public String createTrigger(TriggerBuilder trigger, String repositoryIdentifier)
			throws ProjectConfigurationException {
		// For example, repository "repo1" and processor "Foo" give the name "repo1-Foo".
		return addTrigger(repositoryIdentifier + "-" + trigger.getSimpleBlockName(), trigger);
	}

	/** Adds the trigger under the name; throws if the name is taken. */
	private String addTrigger(String name, TriggerBuilder trigger) throws ProjectConfigurationException {
		// A taken name throws, and the new trigger is not stored.
		if (triggers.containsKey(name)) {
			throw new ProjectConfigurationException("Trigger " + name + " is created twice in project " + projectId);
		}
		triggers.put(name, trigger);
		return name;
	}

	/** Returns whether a trigger of the given name was created. */
	public boolean isTriggerAlreadyCreated(String name) {
		return triggers.containsKey(name);
	}

	/** Returns the triggers by name. */
	public Map<String, TriggerBuilder> getTriggers() {
		// The map is read-only, but the builders in it can still be changed.
		return Collections.unmodifiableMap(triggers);
	}

	/** Adds a finding descriptor to the findings schema. */
	public void addFindingsSchemaEntry(String category, String group, FindingDescriptor descriptor) {
		// A second descriptor for the same category and group replaces the first.
		findingsSchema.computeIfAbsent(category, key -> new LinkedHashMap<>()).put(group, descriptor);
	}

	/** Returns the findings schema: descriptors by category and group. */
	public Map<String, Map<String, FindingDescriptor>> getFindingsSchema() {
		// Only the outer map is wrapped. The per-category maps are returned as they are.
		return Collections.unmodifiableMap(findingsSchema);
	}

	/** @see #codeMetricSchema */
	public MetricSchemaProxy getCodeMetricSchema() {
		// Returns the live schema, so metrics added through it go into this project.
		return codeMetricSchema;
	}

	/** @see #processMetricSchema */
	public MetricSchemaProxy getProcessMetricSchema() {
		return processMetricSchema;
	}

	/** Adds an entry to store in the project's meta index. */
	public void addMetaIndexEntry(Serializable entry) {
		metaIndexEntries.add(entry);
	}

	/** @see #metaIndexEntries */
	public List<Serializable> getMetaIndexEntries() {
		return Collections.unmodifiableList(metaIndexEntries);
	}

	/** Adds a trigger to run after a revision was analysed in the given state. */
	public void addPostRevisionAnalysisTrigger(EAnalysisState state,
			Class<? extends PostRevisionAnalysisTriggerBase> triggerClass) {
		// Stored by class name. The set drops repeated additions and keeps the order of first
		// addition.
		postRevisionAnalysisTriggers.computeIfAbsent(state, key -> new LinkedHashSet<>()).add(triggerClass.getName());
	}

	/** Returns the names of the trigger classes to run after a revision was analysed in the given state. */
	public Set<String> getPostRevisionAnalysisTriggers(EAnalysisState state) {
		// A state without triggers gives an empty set.
		return Collections.unmodifiableSet(postRevisionAnalysisTriggers.getOrDefault(state, Collections.emptySet()));
	}
}
