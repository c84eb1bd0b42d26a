package org.solmerio.engine.architecture.assessment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Assesses dependencies against an architecture: matches types to components, finds the policy
 * that governs each dependency between components and checks the constraints. A dependency
 * between two components without a policy (also not between their parents) is denied, unless the
 * target is public (or public within the parent both share).
 */
public class ArchitectureAssessor {

	/** The architecture. */
	private final ArchitectureDefinition architecture;

	/** The compiled scope include pattern or {@code null} for all types. */
	private final Pattern scopeInclude;

	/** The compiled scope exclude pattern or {@code null} for none. */
	private final Pattern scopeExclude;

	/** The component of each matched type. */
	private final Map<String, ComponentNode> componentByType = new HashMap<>();

	/** Warnings about types matched by several components, by component name. */
	private final ListMap<String, String> componentOverlapWarnings = new ListMap<>();

	/** The policies created for dependencies without an explicit policy, by source and target. */
	private final Map<ComponentNode, Map<ComponentNode, DependencyPolicy>> implicitPolicies = new HashMap<>();

	/** Constructor. */
	public ArchitectureAssessor(ArchitectureDefinition architecture) {
		this.architecture = architecture;
		this.scopeInclude = compileOrNull(architecture.getScopeIncludePattern());
		this.scopeExclude = compileOrNull(architecture.getScopeExcludePattern());
	}

	private static Pattern compileOrNull(String regex) {
		// An empty pattern counts as no pattern, so it does not restrict the scope.
		if (regex == null || regex.isEmpty()) {
			return null;
		}
		return Pattern.compile(regex);
	}

	/** Returns whether the type lies in the scope of the architecture. */
	public boolean isInScope(String type) {
		// The whole type name must match (matches, not find).
		if (scopeInclude != null && !scopeInclude.matcher(type).matches()) {
			return false;
		}
		return scopeExclude == null || !scopeExclude.matcher(type).matches();
	}

	/**
	 * Matches the type to the most specific component whose mappings match it. If several
	 * unrelated components match, the first (in pre-order) wins and a warning is recorded for
	 * each of them. Returns the component or {@code null} (the type is then an orphan).
	 */
	public ComponentNode matchType(String type) {
		List<ComponentNode> matching = new ArrayList<>();
		// The order of getAllComponents decides which of several unrelated matches is returned and
		// listed first.
		for (ComponentNode component : architecture.getAllComponents()) {
			if (component.matchesType(type)) {
				// Matches that this component lies within are dropped in favour of this more
				// specific one.
				matching.removeIf(component::isWithin);
				boolean coveredByDescendant = false;
				for (ComponentNode other : matching) {
					// A more specific descendant already matched keeps this component out of the
					// list.
					if (other.isWithin(component)) {
						coveredByDescendant = true;
					}
				}
				if (!coveredByDescendant) {
					matching.add(component);
				}
			}
		}
		if (matching.isEmpty()) {
			return null;
		}
		// One warning per matching component, each naming all of them.
		if (matching.size() > 1) {
			for (ComponentNode component : matching) {
				componentOverlapWarnings.add(component.getName(),
						"Type " + type + " is matched by " + matching.size() + " components: " + matching);
			}
		}
		ComponentNode component = matching.get(0);
		// Only types passed here get a component; assessDependency treats all others as unmatched.
		componentByType.put(type, component);
		return component;
	}

	/**
	 * Assesses a dependency: records it with the governing policy (an implicit deny policy if
	 * there is none and the dependency is not allowed implicitly) and with the constraints.
	 * Dependencies within a component or between a component and its (transitive) parents or
	 * children are always allowed.
	 */
	public void assessDependency(TypeDependency dependency) {
		// Constraints see every dependency, even ones without components or inside one component.
		for (Constraint constraint : architecture.getConstraints()) {
			constraint.checkDependency(dependency);
		}
		ComponentNode source = componentByType.get(dependency.getSource());
		ComponentNode target = componentByType.get(dependency.getTarget());
		// Without a component on both sides, or between nested components, no policy applies.
		if (source == null || target == null || source.isWithin(target) || target.isWithin(source)) {
			return;
		}
		DependencyPolicy policy = findPolicy(source, target);
		if (policy != null) {
			policy.addTypeDependency(dependency);
		} else if (!isImplicitlyAllowed(source, target)) {
			getImplicitDenyPolicy(source, target).addTypeDependency(dependency);
		}
	}

	/**
	 * Returns the explicit policy for the dependency: the one between the closest ancestors (or
	 * the components themselves) of source and target, or {@code null}.
	 */
	private static DependencyPolicy findPolicy(ComponentNode source, ComponentNode target) {
		// For each source level, from the source itself upwards, all target levels are tried
		// before going up, so a policy from the source to the target's parent wins over one from
		// the source's parent to the target.
		for (ComponentNode sourceLevel = source; sourceLevel != null; sourceLevel = sourceLevel.getParent()) {
			for (ComponentNode targetLevel = target; targetLevel != null; targetLevel = targetLevel.getParent()) {
				for (DependencyPolicy policy : sourceLevel.getOutgoingPolicies()) {
					if (policy.getTarget() == targetLevel) {
						return policy;
					}
				}
			}
		}
		return null;
	}

	/** Returns whether the target (or one of its parents) is public for the source. */
	private static boolean isImplicitlyAllowed(ComponentNode source, ComponentNode target) {
		for (ComponentNode targetLevel = target; targetLevel != null; targetLevel = targetLevel.getParent()) {
			// A PUBLIC level allows the dependency from any source.
			if (targetLevel.getStereotype() == EStereotype.PUBLIC) {
				return true;
			}
			// COMPONENT_PUBLIC allows only sources within that level's parent; a top-level
			// component with it allows nothing implicitly.
			if (targetLevel.getStereotype() == EStereotype.COMPONENT_PUBLIC && targetLevel.getParent() != null
					&& source.isWithin(targetLevel.getParent())) {
				return true;
			}
		}
		return false;
	}

	/** Returns the implicit deny policy between the components, creating and registering it if needed. */
	private DependencyPolicy getImplicitDenyPolicy(ComponentNode source, ComponentNode target) {
		// One implicit policy per source and target, created and registered once, so further
		// dependencies between the same components collect in it.
		return implicitPolicies.computeIfAbsent(source, key -> new HashMap<>()).computeIfAbsent(target, key -> {
			DependencyPolicy policy = DependencyPolicy.createImplicit(source, target, EPolicyType.DENY);
			policy.registerWithComponents();
			return policy;
		});
	}

	/** @see #componentOverlapWarnings */
	public ListMap<String, String> getComponentOverlapWarnings() {
		return componentOverlapWarnings;
	}
}
