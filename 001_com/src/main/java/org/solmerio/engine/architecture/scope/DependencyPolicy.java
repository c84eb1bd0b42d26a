package org.solmerio.engine.architecture.scope;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;

/**
 * A policy for the dependencies from one component to another. The assessment records the actual
 * type dependencies the policy governs and assesses them against the policy.
 */
public class DependencyPolicy {

	/** The source component. */
	private final ComponentNode source;

	/** The target component. */
	private final ComponentNode target;

	/** The kind of policy. */
	private final EPolicyType type;

	/** The points of the policy's edge in the editor. */
	private final List<Point> points;

	/** Whether the policy was not given in the architecture but follows from its default. */
	private final boolean implicit;

	/** The dependencies tolerated by a {@link EPolicyType#TOLERATE_EXPLICIT} policy. */
	private final Set<TypeDependency> toleratedDependencies = new TreeSet<>();

	/** The actual dependencies governed by the policy. */
	private final Set<TypeDependency> typeDependencies = new TreeSet<>();

	/** Constructor. */
	public DependencyPolicy(ComponentNode source, ComponentNode target, EPolicyType type, List<Point> points) {
		this(source, target, type, points, false);
	}

	/** Constructor. */
	private DependencyPolicy(ComponentNode source, ComponentNode target, EPolicyType type, List<Point> points,
			boolean implicit) {
		this.source = source;
		this.target = target;
		this.type = type;
		// The points are copied, so later changes to the caller's list have no effect here. Null
		// gives an empty list.
		this.points = new ArrayList<>();
		if (points != null) {
			this.points.addAll(points);
		}
		this.implicit = implicit;
	}

	/**
	 * Creates a policy that the architecture does not state but that follows from its default
	 * (e.g. denying dependencies between components without policy).
	 */
	public static DependencyPolicy createImplicit(ComponentNode source, ComponentNode target, EPolicyType type) {
		// Implicit policies have no points, because the editor has no edge for them.
		return new DependencyPolicy(source, target, type, null, true);
	}

	/** Registers the policy with its source component, which makes it part of the architecture. */
	public void registerWithComponents() {
		// The constructors do not register the policy. Each call adds it again, because the
		// outgoing policies are kept in a list.
		source.addOutgoingPolicy(this);
	}

	/** @see #source */
	public ComponentNode getSource() {
		return source;
	}

	/** @see #target */
	public ComponentNode getTarget() {
		return target;
	}

	/** @see #type */
	public EPolicyType getType() {
		return type;
	}

	/** @see #points */
	public List<Point> getPoints() {
		return Collections.unmodifiableList(points);
	}

	/** @see #implicit */
	public boolean isImplicit() {
		return implicit;
	}

	/** Adds a tolerated dependency. */
	public void addToleratedTypeDependency(TypeDependency dependency) {
		toleratedDependencies.add(dependency);
	}

	/** @see #toleratedDependencies */
	public Set<TypeDependency> getToleratedDependencies() {
		return Collections.unmodifiableSet(toleratedDependencies);
	}

	/** Records an actual dependency governed by the policy. */
	public void addTypeDependency(TypeDependency dependency) {
		typeDependencies.add(dependency);
	}

	/** @see #typeDependencies */
	public Set<TypeDependency> getTypeDependencies() {
		return Collections.unmodifiableSet(typeDependencies);
	}

	/**
	 * Returns the assessment: allowing policies are valid; denying ones are invalid if any
	 * dependency exists; tolerating ones are invalid if a dependency is not tolerated.
	 */
	public EAssessmentType getAssessment() {
		// A null type throws here. ALLOW, and any value not listed, is always VALID.
		switch (type) {
		case DENY:
			if (typeDependencies.isEmpty()) {
				return EAssessmentType.VALID;
			}
			return EAssessmentType.INVALID;
		case TOLERATE_EXPLICIT:
			// With no recorded dependencies this is VALID. Tolerated dependencies that never occur
			// do not matter; only untolerated actual ones make it INVALID.
			if (toleratedDependencies.containsAll(typeDependencies)) {
				return EAssessmentType.VALID;
			}
			return EAssessmentType.INVALID;
		default:
			return EAssessmentType.VALID;
		}
	}

	@Override
	public String toString() {
		// For example "A -DENY-> B".
		return source.getName() + " -" + type + "-> " + target.getName();
	}
}
