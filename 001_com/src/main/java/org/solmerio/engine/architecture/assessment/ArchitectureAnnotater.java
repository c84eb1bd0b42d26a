package org.solmerio.engine.architecture.assessment;

import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Annotates an architecture with the result of assessing the dependencies of a system against it:
 * the types of each component, the orphans, the overlap warnings and, for each policy, the
 * dependencies it governs.
 */
public class ArchitectureAnnotater {

	/** The architecture to annotate. */
	private final ArchitectureDefinition architecture;

	/**
	 * The dependencies: for each type (or file) the types it depends on, with the locations of
	 * the dependencies.
	 */
	private final Map<String, ListMap<String, ElementLocation>> dependencies;

	/** The assessor. */
	private final ArchitectureAssessor assessor;

	/** Constructor. */
	public ArchitectureAnnotater(ArchitectureDefinition architecture,
			Map<String, ListMap<String, ElementLocation>> dependencies) {
		this.architecture = architecture;
		this.dependencies = dependencies;
		this.assessor = new ArchitectureAssessor(architecture);
	}

	/** @see #assessor */
	public ArchitectureAssessor getAssessor() {
		return assessor;
	}

	/** Assesses all dependencies and annotates the architecture with the result. */
	public void annotateArchitectureWithResult() {
		// All types are matched before any dependency is assessed, because assessDependency looks
		// up the components recorded by matchType; sorting fixes the order of orphans and overlap
		// warnings.
		for (String type : new TreeSet<>(dependencies.keySet())) {
			if (!assessor.isInScope(type)) {
				continue;
			}
			ComponentNode component = assessor.matchType(type);
			if (component == null) {
				architecture.addOrphan(type);
			} else {
				component.addMatchedType(type);
			}
		}
		for (String source : new TreeSet<>(dependencies.keySet())) {
			if (!assessor.isInScope(source)) {
				continue;
			}
			// Only sources are matched to components, so a target that is no key of the map has no
			// component and only passes through the constraints; self dependencies are skipped.
			for (String target : dependencies.get(source).getKeys()) {
				if (!source.equals(target) && assessor.isInScope(target)) {
					assessor.assessDependency(new TypeDependency(source, target));
				}
			}
		}
		// Overlap warnings are complete only after all types are matched, so they are copied last.
		for (String componentName : assessor.getComponentOverlapWarnings().getKeys()) {
			ComponentNode component = architecture.getComponentByName(componentName);
			for (String warning : assessor.getComponentOverlapWarnings().getCollectionOrEmpty(componentName)) {
				architecture.addOverlapWarning(component, warning);
			}
		}
	}
}
