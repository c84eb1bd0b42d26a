package com.melnevo.index.architecture;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.assessment.ArchitectureAssessor;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionReader;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.DependencyAnalysisFactory;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.IFileDependencyFilteringStrategy;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/** Index-based architecture analysis. */
@ASolmeRioProcessor(description = "Index-based architecture analysis for updating the assessment for a single "
		+ "architecture and synchronizing architecture findings.")
public class IndexBasedArchitectureAnalysis extends SolmeRioProcessorBase {

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "delta", description = "The delta.")
	public KeyDelta changes;

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "r-index", description = "The index storing "
			+ "the file dependencies")
	public DependencyListIndex fileDependencyIndex;

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "r-index", description = "The index storing "
			+ "the type dependencies")
	public TypeDependencyIndex typeDependencyIndex;

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The index storing the types")
	public TypeIndex typeIndex;

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index to "
			+ "synchronize architecture findings.")
	public FindingsIndex findingsIndex;

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "rw-index", optional = false, description = "The index for storing the assessment")
	public ArchitectureAssessmentIndex assessmentIndex;

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings index to "
			+ "write orphans to.")
	public FindingsSchemaIndex findingsSchemaIndex;

	// fields to access architecture content
	/** {@link SolmeRioParamDoc} */
	TokenElementIndex contentIndex;
	private TokenElementIndex previousContentIndex;

	/** Finding group for orphan findings. */
	public static final String ORPHANS_FINDING_GROUP = "Unmatched Types";

	/** Partition name for creating the orphan findings. */
	public static final String ARCHITECTURE_ORPHANS_FINDINGS_PARTITION = "architecture-orphans";

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1)
	public void setContentIndexes(
		@ASolmeRioAttribute(name = "r-index") TokenElementIndex contentIndex,
		@ASolmeRioAttribute(name = "r-prev-index") TokenElementIndex previousContentIndex
	) {
		this.contentIndex = contentIndex;
		this.previousContentIndex = previousContentIndex;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {

		// A delta with no added or changed keys means nothing to assess, so the run ends without
		// touching any index.
		List<String> addedOrChanged = changes.getAddedOrChangedKeysAsStrings();
		if (addedOrChanged.isEmpty()) {
			return null;
		}

		// Each run handles exactly one architecture file; more than one addition fails the
		// assertion instead of processing only the first.
		CCSMAssert.isTrue(addedOrChanged.size() == 1, "Expecting exactly 1 addition, but was: " + changes);
		String uniformPath = addedOrChanged.get(0);

		processArchitecture(uniformPath);

		return null;
	}

	/** Process the architecture files from the task group. */
	private void processArchitecture(String uniformPath) throws AssertionError, StorageException, SolmeRioException {
		ArchitectureDefinition architectureDefinition = ArchitectureDefinitionReader.read(uniformPath,
				fetchArchitectureContent(uniformPath));
		ListMap<String, String> typeToFilesLookup = typeIndex.getTypeFileLookupMap();
		Map<String, ListMap<String, ElementLocation>> dependencies = getDependencies(
				architectureDefinition.isFileBased(), typeToFilesLookup);
		ITypeToFileLookup typeToFileLookup = ITypeToFileLookup.create(architectureDefinition, typeToFilesLookup);


		// Worked out before the assessment because writeAssessment also uses it to decide whether
		// orphan findings are written.
		boolean skipFindingCreation = canSkipFindingCreation(uniformPath, architectureDefinition);

		ArchitectureDefinition annotatedArchitecture = performAssessment(uniformPath, architectureDefinition,
				dependencies, typeToFileLookup, skipFindingCreation);
		// With creation skipped, existing findings for this architecture are left as they are
		// rather than rewritten.
		if (!skipFindingCreation) {
			createFindings(uniformPath, typeToFileLookup, dependencies, annotatedArchitecture);
		}
	}

	private void createFindings(String uniformPath, ITypeToFileLookup typeToFileLookup,
								Map<String, ListMap<String, ElementLocation>> dependencies, ArchitectureDefinition annotatedArchitecture) throws AssertionError, SolmeRioException {
		ArchitectureFindingCreator architectureFindingCreator = new ArchitectureFindingCreator(annotatedArchitecture,
						typeToFileLookup, dependencies);

		SetMap<String, IndexFinding> findings = architectureFindingCreator.createFindings();

		// Every file from the dependency index gets an entry, an empty list when it has no
		// findings, so setFindings also sees files whose earlier findings should now be gone.
		PairList<String, ArrayList<IndexFinding>> findingValues = new PairList<>();
		for (String file : fileDependencyIndex.getAllKeys()) {
			findingValues.add(file, new ArrayList<>(findings.getCollectionOrEmpty(file)));
		}

		findingsIndex.setFindings(uniformPath, findingValues, findingsSchemaIndex.getFindingsSchema());
	}

	private boolean canSkipFindingCreation(String uniformPath, ArchitectureDefinition annotatedArchitecture) throws StorageException, AssertionError, SolmeRioException {
		/* check if finding creation is effectively turned off */
		if (annotatedArchitecture.getFindingCreation() == EFindingCreationType.NONE) {
			// Creation is off now. It only counts as skippable if it was also off in the previous
			// content, or there was no previous content. If it was on before, findings still run
			// so that old findings are replaced.
			TokenElementInfo oldArchitectureText = previousContentIndex.getValue(uniformPath);
			return oldArchitectureText == null || ArchitectureDefinitionReader
					.read(uniformPath, oldArchitectureText.getText()).getFindingCreation() == EFindingCreationType.NONE;
		}
		return false;
	}

	private ArchitectureDefinition performAssessment(String uniformPath,
													 ArchitectureDefinition architectureDefinition,
													 Map<String, ListMap<String, ElementLocation>> scope,
													 ITypeToFileLookup typeToFileLookup,
													 boolean skipFindingCreation
	) throws SolmeRioException, AssertionError {
		ArchitectureAnnotater annotater = new ArchitectureAnnotater(architectureDefinition, scope);
		ArchitectureAssessor assessor = annotater.getAssessor();
		// Annotation must run before the overlap warnings are read and before the assessment is
		// converted, since both read the annotated state.
		annotater.annotateArchitectureWithResult();
		logTypesMatchingMultipleComponents(assessor.getComponentOverlapWarnings());

		writeAssessment(uniformPath, architectureDefinition, typeToFileLookup, skipFindingCreation);
		// Returns the same instance that was passed in, which the annotater has changed in place.
		return architectureDefinition;
	}

	/** Write the assessment result into the assessment index. */
	private void writeAssessment(String uniformPath, ArchitectureDefinition annotatedArchitecture,
								 ITypeToFileLookup typeToFileLookup,
								 boolean skipFindingCreation
	) throws SolmeRioException {
		getLogger().info("Writing architecture assessment for " + uniformPath);
		ArchitectureAssessmentInfo architectureAssessment = ArchitectureAssessmentInfoUtils
				.convertToAssessmentInfo(annotatedArchitecture, typeToFileLookup);
		assessmentIndex.setValue(uniformPath, architectureAssessment);

		// Orphan findings go into their own partition, keyed by the architecture path, apart from
		// the violation findings written in createFindings.
		if (!skipFindingCreation) {
			ArrayList<IndexFinding> orphanFindings = createOrphanFindings(uniformPath, annotatedArchitecture);
			findingsIndex.setFindings(ARCHITECTURE_ORPHANS_FINDINGS_PARTITION, uniformPath, orphanFindings,
					findingsSchemaIndex.getFindingsSchema());
		}
	}

	/**
	 * Create orphan findings from the architecture. If orphan finding creation
	 * is not enabled this will return an empty list.
	 */
	private static ArrayList<IndexFinding> createOrphanFindings(String uniformPath,
																ArchitectureDefinition annotatedArchitecture) {

		ArrayList<IndexFinding> orphanFindings = new ArrayList<>();
		// Orphans are reported only for VIOLATIONS_ORPHANS; any other creation type gives an empty
		// list, which still replaces earlier orphan findings.
		if (annotatedArchitecture.getFindingCreation() != EFindingCreationType.VIOLATIONS_ORPHANS) {
			return orphanFindings;
		}

		for (String orphan : annotatedArchitecture.getOrphans()) {
			IndexFinding finding = new IndexFinding(ORPHANS_FINDING_GROUP,
					"Architecture Conformance", "Unmatched type: `" + orphan + "`",
					new ElementLocation(uniformPath, uniformPath));
			orphanFindings.add(finding);
		}

		return orphanFindings;
	}

	/** Logs a warning for each type that matches multiple components. */
	private void logTypesMatchingMultipleComponents(ListMap<String, String> componentOverlapWarnings) {
		// Nothing is logged when there are no overlaps.
		if (componentOverlapWarnings.size() == 0) {
			return;
		}

		for(String component : componentOverlapWarnings.getKeys()) {
			for (String warning : componentOverlapWarnings.getCollectionOrEmpty(component)) {
				getLogger().warn("Check mappings for component '" + component + "': " + warning);
			}
		}
	}

	/** Obtains the dependencies using the given type-to-file lookup map. */
	private Map<String, ListMap<String, ElementLocation>> getDependencies(boolean fileBased,
																		  ListMap<String, String> typeToFilesLookup
	) throws SolmeRioException {
		if (fileBased) {
			return buildFileBasedScope(typeDependencyIndex, typeToFilesLookup);
		} else {
			return buildTypeBasedScope(typeDependencyIndex);
		}
	}

	/**
	 * Builds the dependencies scope for file-based dependency strategy using the given dependency index and the given
	 * type-to-file lookup.
	 */
	public static Map<String, ListMap<String, ElementLocation>> buildFileBasedScope(
			TypeDependencyIndex typeDependencyIndex, ListMap<String, String> typeToFilesLookup) throws StorageException {
		PairList<String, ArrayList<TypeDependencies>> typeDependencies = typeDependencyIndex.getAllEntries();
		return createFileScope(typeDependencies, typeToFilesLookup);
	}

	/** Builds the dependencies scope for type-based dependency strategy using the given dependency index. */
	public static Map<String, ListMap<String, ElementLocation>> buildTypeBasedScope(
			TypeDependencyIndex typeDependencyIndex) throws StorageException {
		Map<String, ListMap<String, ElementLocation>> result = new HashMap<>();
		for (ArrayList<TypeDependencies> typeDependenciesList : typeDependencyIndex.getAllEntries()
				.extractSecondList()) {
			for (TypeDependencies typeDependencies : typeDependenciesList) {
				String type = typeDependencies.getType();
				// The anonymous ListMap uses the map from getDependencyLocations as its underlying
				// map instead of copying it, so the two share state.
				ListMap<String, ElementLocation> listMap = new ListMap<String, ElementLocation>() {
					private static final long serialVersionUID = 1L;

					@Override
					protected Map<String, List<ElementLocation>> createUnderlyingMap() {
						return typeDependencies.getDependencyLocations();
					}
				};
				// The same type can appear in several entries; later ones are merged into the
				// first ListMap found for that type.
				ListMap<String, ElementLocation> existingDependencies = result.get(type);
				if (existingDependencies != null) {
					existingDependencies.addAll(listMap);
				} else {
					result.put(type, listMap);
				}

				// Makes sure every dependency target has a key, even one with no dependencies of
				// its own, so the assessor can match it.
				addThirdPartyDependenciesToTypeScope(result, typeDependencies);
			}
		}
		return result;
	}

	/** Builds the dependencies scope for file-based dependency strategy. */
	private static Map<String, ListMap<String, ElementLocation>> createFileScope(
			PairList<String, ArrayList<TypeDependencies>> typeDependenciesList,
			ListMap<String, String> typeToFilesLookup) {
		Map<String, ListMap<String, ElementLocation>> result = new HashMap<>();
		for (int i = 0; i < typeDependenciesList.size(); i++) {
			ArrayList<TypeDependencies> typeDependencies = typeDependenciesList.getSecond(i);
			// Called before result.put for this path, so if a third-party key equals this path,
			// the file's own entry below overwrites the empty one.
			addThirdPartyDependenciesToFileScope(typeToFilesLookup, result, typeDependencies);

			String path = typeDependenciesList.getFirst(i);
			ListMap<String, ElementLocation> dependencyLocations = getFileDependenciesWithLocations(path,
					typeDependenciesList.getSecond(i), typeToFilesLookup);
			// Keys are file paths here, not type names; a path seen twice keeps only the last
			// entry.
			result.put(path, dependencyLocations);
		}
		return result;
	}

	private static void addThirdPartyDependenciesToFileScope(ListMap<String, String> typeToFilesLookup,
			Map<String, ListMap<String, ElementLocation>> result, ArrayList<TypeDependencies> typeDependencies) {
		/*
		 * this step adds all locations referencing third party files
		 * (which do not have their own type deos) to these third party
		 * nodes. This is necessary for the assessor to be able to create
		 * conformance findings on those locations, e.g. for denied
		 * access findings. Check first if a third party node already
		 * exists for that filepath. This can be caused, for example,
		 * using java wildcard references, where TypeDependencies are
		 * produced for the relative file path. If these cannot be
		 * resolved, no entry in type-to-file-lookup containing this
		 * key exist.
		 */
		for (TypeDependencies typeDependency : typeDependencies) {
			for (String type : typeDependency.getDependencies()) {
				// Only targets that resolve to no file get a node; types that do resolve are
				// handled as real files.
				if (!typeToFilesLookup.containsCollection(type)) {
					// An existing node is left alone so that dependencies already recorded for
					// that key are kept.
					if (!result.containsKey(type)) {
						result.put(type, new ListMap<>());
					}
				}
			}
		}
	}

	/**
	 * Add all dependencies of parameter {@code typeDependencies} to existing map of dependencies {@code result}.
	 * If the map already contains an entry with an equal key, the entry of {@code result} is not changed,
	 * so that the dependencies of the existing entry are not changed.
	 *
	 * @param result Dependencies of which type shall be added to.
	 * @param typeDependencies Dependencies to be added, which must contain the type information.
	 */
	private static void addThirdPartyDependenciesToTypeScope(Map<String, ListMap<String, ElementLocation>> result,
			TypeDependencies typeDependencies) {
		for (String dependency : typeDependencies.getDependencies()) {
			// putIfAbsent keeps an existing entry and its locations; only missing targets get an
			// empty map.
			result.putIfAbsent(dependency, new ListMap<>());
		}
	}

	/**
	 * Transforms the {@code typeDependencies} to file dependencies with their
	 * locations. Thereby each of the TypeDependencies in the ArrayList is
	 * assumed to come from the same file.
	 */
	private static ListMap<String, ElementLocation> getFileDependenciesWithLocations(String path,
			ArrayList<TypeDependencies> typeDependencies, ListMap<String, String> typeToFilesLookup) {
		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();
		for (TypeDependencies typeDependency : typeDependencies) {
			Map<String, List<ElementLocation>> typeDependencyLocations = typeDependency.getDependencyLocations();
			addAsFileDependencyLocations(path, typeToFilesLookup, dependencyLocations, typeDependencyLocations);
		}
		return dependencyLocations;
	}

	private static void addAsFileDependencyLocations(String path, ListMap<String, String> typeToFilesLookup,
			ListMap<String, ElementLocation> fileDependencyLocations,
			Map<String, List<ElementLocation>> typeDependencyLocations) {
		IFileDependencyFilteringStrategy typeDependencyMappingStrategy = DependencyAnalysisFactory
				.createTypeDependencyMappingStrategy(ELanguage.fromPath(path));
		for (String type : typeDependencyLocations.keySet()) {
			Collection<String> files = typeDependencyMappingStrategy.filterDependencies(path,
					typeToFilesLookup.getCollectionOrEmpty(type));
			if (files.isEmpty()) {
				/*
				 * The type has no matching file (e.g. builtin type). Use the type
				 * name instead of the file location.
				 */
				files = Collections.singletonList(type);
			}
			// A type that maps to several files records the same locations once for each file.
			for (String file : files) {
				List<ElementLocation> locations = typeDependencyLocations.get(type);
				addLocations(path, fileDependencyLocations, file, locations);
			}
		}
	}

	private static void addLocations(String path, ListMap<String, ElementLocation> fileDependencyLocations,
			String file, List<ElementLocation> locations) {
		for (ElementLocation location : locations) {
			// Only locations inside the source file itself are kept; locations reported for other
			// paths are dropped.
			if (path.equals(location.getUniformPath())) {
				fileDependencyLocations.add(file, location);
			}
		}
	}

	/** Fetches the content of the architecture and asserts it is not null. */
	private String fetchArchitectureContent(String uniformPath) throws AssertionError, StorageException {
		// Only ".architecture" paths are accepted; anything else fails the assertion before the
		// index is read.
		CCSMAssert.isTrue(uniformPath.endsWith(".architecture"), "Expecting architecture file, but was: " + uniformPath);

		TokenElementInfo tokenElement = contentIndex.getValue(uniformPath);
		// A missing index entry fails here instead of giving a NullPointerException on getText.
		CCSMAssert.isNotNull(tokenElement, "Content not found for: " + uniformPath);
		return tokenElement.getText();
	}

}
