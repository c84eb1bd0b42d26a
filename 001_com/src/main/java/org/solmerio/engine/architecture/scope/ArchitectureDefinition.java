package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.index.shared.ArchitectureCreationModificationInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * An architecture: the root component of the component tree, with the settings of the
 * architecture, its constraints and, after an assessment, the orphans (types no component
 * matches) and the warnings about types matched by several components.
 */
public class ArchitectureDefinition extends ComponentNode {

	/** The file extension of architecture files. */
	public static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/** The id (the uniform path of the architecture file, or the name). */
	private String id;

	/** Whether the architecture maps files rather than types. */
	private final boolean fileBased;

	/** Which findings are created. */
	private final EFindingCreationType findingCreation;

	/** Regular expression of the types (or files) in scope ("" for all). */
	private final String scopeIncludePattern;

	/** Regular expression of the types (or files) excluded from the scope ("" for none). */
	private final String scopeExcludePattern;

	/** Who created and modified the architecture when. */
	private final ArchitectureCreationModificationInfo creationAndModificationInfo;

	/** The constraints. */
	private final List<Constraint> constraints = new ArrayList<>();

	/** The types no component matched in the last assessment. */
	private final Set<String> orphans = new TreeSet<>();

	/** Warnings about types matched by several components, by component name. */
	private final ListMap<String, String> overlapWarnings = new ListMap<>();

	/** Constructor. */
	public ArchitectureDefinition(String name, boolean fileBased, EFindingCreationType findingCreation,
			String scopeIncludePattern, String scopeExcludePattern,
			ArchitectureCreationModificationInfo creationAndModificationInfo) {
		// The root has no position, size or stereotype. The writer emits only its sub components
		// as component elements.
		super(name, new Point(0, 0), new Dimension(0, 0), EStereotype.NONE);
		this.id = name;
		this.fileBased = fileBased;
		// A missing finding creation defaults to VIOLATIONS, the same default the reader uses when
		// the attribute is absent.
		if (findingCreation == null) {
			findingCreation = EFindingCreationType.VIOLATIONS;
		}
		this.findingCreation = findingCreation;
		// Null patterns are stored as empty strings, so the pattern getters never return null.
		this.scopeIncludePattern = emptyIfNull(scopeIncludePattern);
		this.scopeExcludePattern = emptyIfNull(scopeExcludePattern);
		this.creationAndModificationInfo = creationAndModificationInfo;
	}

	private static String emptyIfNull(String value) {
		if (value == null) {
			return "";
		}
		return value;
	}

	/** Returns whether the uniform path is that of an architecture file. */
	public static boolean isArchitectureFile(String uniformPath) {
		return uniformPath.endsWith(ARCHITECTURE_FILE_EXTENSION);
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** @see #id */
	public void setId(String id) {
		this.id = id;
	}

	/** @see #fileBased */
	public boolean isFileBased() {
		return fileBased;
	}

	/** @see #findingCreation */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** @see #scopeIncludePattern */
	public String getScopeIncludePattern() {
		return scopeIncludePattern;
	}

	/** @see #scopeExcludePattern */
	public String getScopeExcludePattern() {
		return scopeExcludePattern;
	}

	/** @see #creationAndModificationInfo */
	public ArchitectureCreationModificationInfo getCreationAndModificationInfo() {
		return creationAndModificationInfo;
	}

	/** Adds constraints. */
	public void addConstraints(List<Constraint> newConstraints) {
		// Constraints are appended in order, and duplicates are kept.
		constraints.addAll(newConstraints);
	}

	/** @see #constraints */
	public List<Constraint> getConstraints() {
		// This is a read-only view, so later addConstraints calls show through it.
		return Collections.unmodifiableList(constraints);
	}

	/** Returns the component with the given name in the tree (including this root), or {@code null}. */
	public ComponentNode getComponentByName(String name) {
		// The search is pre-order and the first match wins, so with repeated names the earliest
		// component is returned. The root is not among the candidates, because getAllComponents
		// removes it.
		for (ComponentNode component : getAllComponents()) {
			if (component.getName().equals(name)) {
				return component;
			}
		}
		return null;
	}

	/** Returns all components below the root in pre-order. */
	public List<ComponentNode> getAllComponents() {
		List<ComponentNode> components = new ArrayList<>();
		collectComponents(this, components);
		// collectComponents always adds the root first, so index 0 is the root.
		components.remove(0);
		return components;
	}

	/** Adds the component and all below it in pre-order. */
	private static void collectComponents(ComponentNode component, List<ComponentNode> components) {
		components.add(component);
		for (ComponentNode child : component.getSubComponents()) {
			collectComponents(child, components);
		}
	}

	/** Returns all policies of the architecture, sorted by the names of source and target. */
	public List<DependencyPolicy> getSortedPolicies() {
		List<DependencyPolicy> policies = new ArrayList<>();
		List<ComponentNode> components = new ArrayList<>();
		// The root is kept here, so policies leaving the root are included too.
		collectComponents(this, components);
		for (ComponentNode component : components) {
			policies.addAll(component.getOutgoingPolicies());
		}
		// List.sort is stable, so policies with equal source and target names keep the order in
		// which they were collected.
		policies.sort(Comparator.comparing((DependencyPolicy policy) -> policy.getSource().getName())
				.thenComparing(policy -> policy.getTarget().getName()));
		return policies;
	}

	/** Records a type no component matches. */
	public void addOrphan(String type) {
		// The TreeSet ignores duplicates and iterates in name order.
		orphans.add(type);
	}

	/** @see #orphans */
	public Set<String> getOrphans() {
		return Collections.unmodifiableSet(orphans);
	}

	/** Records a warning about a type matched by the component and others. */
	public void addOverlapWarning(ComponentNode component, String warning) {
		// Warnings are keyed by name, so components with equal names share their warnings.
		overlapWarnings.add(component.getName(), warning);
	}

	/** Returns the warnings about types matched by the component and others. */
	public List<String> getOverlapComponentsWarnings(ComponentNode component) {
		return overlapWarnings.getCollectionOrEmpty(component.getName());
	}
}
