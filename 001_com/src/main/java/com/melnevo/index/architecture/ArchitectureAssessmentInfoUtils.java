/*
 * Builds an ArchitectureAssessmentInfo from an annotated ArchitectureDefinition and uses an
 * ITypeToFileLookup to resolve type names to files. convertToAssessmentInfo is the entry point. It
 * finds which used languages are unsupported, converts the component tree recursively from the
 * root, then adds the dependency policies and finally the creation and modification info.
 * Component types and both ends of every dependency are resolved by the same rule in
 * getFileForType: a type with no known file keeps its type name in place of a path.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.configuration.ArchitectureAnalysisConfiguration;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility class for generating {@link ArchitectureAssessmentInfo} from
 * {@link ArchitectureDefinition}.
 */
public class ArchitectureAssessmentInfoUtils {

	/** Fills the information in an {@link ArchitectureAssessmentInfo}. */
	public static ArchitectureAssessmentInfo convertToAssessmentInfo(ArchitectureDefinition annotatedArchitecture,
			ITypeToFileLookup typeToFileLookup) throws StorageException {

		// A set, so many files of one language count once.
		Set<ELanguage> usedLanguages = new HashSet<>();

		for(String uniformPath : typeToFileLookup.getAllFiles()) {
			// Each known file contributes the language derived from its path.
			usedLanguages.add(ELanguage.fromPath(uniformPath));
		}

		// Keeps the used languages that are not in the supported set. If the files use Java and
		// Python and only Java is supported, Python remains.
		Set<ELanguage> unsupportedLanguages = CollectionUtils.subtract(usedLanguages,
				ArchitectureAnalysisConfiguration.SUPPORTED_LANGUAGES);

		// Unsupported languages are reported by their readable names, not as enum values.
		ArchitectureAssessmentInfo architectureAssessment = new ArchitectureAssessmentInfo(
				convertArchitecture(annotatedArchitecture, typeToFileLookup),
				annotatedArchitecture.getOrphans(),
				annotatedArchitecture.isFileBased(),
				annotatedArchitecture.getFindingCreation(),
				unsupportedLanguages.stream().map(ELanguage::getReadableName).collect(Collectors.toSet()));
		// Policies are added to the finished info object in the order returned by
		// getSortedPolicies.
		addDependencyPolicies(architectureAssessment, annotatedArchitecture, typeToFileLookup);
		architectureAssessment.setCreationModificationInfo(annotatedArchitecture.getCreationAndModificationInfo());
		return architectureAssessment;
	}

	/**
	 * The definition itself serves as the root component, so the architecture's top level is
	 * converted like any other node.
	 */
	private static ArchitectureAssessmentInfo.ArchitectureComponentInfo convertArchitecture(
			ArchitectureDefinition annotatedArchitecture, ITypeToFileLookup typeToFileLookup) {
		return convertComponent(annotatedArchitecture, annotatedArchitecture, typeToFileLookup);
	}

	private static ArchitectureAssessmentInfo.ArchitectureComponentInfo convertComponent(ComponentNode component,
			ArchitectureDefinition annotatedArchitecture, ITypeToFileLookup typeToFileLookup) {
		// Overlap warnings are asked of the whole architecture for each component, because
		// overlaps involve other components.
		ArchitectureAssessmentInfo.ArchitectureComponentInfo result = new ArchitectureAssessmentInfo.ArchitectureComponentInfo(
				component.getName(), component.getPosition(),
				component.getDimension(), getMatchedTypes(component, typeToFileLookup), component.getStereotype(),
				annotatedArchitecture.getOverlapComponentsWarnings(component));

		// Recursion follows the nesting of components, so the result mirrors the definition's
		// tree.
		if (component.hasSubComponents()) {
			for (ComponentNode child : component.getSubComponents()) {
				result.addSubComponent(convertComponent(child, annotatedArchitecture, typeToFileLookup));
			}
		}

		return result;
	}

	/**
	 * Maps each matched type to its resolved file, or to the type name itself when no file is
	 * known.
	 */
	private static Map<String, String> getMatchedTypes(ComponentNode component, ITypeToFileLookup typeToFileLookup) {
		Map<String, String> result = new HashMap<>();
		for (String type : component.getMatchedTypes()) {
			result.put(type, getFileForType(type, typeToFileLookup));
		}
		return result;
	}

	/** Returns the first file containing the given type, or the type itself if there is none. */
	private static String getFileForType(String type, ITypeToFileLookup typeToFileLookup) {
		// If a type appears in several files, only the first listed is used. For example,
		// ["a.java", "b.java"] gives "a.java".
		List<String> files = typeToFileLookup.getFilesForType(type);
		if (!files.isEmpty()) {
			return files.get(0);
		}
		return type;
	}

	private static void addDependencyPolicies(ArchitectureAssessmentInfo architectureAssessment,
			ArchitectureDefinition annotatedArchitecture, ITypeToFileLookup typeToFileLookup) {
		for (DependencyPolicy policy : annotatedArchitecture.getSortedPolicies()) {

			String sourceComponent = policy.getSource().getName();
			String targetComponent = policy.getTarget().getName();
			ArchitectureAssessmentInfo.DependencyPolicyInfo dependencyPolicy = new ArchitectureAssessmentInfo.DependencyPolicyInfo(
					sourceComponent, targetComponent,
					policy.getType(), policy.getAssessment(), policy.getPoints());

			// Both the actual and the tolerated dependencies are converted with the same file
			// lookup, so each end carries a type and a file.
			Set<TypeDependency> typeDependencies = policy.getTypeDependencies();
			for (TypeDependency typeDependency : typeDependencies) {
				dependencyPolicy.addDependency(createTypeDependencyInfo(typeDependency, typeToFileLookup));
			}

			for (TypeDependency typeDependency : policy.getToleratedDependencies()) {
				dependencyPolicy.addToleratedDependency(createTypeDependencyInfo(typeDependency, typeToFileLookup));
			}

			architectureAssessment.addPolicy(dependencyPolicy);
		}
	}

	/**
	 * Returns a {@link ArchitectureAssessmentInfo.TypeDependencyInfo} for a given
	 * {@link TypeDependency}.
	 */
	public static ArchitectureAssessmentInfo.TypeDependencyInfo createTypeDependencyInfo(TypeDependency typeDependency,
			ITypeToFileLookup typeToFileLookup) {
		// Source and target are resolved separately, so one end may have a real file while the
		// other falls back to its type name.
		return new ArchitectureAssessmentInfo.TypeDependencyInfo(typeDependency.getSource(), typeDependency.getTarget(),
				getFileForType(typeDependency.getSource(), typeToFileLookup),
				getFileForType(typeDependency.getTarget(), typeToFileLookup));
	}
}
