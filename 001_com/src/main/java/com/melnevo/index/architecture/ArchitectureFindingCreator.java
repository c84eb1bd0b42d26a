package com.melnevo.index.architecture;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/** Creates architecture violation findings. */
public class ArchitectureFindingCreator {

	/**
	 * A property that will store the target of a dependency finding, if it is a
	 * violation of an architecture.
	 */
	public static final String DEPENDENCY_VIOLATION_TARGET_FINDING_PROPERTY_KEY = "architecture-dependency-violation-target";

	/**
	 * A property that will store the source of a dependency finding, if it is a
	 * violation of an architecture.
	 */
	public static final String DEPENDENCY_VIOLATION_SOURCE_FINDING_PROPERTY_KEY = "architecture-dependency-violation-source";

	/**
	 * A property that will store the ID of the architecture that is violated.
	 */
	public static final String ARCHITECTURE_PROPERTY_KEY = "architecture";

	/** Name of the finding category. */
	public static final String FINDING_CATEGORY_NAME = "Architecture Conformance";

	/** Name of the finding group. */
	public static final String FINDING_GROUP_NAME = "Architecture violation";

	/** Annotated architecture. */
	private final ArchitectureDefinition assessedArchitecture;

	/** Type file lookup. */
	private final ITypeToFileLookup typeToFileLookup;

	/** Dependency locations. */
	private final Map<String, ListMap<String, ElementLocation>> dependencies;

	/** Constructor. */
	public ArchitectureFindingCreator(ArchitectureDefinition assessedArchitecture,
			ITypeToFileLookup typeToFileLookup, Map<String, ListMap<String, ElementLocation>> dependencies) {
		this.assessedArchitecture = assessedArchitecture;
		this.typeToFileLookup = typeToFileLookup;
		this.dependencies = dependencies;
	}

	/** Creates the findings. */
	public SetMap<String, IndexFinding> createFindings() {
		SetMap<String, IndexFinding> findings = new SetMap<>();

		// A disabled finding creation short-circuits both policy and constraint findings.
		if (assessedArchitecture.getFindingCreation() == EFindingCreationType.NONE) {
			// If the finding creation is disabled, we have no findings.
			return findings;
		}

		for (DependencyPolicy policy : assessedArchitecture.getSortedPolicies()) {
			// Only policies assessed as invalid produce findings; valid and tolerated policies are
			// skipped entirely.
			if (policy.getAssessment() == EAssessmentType.INVALID) {
				createFindings(policy, findings);
			}
		}

		// Constraint violations are reported in addition to policy violations, so one dependency
		// may yield findings from both.
		createFindingsForConstraints(findings);

		return findings;
	}

	/** Creates information on architecture constraint violations. */
	private void createFindingsForConstraints(SetMap<String, IndexFinding> findings) {
		for (Constraint constraint : assessedArchitecture.getConstraints()) {
			for (TypeDependency violation : constraint.getViolatingDependencies()) {
				createConstraintViolationFinding(violation, constraint, findings);
			}
		}
	}

	/** Creates findings for a single constraint violation. */
	private void createConstraintViolationFinding(TypeDependency violation, Constraint constraint,
			SetMap<String, IndexFinding> findings) {
		String message = "Type depends on `" + violation.getTarget()
				+ "`. This violates the architecture constraint `" + constraint.toString() + "` in `"
				+ assessedArchitecture.getName() + "`";
		createAndAddFindingForDependency(message, violation, findings);
	}

	/** Creates and adds the findings for a policy. */
	private void createFindings(DependencyPolicy policy, SetMap<String, IndexFinding> findings) {
		// The type dependencies form a set, so each violating dependency yields only
		// a single finding per file.
		for (TypeDependency dependency : policy.getTypeDependencies()) {
			if (!isToleratedViolation(policy, dependency)) {
				String target = dependency.getTarget();
				String architecture = assessedArchitecture.getName();
				String message = "Type depends on `" + target + "`. This violates the architecture specification in `"
						+ architecture + "`";

				createAndAddFindingForDependency(message, dependency, findings);
			}
		}
	}

	/** Creates and adds all findings for the given dependency. */
	private void createAndAddFindingForDependency(String message, TypeDependency violatingDependency,
			SetMap<String, IndexFinding> findings) {
		String source = violatingDependency.getSource();
		// In a file-based architecture the dependency source already is a file path; otherwise the
		// type is mapped to every file defining it.
		if (assessedArchitecture.isFileBased()) {
			createAndAddFinding(source, message, violatingDependency, findings);
		} else {
			// A type with no known file produces no finding at all.
			List<String> files = typeToFileLookup.getFilesForType(source);
			for (String file : files) {
				createAndAddFinding(file, message, violatingDependency, findings);
			}
		}
	}

	/**
	 * The finding location spans the whole file, using the path as both location and raw location.
	 */
	private void createAndAddFinding(String uniformPath, String message, TypeDependency violatingDependency,
			SetMap<String, IndexFinding> findings) {
		// Findings are grouped by file path, so each file's findings can be replaced as a unit.
		findings.add(uniformPath,
				createFinding(message, new ElementLocation(uniformPath, uniformPath), violatingDependency));

	}

	/** Creates an {@link IndexFinding} for the specified parameters. */
	private IndexFinding createFinding(String message, ElementLocation location, TypeDependency violatingDependency) {
		IndexFinding finding = new IndexFinding(FINDING_GROUP_NAME, FINDING_CATEGORY_NAME, message, location);
		setFindingProperties(finding, violatingDependency);
		// Every source used here must have an entry in the dependency map, otherwise the lookup
		// fails with a NullPointerException.
		adoptDependencyLocations(violatingDependency.getSource(), violatingDependency.getTarget(), finding);
		return finding;
	}

	private void setFindingProperties(IndexFinding finding, TypeDependency violatingDependency) {
		finding.setProperty(DEPENDENCY_VIOLATION_TARGET_FINDING_PROPERTY_KEY, violatingDependency.getTarget());
		finding.setProperty(DEPENDENCY_VIOLATION_SOURCE_FINDING_PROPERTY_KEY, violatingDependency.getSource());
		finding.setProperty(ARCHITECTURE_PROPERTY_KEY, assessedArchitecture.getId());
	}

	/** Returns true iff the given type dependency is explicitly tolerated. */
	private static boolean isToleratedViolation(DependencyPolicy policy, TypeDependency dependency) {
		// Tolerated dependencies suppress findings only under the explicit-tolerance policy type;
		// for other types they are ignored.
		return policy.getType() == EPolicyType.TOLERATE_EXPLICIT && policy.getToleratedDependencies()
				.contains(new TypeDependency(dependency.getSource(), dependency.getTarget()));
	}

	/**
	 * Adds all dependency locations between the two given types as secondary
	 * locations to the finding.
	 */
	private void adoptDependencyLocations(String source, String target, IndexFinding finding) {
		// Each recorded code location of the dependency becomes a secondary location, pointing the
		// user to the exact referencing lines.
		for (ElementLocation dependencyLocation : dependencies.get(source).getCollection(target)) {
			finding.addSecondaryLocation(dependencyLocation);
		}
	}

}
