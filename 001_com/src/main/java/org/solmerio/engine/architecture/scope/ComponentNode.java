package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.commons.architecture.EStereotype;

/**
 * A component of an architecture: a named box (with position and size in the editor) that owns
 * the types its code mappings match and may contain sub components. Policies starting at the
 * component are registered with it.
 */
public class ComponentNode {

	/** The name (unique within the architecture). */
	private final String name;

	/** The position in the editor. */
	private final Point position;

	/** The size in the editor. */
	private final Dimension dimension;

	/** The stereotype. */
	private final EStereotype stereotype;

	/** The description. */
	private String description = "";

	/** The code mappings, in the order given. */
	private final List<CodeMapping> codeMappings = new ArrayList<>();

	/** The sub components. */
	private final List<ComponentNode> subComponents = new ArrayList<>();

	/** The parent component ({@code null} for the root). */
	private ComponentNode parent;

	/** The policies whose source is this component. */
	private final List<DependencyPolicy> outgoingPolicies = new ArrayList<>();

	/** The types matched to the component by the assessment. */
	private final Set<String> matchedTypes = new TreeSet<>();

	/** Constructor. */
	public ComponentNode(String name, Point position, Dimension dimension, EStereotype stereotype) {
		this.name = name;
		this.position = position;
		this.dimension = dimension;
		// A null stereotype becomes NONE, so getStereotype never returns null.
		if (stereotype == null) {
			stereotype = EStereotype.NONE;
		}
		this.stereotype = stereotype;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #position */
	public Point getPosition() {
		return position;
	}

	/** @see #dimension */
	public Dimension getDimension() {
		return dimension;
	}

	/** @see #stereotype */
	public EStereotype getStereotype() {
		return stereotype;
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #description */
	public void setDescription(String description) {
		if (description == null) {
			description = "";
		}
		this.description = description;
	}

	/** Adds a code mapping that includes matching types. */
	public void addIncludeRegex(String regex) {
		codeMappings.add(new CodeMapping(ECodeMappingType.INCLUDE, regex));
	}

	/** Adds a code mapping that excludes matching types. */
	public void addExcludeRegex(String regex) {
		codeMappings.add(new CodeMapping(ECodeMappingType.EXCLUDE, regex));
	}

	/** @see #codeMappings */
	public List<CodeMapping> getCodeMappings() {
		return Collections.unmodifiableList(codeMappings);
	}

	/** Returns whether the code mappings match the type: an include matches and no exclude does. */
	public boolean matchesType(String type) {
		// With no code mappings, or none matching, the type is not matched.
		boolean included = false;
		for (CodeMapping mapping : codeMappings) {
			if (mapping.matches(type)) {
				// A matching exclude wins wherever it stands in the list, even after a matching
				// include.
				if (mapping.getType() == ECodeMappingType.EXCLUDE) {
					return false;
				}
				included = true;
			}
		}
		return included;
	}

	/** Adds a sub component. */
	public void addSubComponent(ComponentNode subComponent) {
		// Sets the back reference that isWithin and getParent walk. The parent is not cleared from
		// an earlier parent's list.
		subComponent.parent = this;
		subComponents.add(subComponent);
	}

	/** @see #subComponents */
	public List<ComponentNode> getSubComponents() {
		return Collections.unmodifiableList(subComponents);
	}

	/** Returns whether the component has sub components. */
	public boolean hasSubComponents() {
		return !subComponents.isEmpty();
	}

	/** @see #parent */
	public ComponentNode getParent() {
		return parent;
	}

	/** Returns whether this component is the given one or (transitively) contained in it. */
	public boolean isWithin(ComponentNode other) {
		// A component counts as within itself. A null argument always gives false, because the
		// loop stops before current becomes null.
		for (ComponentNode current = this; current != null; current = current.parent) {
			if (current == other) {
				return true;
			}
		}
		return false;
	}

	/** Registers a policy whose source is this component. */
	/* package */ void addOutgoingPolicy(DependencyPolicy policy) {
		outgoingPolicies.add(policy);
	}

	/** Returns the policies whose source is this component. */
	public List<DependencyPolicy> getOutgoingPolicies() {
		return Collections.unmodifiableList(outgoingPolicies);
	}

	/** Adds a type matched to the component. */
	public void addMatchedType(String type) {
		// Kept sorted and without duplicates by the TreeSet. A null type throws there.
		matchedTypes.add(type);
	}

	/** @see #matchedTypes */
	public Set<String> getMatchedTypes() {
		// A read-only view, so it also shows types added later.
		return Collections.unmodifiableSet(matchedTypes);
	}

	@Override
	public String toString() {
		return name;
	}
}
