package org.solmerio.engine.index.shared;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The result of assessing the code of a project against an architecture: the component tree with the types
 * matched by each component, the dependency policies with the type dependencies they allow or forbid, and the
 * types that no component matches (orphans).
 */
public class ArchitectureAssessmentInfo implements Serializable {

	/**
	 * All nested types and the AWT Point and Dimension are Serializable, so the whole tree
	 * serializes.
	 */
	private static final long serialVersionUID = 1L;

	/** The root component (the architecture itself). */
	private final ArchitectureComponentInfo root;

	/** The types not matched by any component. */
	private final List<String> orphans;

	/** Whether the components match files rather than types. */
	public final boolean fileBased;

	/** Which findings the assessment creates. */
	private final EFindingCreationType findingCreation;

	/** Readable names of the languages in the project that the architecture analysis does not support. */
	private final Set<String> unsupportedLanguages;

	/** The dependency policies. */
	private final List<DependencyPolicyInfo> policies = new ArrayList<>();

	/** Creation and modification info (may be null). */
	private ArchitectureCreationModificationInfo creationModificationInfo;

	/** Constructor. */
	public ArchitectureAssessmentInfo(ArchitectureComponentInfo root, Collection<String> orphans, boolean fileBased,
			EFindingCreationType findingCreation, Set<String> unsupportedLanguages) {
		this.root = root;
		// The caller's collection is copied, but getOrphans returns this list itself, so changes
		// through it show here.
		this.orphans = new ArrayList<>(orphans);
		this.fileBased = fileBased;
		this.findingCreation = findingCreation;
		// The TreeSet sorts the names and drops duplicates; a null element or a null set throws
		// NullPointerException.
		this.unsupportedLanguages = new TreeSet<>(unsupportedLanguages);
	}

	/** Returns the root component. */
	public ArchitectureComponentInfo getRoot() {
		return root;
	}

	/** Returns the types not matched by any component. */
	public List<String> getOrphans() {
		return orphans;
	}

	/** Returns which findings the assessment creates. */
	public EFindingCreationType getFindingCreation() {
		return findingCreation;
	}

	/** Returns the readable names of the unsupported languages used in the project. */
	public Set<String> getUnsupportedLanguages() {
		return unsupportedLanguages;
	}

	/** Adds a dependency policy. */
	public void addPolicy(DependencyPolicyInfo policy) {
		// Policies are added after construction and keep the order in which they were added.
		policies.add(policy);
	}

	/** Returns the dependency policies. */
	public List<DependencyPolicyInfo> getPolicies() {
		return policies;
	}

	/** Sets the creation and modification info. */
	public void setCreationModificationInfo(ArchitectureCreationModificationInfo creationModificationInfo) {
		// Null is allowed and means no info.
		this.creationModificationInfo = creationModificationInfo;
	}

	/** Returns the creation and modification info (may be null). */
	public ArchitectureCreationModificationInfo getCreationModificationInfo() {
		return creationModificationInfo;
	}

	/** A component of the architecture with the types (and their files) it matches. */
	public static class ArchitectureComponentInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The name of the component. */
		public final String name;

		/** The position in the architecture diagram. */
		private final Point position;

		/** The size in the architecture diagram. */
		private final Dimension dimension;

		/** The matched types, each mapped to the file that contains it (or to itself if unknown). */
		private final Map<String, String> matchedTypes;

		/** The stereotype. */
		private final EStereotype stereotype;

		/** Warnings about components that overlap this one. */
		private final List<String> overlapWarnings;

		/** The sub-components. */
		private final List<ArchitectureComponentInfo> subComponents = new ArrayList<>();

		/** Constructor. */
		public ArchitectureComponentInfo(String name, Point position, Dimension dimension,
				Map<String, String> matchedTypes, EStereotype stereotype, Collection<String> overlapWarnings) {
			this.name = name;
			// Point and Dimension are mutable and kept as passed, so later changes to them show
			// here.
			this.position = position;
			this.dimension = dimension;
			// This copy as a HashMap does not keep the caller's iteration order.
			this.matchedTypes = new HashMap<>(matchedTypes);
			this.stereotype = stereotype;
			this.overlapWarnings = new ArrayList<>(overlapWarnings);
		}

		/** Adds a sub-component. */
		public void addSubComponent(ArchitectureComponentInfo subComponent) {
			// The tree is built by adding children after construction; their order is kept.
			subComponents.add(subComponent);
		}

		/** Returns the sub-components. */
		public List<ArchitectureComponentInfo> getSubComponents() {
			// Returns the live list, so changes through it alter the tree.
			return subComponents;
		}

		/** Returns the matched types mapped to their files. */
		public Map<String, String> getMatchedTypes() {
			// Returns the live map, not a copy.
			return matchedTypes;
		}

		/** Returns the position. */
		public Point getPosition() {
			return position;
		}

		/** Returns the size. */
		public Dimension getDimension() {
			return dimension;
		}

		/** Returns the stereotype. */
		public EStereotype getStereotype() {
			return stereotype;
		}

		/** Returns the warnings about overlapping components. */
		public List<String> getOverlapWarnings() {
			return overlapWarnings;
		}
	}

	/** A policy between two components with the type dependencies it covers. */
	public static class DependencyPolicyInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The name of the source component. */
		private final String source;

		/** The name of the target component. */
		private final String target;

		/** The type of the policy. */
		private final EPolicyType type;

		/** The assessment of the policy. */
		private final EAssessmentType assessment;

		/** The points of the policy's edge in the diagram. */
		private final List<Point> points;

		/** The type dependencies covered by the policy. */
		private final List<TypeDependencyInfo> dependencies = new ArrayList<>();

		/** The tolerated type dependencies. */
		private final List<TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

		/** Constructor. */
		public DependencyPolicyInfo(String source, String target, EPolicyType type, EAssessmentType assessment,
				List<Point> points) {
			this.source = source;
			this.target = target;
			this.type = type;
			this.assessment = assessment;
			// The list is copied, but the Point objects in it are shared with the caller.
			this.points = new ArrayList<>(points);
		}

		/** Adds a type dependency. */
		public void addDependency(TypeDependencyInfo dependency) {
			// Dependencies and tolerated dependencies are kept in separate lists.
			dependencies.add(dependency);
		}

		/** Adds a tolerated type dependency. */
		public void addToleratedDependency(TypeDependencyInfo dependency) {
			// Nothing here stops one dependency from being added to both lists.
			toleratedDependencies.add(dependency);
		}

		/** Returns the name of the source component. */
		public String getSource() {
			return source;
		}

		/** Returns the name of the target component. */
		public String getTarget() {
			return target;
		}

		/** Returns the type of the policy. */
		public EPolicyType getType() {
			return type;
		}

		/** Returns the assessment. */
		public EAssessmentType getAssessment() {
			return assessment;
		}

		/** Returns the points of the edge. */
		public List<Point> getPoints() {
			return points;
		}

		/** Returns the type dependencies. */
		public List<TypeDependencyInfo> getDependencies() {
			return dependencies;
		}

		/** Returns the tolerated type dependencies. */
		public List<TypeDependencyInfo> getToleratedDependencies() {
			return toleratedDependencies;
		}
	}

	/** A dependency between two types, with the files that contain them. */
	public static class TypeDependencyInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The source type. */
		@JsonProperty("from")
		private final String from;

		/** The target type. */
		@JsonProperty("to")
		private final String to;

		/** The file of the source type. */
		@JsonProperty("fromFile")
		private final String fromFile;

		/** The file of the target type. */
		@JsonProperty("toFile")
		private final String toFile;

		/** Constructor. */
		@JsonCreator
		public TypeDependencyInfo(@JsonProperty("from") String from, @JsonProperty("to") String to,
				@JsonProperty("fromFile") String fromFile, @JsonProperty("toFile") String toFile) {
			this.from = from;
			this.to = to;
			this.fromFile = fromFile;
			this.toFile = toFile;
		}

		/** Returns the source type. */
		public String getFrom() {
			return from;
		}

		/** Returns the target type. */
		public String getTo() {
			return to;
		}

		/** Returns the file of the source type. */
		public String getFromFile() {
			return fromFile;
		}

		/** Returns the file of the target type. */
		public String getToFile() {
			return toFile;
		}
	}
}
