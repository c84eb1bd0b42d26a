package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This {@link SolmeRioProcessorBase} synchronizes the
 * {@link MetricsToArchitectureMetricsMappingIndex} based on the
 * {@link ArchitectureAssessmentIndex}.
 */
@ASolmeRioProcessor(description = "Synchronizes architecture metrics mappings into the metrics to architecture metrics index.")
public class ArchitectureMetricsMappingIndexSynchronizer extends SolmeRioProcessorBase {

	/** The {@link ArchitectureAssessmentIndex} to be synchronized */
	private ArchitectureAssessmentIndex architectureAssessmentIndex;

	/** The delta for the {@link #architectureAssessmentIndex} */
	private KeyDelta architectureAssessmentDelta;

	/** The {@link MetricsToArchitectureMetricsMappingIndex} to be synchronized */
	@ASolmeRioFieldParameter(parameter = "metric-to-arch-mapping", attribute = "rw-index", description = "The index that stores a mapping from metric paths to where they are used in architectures.")
	public MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsIndex;

	/** The types index */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The Type index used to lookup files from types.")
	public TypeIndex typeIndex;

	/** Sets the input {@link ArchitectureAssessmentIndex}. */
	@ASolmeRioParameter(name = "architecture-assessment", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the asessement index.")
	public void setAssessmentIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index containing the architecture assessments.") ArchitectureAssessmentIndex assessmentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the assessment index.") KeyDelta assessmentDelta) {
		this.architectureAssessmentIndex = assessmentIndex;
		this.architectureAssessmentDelta = assessmentDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws StorageException {
		// Deleted keys are cleared first because the recalculation below only visits added or
		// changed keys. Without this, mappings of deleted architectures would stay in the index.
		try {
			// first remove all mappings for deleted architectures
			metricsToArchitectureMetricsIndex
					.removeArchitectureMetricData(architectureAssessmentDelta.getDeletedKeysAsStrings());
			// re-calculate and update mappings for added or changed architectures
			recalculateArchitectureMappings(architectureAssessmentDelta.getAddedOrChangedKeysAsStrings());

			return null;
		} catch (SolmeRioException e) {
			// The SolmeRioException from the recalculation is wrapped so that process() only throws
			// StorageException.
			throw new StorageException(e);
		}
	}

	/**
	 * Calculates and stores mappings between source code and architecture
	 * quality metrics (from {@link ArchitectureAssessmentInfo}). In case of
	 * file-based architecture, we do not have to do any mapping to compilation
	 * units.
	 */
	private void recalculateArchitectureMappings(List<String> addedOrChangedAssessments) throws SolmeRioException {

		for (String changedPath : addedOrChangedAssessments) {

			// The file name is dropped from the architecture path and the rest is prefixed with
			// "-architectures-". For "arch/main.architecture" the prefix is built from
			// "-architectures-" and "arch".
			String pathWithoutFilename = UniformPathUtils.concatenate("-architectures-",
					UniformPathUtils.getParentPath(changedPath));

			List<String> oldMappings = metricsToArchitectureMetricsIndex.getAllMappingsForArchitecture(changedPath);

			// The file-based flag of the stored assessment decides how matched entries are turned
			// into files.
			ArchitectureAssessmentInfo assessment = architectureAssessmentIndex.getValue(changedPath);

			// we do not need to map resources if assessment is file-based
			Collection<String> newMappings = calculateMappedPaths(assessment.getRoot(), pathWithoutFilename,
					!assessment.fileBased);

			// Only the differences are written. Paths present in both old and new are left
			// untouched, and paths no longer produced are removed.
			Set<String> mappingToUpdate = CollectionUtils.differenceSet(newMappings, oldMappings);
			Set<String> mappingsToRemove = CollectionUtils.differenceSet(oldMappings, newMappings);

			// (re-)set the new mappings
			metricsToArchitectureMetricsIndex.removeMappings(new ArrayList<>(mappingsToRemove));
			metricsToArchitectureMetricsIndex.setMappedPaths(new ArrayList<>(mappingToUpdate));
		}

	}

	/**
	 * Calculates mappings between source code and architecture quality metrics
	 * recursively for one component and all its sub-components and thereby
	 * collects all necessary quality metrics paths.
	 */
	private Collection<String> calculateMappedPaths(ArchitectureAssessmentInfo.ArchitectureComponentInfo architectureComponent,
			String currentPath, boolean isTypeBased) throws StorageException {

		// Each level appends the last '/'-separated part of the component name. Component "a/b"
		// under "-architectures-/arch" yields "-architectures-/arch/b".
		currentPath = currentPath + "/" + StringUtils.getLastPart(architectureComponent.name, '/');

		Collection<String> matchedFiles = architectureComponent.getMatchedTypes().keySet();

		// In a type-based architecture the matched keys are type names that must be resolved to
		// files. In a file-based one they are already file paths and are only reduced to files the
		// type index knows.
		if (isTypeBased) {
			matchedFiles = lookupFilesForTypes(matchedFiles);
		} else {
			matchedFiles = removeThirdPartyTypes(matchedFiles);
		}

		Set<String> mappedPaths = new HashSet<>();

		mappedPaths.addAll(MetricsToArchitectureMetricsMappingIndex.createMappings(currentPath, matchedFiles));

		for (ArchitectureAssessmentInfo.ArchitectureComponentInfo subComponent : architectureComponent.getSubComponents()) {
			mappedPaths.addAll(calculateMappedPaths(subComponent, currentPath, isTypeBased));
		}

		// Sub-component results, including their placeholders, are already in mappedPaths. So a
		// placeholder is only added for a component with no matched files and no sub-components.
		if (mappedPaths.isEmpty()) {

			// put entry for components without matches

			mappedPaths.addAll(MetricsToArchitectureMetricsMappingIndex.createMappings(currentPath,
					Arrays.asList("--NO_MAPPING--")));
		}

		return mappedPaths;
	}

	/** Remove type names of third party types (for file based architectures). */
	private Collection<String> removeThirdPartyTypes(Collection<String> matchedFiles) throws StorageException {
		return typeIndex.getExistingFiles(new ArrayList<>(matchedFiles));
	}

	/**
	 * Returns a collection of file names for a collection of type names. This
	 * method is used for type-based architectures.
	 */
	private Collection<String> lookupFilesForTypes(Collection<String> matchedTypes) throws StorageException {

		// An empty input returns early without querying the type index.
		if (matchedTypes.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		Set<String> files = new HashSet<>();

		// The index returns one file list per type. The set removes files shared by several types.
		List<List<String>> filesForTypes = typeIndex.getFilesForTypes(matchedTypes);
		for (List<String> fileList : filesForTypes) {
			files.addAll(fileList);
		}

		if (files.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		return files;
	}

}
