package com.melnevo.index.report;

import com.google.common.collect.Iterables;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsDeletionFilterUtils;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Moves {@link org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo}s from the parsed report index to an
 * index keyed by code path instead of report path.
 *
 * This processor needs to be run after the {@link com.melnevo.index.report.AnalysisReportIntegrator} processor.
 */
@ASolmeRioProcessor
public class AnalysisReportSorter extends SolmeRioProcessorBase {

	/**
	 * Number of code paths read and written together in processChunk, which limits how many values
	 * are held per step.
	 */
	private static final int CHUNK_SIZE = 500;

	private ParsedReportIndex parsedReportIndex;
	private ParsedReportIndex previousParsedReportIndex;
	private KeyDelta parsedReportDelta;

	private TokenElementIndex contentIndex;
	private TokenElementIndex previousContentIndex;
	private KeyDelta contentDelta;

	@ASolmeRioFieldParameter(parameter = "parsed-report-by-path", attribute = "rw-index")
	public ReportResultByCodePathIndex reportResultByCodePathIndex;

	@ASolmeRioFieldParameter(parameter = "external-analysis-status", attribute = "rw-index")
	public ExternalAnalysisStatusIndex statusIndex;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;


	@ASolmeRioParameter(name = "parsed-report-content", minOccurrences = 1, maxOccurrences = 1)
	public void setParsedReportContent(@ASolmeRioAttribute(name = "r-index") ParsedReportIndex index,
			@ASolmeRioAttribute(name = "r-prev-index") ParsedReportIndex previousIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.parsedReportIndex = index;
		this.previousParsedReportIndex = previousIndex;
		this.parsedReportDelta = delta;
	}

	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1)
	public void setReportContent(@ASolmeRioAttribute(name = "r-index") TokenElementIndex index,
			@ASolmeRioAttribute(name = "r-prev-index") TokenElementIndex previousIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.contentIndex = index;
		this.previousContentIndex = previousIndex;
		this.contentDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		try {
			// Results of deleted code files are removed first, and those paths are also dropped
			// from elementsToUpdate below.
			if (!contentDelta.getDeletedKeys().isEmpty()) {
				reportResultByCodePathIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
			}

			Set<String> elementsToUpdate = new HashSet<>();
			// Paths whose content changed must be updated so their stored infos follow the new text.
			elementsToUpdate.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
			List<String> addedOrChangedReportNames = parsedReportDelta.getAddedOrChangedKeysAsStrings();

			List<ExternalAnalysisImportInfos> changedReportValues = parsedReportIndex
					.getValues(addedOrChangedReportNames);
			// Includes deleted reports, so their old infos are stripped from every code path they
			// touched.
			Set<String> affectedReportPaths = CollectionUtils.unionSet(addedOrChangedReportNames,
					parsedReportDelta.getDeletedKeysAsStrings());

			// Paths named by new report content must be updated so the new infos can be added.
			insertPathsFromInfos(changedReportValues, elementsToUpdate);

			// Paths named by the previous content of changed or deleted reports must be updated
			// too, so their stale infos are removed even when the new content no longer names
			// them.
			insertPathsFromInfos(previousParsedReportIndex.getValues(new ArrayList<>(affectedReportPaths)),
					elementsToUpdate);
			elementsToUpdate.removeAll(contentDelta.getDeletedKeysAsStrings());

			// With 1200 paths to update this makes chunks of 500, 500 and 200.
			for (List<String> chunk : Iterables.partition(elementsToUpdate, CHUNK_SIZE)) {
				processChunk(chunk, addedOrChangedReportNames, changedReportValues, affectedReportPaths);
			}
			// Appends a PROCESSING step on success or FAILED on error for the commit.
			reportStatus(null);

			return null;
		} catch (Throwable t) {
			reportStatus(t);
			throw t;
		}
	}

	/**
	 * Updates an index storing external analysis info by code path
	 *
	 * @param elementsToUpdate
	 * 		list of paths we need to update
	 * @param addedOrChangedReportNames
	 * 		list of report names that have been added or changed
	 * @param changedReportValues
	 * 		parsed infos of the added or changed reports
	 * @throws StorageException
	 * 		in case of an error with the storage
	 */
	private void processChunk(List<String> elementsToUpdate, List<String> addedOrChangedReportNames,
			List<ExternalAnalysisImportInfos> changedReportValues, Set<String> affectedReportPaths)
			throws StorageException {
		// Null entries stand for paths with no current token element; such paths keep their infos
		// without location adjustment.
		List<TokenElementInfo> currentElements = contentIndex.getValues(elementsToUpdate);
		Map<String, ExternalAnalysisImportInfos> resultsByCodePath = filterAndAdjustInfos(elementsToUpdate,
				currentElements, affectedReportPaths);

		Map<String, TokenElementInfo> currentElementByPath = new HashMap<>();
		Map<String, LocationAdjuster> adjusterByPath = new HashMap<>();
		for (TokenElementInfo currentElement : currentElements) {
			if (currentElement != null) {
				currentElementByPath.put(currentElement.getUniformPath(), currentElement);
				// Old and new text are the same, so this adjuster only aligns newly parsed infos
				// with the current content and does not shift them.
				adjusterByPath.put(currentElement.getUniformPath(),
						new LocationAdjuster(currentElement.getText(), currentElement.getText()));
			}
		}

		//add new entries from changed infos
		for (int i = 0; i < addedOrChangedReportNames.size(); i++) {
			// changedReportValues lines up with addedOrChangedReportNames by index, as both come
			// from the same getValues call.
			for (ExternalAnalysisImportInfo<?> info : changedReportValues.get(i).getInfos()) {
				String codePath = info.getUniformPath();
				// Only code paths in this chunk are handled here; infos for other paths are added
				// when their chunk is processed.
				if (!resultsByCodePath.containsKey(codePath)) {
					continue;
				}
				// Tags the info with its report so a later change or deletion of that report can
				// find and remove it.
				info.setReportUniformPath(addedOrChangedReportNames.get(i));
				if (currentElementByPath.get(codePath) != null) {
					adjustLocations(info, adjusterByPath.get(codePath), currentElementByPath.get(codePath));
				}
				resultsByCodePath.get(codePath).addInfo(info);
			}
		}

		persistResults(resultsByCodePath);
	}

	/**
	 * Collects the current external analysis infos for each path, removes those of affected reports and adjusts the
	 * locations of the remaining ones to the current content
	 *
	 * @param elementsToUpdateList
	 * 		list of paths we need to update
	 * @param currentElements
	 * 		list of current {@link TokenElementInfo}s for the paths to update
	 * @param changedReportPaths
	 * 		set of paths to reports that have changed
	 * @throws StorageException
	 * 		in case we encounter a problem with the storage
	 */
	private Map<String, ExternalAnalysisImportInfos> filterAndAdjustInfos(
			List<String> elementsToUpdateList, List<TokenElementInfo> currentElements, Set<String> changedReportPaths)
			throws StorageException {
		List<ExternalAnalysisImportInfos> importInfosToAdjust = reportResultByCodePathIndex
				.getValues(elementsToUpdateList);
		List<TokenElementInfo> previousElements = previousContentIndex.getValues(elementsToUpdateList);

		HashMap<String, ExternalAnalysisImportInfos> resultsByCodePath = new HashMap<>();
		for (int i = 0; i < elementsToUpdateList.size(); i++) {
			// Paths without stored results start from an empty container, so newly covered files
			// can be filled.
			ExternalAnalysisImportInfos adjustedImportInfos = Optional.ofNullable(importInfosToAdjust.get(i))
					.orElse(new ExternalAnalysisImportInfos());
			String codePath = elementsToUpdateList.get(i);
			resultsByCodePath.put(codePath, adjustedImportInfos);

			//needs to be removed as the info has either changed or been removed
			adjustedImportInfos.removeIf(info -> changedReportPaths.contains(info.getReportUniformPath()));

			TokenElementInfo currentElement = currentElements.get(i);
			// Stored infos are moved from the previous text to the current one only when both
			// versions exist.
			if (currentElement != null && previousElements.get(i) != null) {
				adjustLocations(adjustedImportInfos,
						new LocationAdjuster(previousElements.get(i).getText(), currentElement.getText()),
						currentElement);
			}
		}
		return resultsByCodePath;
	}

	/** Adjusts all locations of {@link ExternalAnalysisImportInfos} */
	private static void adjustLocations(ExternalAnalysisImportInfos infos, LocationAdjuster adjuster,
			TokenElementInfo currentElement) {
		infos.getInfos().forEach(info -> adjustLocations(info, adjuster, currentElement));
	}

	/** Adjusts all locations of an {@link ExternalAnalysisImportInfo} if it is an {@link ExternalAnalysisImportInfoFindings} or an {@link ExternalAnalysisImportInfoLineCoverage} */
	private static void adjustLocations(ExternalAnalysisImportInfo<?> info, LocationAdjuster adjuster,
			TokenElementInfo currentElement) {
		// Only line coverage and findings carry locations; other info types are left unchanged.
		if (info instanceof ExternalAnalysisImportInfoLineCoverage) {
			((ExternalAnalysisImportInfoLineCoverage) info).adjustCoverage(adjuster, currentElement.getUniformPath());
		} else if (info instanceof ExternalAnalysisImportInfoFindings) {
			ExternalAnalysisImportInfoFindings infoFindings = (ExternalAnalysisImportInfoFindings) info;
			infoFindings.adjustFindings(adjuster);
			// After adjusting, findings are filtered against the current element's deletion
			// filter, so findings in deleted regions are dropped.
			infoFindings.filterFindings(FindingsDeletionFilterUtils
					.createDeletionFilter(currentElement.getFilterDeletions(), currentElement.getText().length()));
		}
	}

	/** Gathers all uniform paths that are referenced by at least one {@link ExternalAnalysisImportInfo} */
	private static void insertPathsFromInfos(List<ExternalAnalysisImportInfos> reportValues,
			Set<String> elementsToUpdate) {
		reportValues.stream()
				.filter(Objects::nonNull)
				.map(ExternalAnalysisImportInfos::getInfos)
				.flatMap(Collection::stream)
				.map(ExternalAnalysisImportInfo::getUniformPath)
				.forEach(elementsToUpdate::add);
	}

	/**
	 * Persists the information parsed in the current batch and removes the entries of paths whose
	 * {@link ExternalAnalysisImportInfos} are empty
	 *
	 * @param resultsByCodePath
	 * 		results retrieved from this batch and its previous entries to now be persisted
	 */
	private void persistResults(Map<String, ExternalAnalysisImportInfos> resultsByCodePath) throws StorageException {
		PairList<String, ExternalAnalysisImportInfos> newValues = new PairList<>();
		List<String> toDelete = new ArrayList<>();

		for (Map.Entry<String, ExternalAnalysisImportInfos> entry : resultsByCodePath.entrySet()) {
			String codePath = entry.getKey();
			ExternalAnalysisImportInfos importInfo = entry.getValue();
			// A path whose infos all went away is removed instead of being stored as an empty
			// entry.
			if (importInfo.isEmpty()) {
				toDelete.add(codePath);
			} else {
				newValues.add(codePath, importInfo);
			}
		}
		if (!newValues.isEmpty()) {
			reportResultByCodePathIndex.setValues(newValues);
		}
		if (!toDelete.isEmpty()) {
			reportResultByCodePathIndex.removeValues(toDelete);
		}
	}


	/** Reports the status of this sorter for this batch of elements */
	private void reportStatus(Throwable error) throws StorageException {
		ExternalAnalysisStatusInfo status = Optional.ofNullable(statusIndex.getStatus(commit))
				.orElse(new ExternalAnalysisStatusInfo(commit, false));

		ExternalAnalysisProcessingStepInfo step = AnalysisReportIntegrator
				.createStepInfo(EExternalAnalysisProcessingStatus.PROCESSING, error);
		status.addProcessingStep(step);
		statusIndex.updateStatus(status);
	}
}
