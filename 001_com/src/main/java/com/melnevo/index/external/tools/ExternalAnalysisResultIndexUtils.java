package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.run.worker.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultFindings;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultIssues;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultLineCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProbeCoverage;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultProcessStepInfo;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Utilities for copying relevant parts of the {@link ExternalAnalysisResultIndex}. */
public class ExternalAnalysisResultIndexUtils {

	/** All {@link ExternalAnalysisResults} subclasses whose path names can be mapped. */
	private static final Set<String> PATH_MAPPABLE_EXTERNAL_ANALYSIS_RESULTS_CLASSES = new HashSet<>(
			CollectionUtils.map(
					Arrays.asList(ExternalAnalysisResultIssues.class, ExternalAnalysisResultProbeCoverage.class,
							ExternalAnalysisResultProcessStepInfo.class, ExternalAnalysisResultLineCoverage.class),
					Class::getCanonicalName));

	/** Schema for {@link ExternalAnalysisResultIndex}. */
	static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/** See {@link #copyCommit(ParentedCommitDescriptor, IStore, IStore, IncludeExcludeAntPatternSupport, Set)}. */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore) throws StorageException {
		// Defaults: an empty include/exclude support and no categories to remove. The identity
		// mapping leaves every path unchanged, so the path-mappability check is never triggered.
		return copyCommit(commitDescriptor, inputStore, outputStore, new IncludeExcludeAntPatternSupport(),
				new HashSet<>(), Function.identity());
	}

	/** See {@link #copyCommit(ParentedCommitDescriptor, IStore, IStore, IncludeExcludeAntPatternSupport, Set, Function)}. */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore,
			IncludeExcludeAntPatternSupport includeExclude,
			Set<String> findingCategoriesToRemove) throws StorageException {
		return copyCommit(commitDescriptor, inputStore, outputStore, includeExclude, findingCategoriesToRemove,
				Function.identity());
	}

	/**
	 * Copies the commit referenced by <code>commitDescriptor</code> from <code>inputStore</code> into <code>outputStore</code>.
	 * <p>
	 * Only writes results for elements whose path matches the given includes/excludes patterns.
	 * Removes all findings of the given categories.
	 *
	 * @param pathMappingFunction The elements' file paths will be mapped using this function.
	 *
	 * @see IncludeExcludeAntPatternSupport
	 */
	public static ExternalAnalysisCommitInfo copyCommit(ParentedCommitDescriptor commitDescriptor, IStore inputStore,
			IStore outputStore,
			IncludeExcludeAntPatternSupport includeExclude, Set<String> findingCategoriesToRemove,
			Function<String, String> pathMappingFunction) throws StorageException {
		// Reads the input as of the commit's own branch and timestamp, so only that commit's state
		// is copied.
		ExternalAnalysisResultIndex inputIndex = createInputIndex(commitDescriptor, inputStore);
		ExternalAnalysisCommitInfo commit = inputIndex.getCommitInfo();
		// Output is written under commitDescriptor's branch and timestamp, while the commit info
		// comes from the store. A mismatch would store data under a commit other than the one it
		// describes.
		CCSMAssert.isTrue(commit.getCommit().equals(commitDescriptor),
				"Expected stored commit info to have exact same commit as the one used for access!");

		// All reads and writes below use the partition from the stored commit info, not one
		// supplied by the caller.
		String partition = commit.getPartition();
		// collect input data to copy
		List<String> originalPaths = CollectionUtils.filter(inputIndex.getAllElementPaths(partition),
				includeExclude::isIncluded);
		// The results must be index-aligned with originalPaths, because storeElementResults pairs
		// them by position.
		List<ExternalAnalysisResults> elementResults = inputIndex.getAnalysisResults(partition, originalPaths);

		// create output store and store data
		RecordingStore recordingStore = createRecordingOutputStore(commitDescriptor, outputStore);
		// Writes go through the recording store so that writeCommit can collect the key delta of
		// this copy.
		ExternalAnalysisResultIndex resultIndex = new ExternalAnalysisResultIndex(recordingStore);

		// Mapping is applied after filtering, so the include/exclude patterns match original
		// paths, not mapped ones. The mapped list keeps the size and order of originalPaths.
		List<String> mappedPaths = CollectionUtils.map(originalPaths, pathMappingFunction);
		storeElementResults(partition, originalPaths, mappedPaths, elementResults, resultIndex,
				findingCategoriesToRemove);
		return writeCommit(commit, recordingStore, resultIndex);
	}

	/** Creates a read-only historic store facade onto the external analysis result index. */
	private static ExternalAnalysisResultIndex createInputIndex(CommitDescriptor commitDescriptor, IStore inputStore)
			throws StorageException {
		// This is a read-only view at the exact timestamp of the commit on its branch.
		IStore historizedInputStore = HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
				commitDescriptor.getTimestamp()).createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		return new ExternalAnalysisResultIndex(historizedInputStore);
	}

	/** Creates a recording store for the output store that starts from the given commit's first parent as the base. */
	private static RecordingStore createRecordingOutputStore(ParentedCommitDescriptor commitDescriptor,
			IStore outputStore)
			throws StorageException {
		// Reads the head state and writes at the commit timestamp, so the output builds on what
		// was copied before it.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadWriteTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		// A commit without parents keeps the default base. When there are several parents, only
		// the first one is used as the base.
		if (!commitDescriptor.getParentCommits().isEmpty()) {
			CommitDescriptor parentCommit = commitDescriptor.getParentCommits().get(0);
			historyAccessOption.setExplicitParentCommit(parentCommit.getBranchName(), parentCommit.getTimestamp());
		}
		IStore historizedOutputStore = historyAccessOption
				.createStore(outputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA);
		return new RecordingStore(historizedOutputStore);
	}

	/** Stores the element results in the output store, writing results with the mapped paths. */
	private static void storeElementResults(String partition, List<String> originalPaths, List<String> mappedPaths,
			List<ExternalAnalysisResults> elementResults, ExternalAnalysisResultIndex resultIndex,
			Set<String> findingCategoriesToRemove)
			throws StorageException {
		// remove all paths that are not included from the recording store
		Set<String> pathsToRemove = new HashSet<>(resultIndex.getAllElementPaths(partition));
		// Paths already present in the output partition, for example inherited from the parent,
		// are deleted unless they are among the new mapped paths. Example: the parent has a and b,
		// and the commit has b and c, so a is removed.
		pathsToRemove.removeAll(mappedPaths);

		resultIndex.removeElementResults(partition, new ArrayList<>(pathsToRemove));
		// overwrite all existing findings compatible with the include/exclude pattern
		PairList<String, ExternalAnalysisResults> pathToResultValues = new PairList<>();
		// Index i refers to the same element in originalPaths, mappedPaths and elementResults.
		for (int i = 0; i < mappedPaths.size(); i++) {
			ExternalAnalysisResults elementResult = elementResults.get(i);

			// Normalising the timestamp means copying the same input twice produces identical
			// stored findings.
			elementResult.executeOnType(ExternalAnalysisResultFindings.class,
					ExternalAnalysisResultIndexUtils::removeAnalysisTimestamp);
			for (ExternalAnalysisResultFindings findings : elementResult.getByType(ExternalAnalysisResultFindings.class)) {
				elementResult.removeIfType(ExternalAnalysisResultFindings.class, result -> result == findings);
				elementResult.addResult(removeFindingsOfCategory(findings, findingCategoriesToRemove));
			}
			// Findings left empty by category removal are dropped entirely. A result holding only
			// removed categories therefore produces no findings entry.
			elementResult.removeIfType(ExternalAnalysisResultFindings.class, findings -> findings.getData().isEmpty());

			// Elements with no remaining results are not written.
			if (!elementResult.isEmpty()) {
				// The check runs only when mapping changes the path. Elements whose path is
				// unchanged may carry any result type.
				if (!originalPaths.get(i).equals(mappedPaths.get(i))) {
					assertAllExternalDataIsPathMappable(elementResult);
				}
				pathToResultValues.add(mappedPaths.get(i), elementResult);
			}
		}
		// All kept results are written in a single call after every element has been processed.
		resultIndex.setAnalysisResults(partition, pathToResultValues);
	}

	/** Returns the findings without those of the given categories to remove (the findings' list is immutable) */
	private static ExternalAnalysisResultFindings removeFindingsOfCategory(ExternalAnalysisResultFindings findings,
			Set<String> findingCategoriesToRemove) {
		// An empty category set removes nothing.
		return new ExternalAnalysisResultFindings(CollectionUtils.filter(findings.getData(),
				finding -> !findingCategoriesToRemove.contains(finding.getCategoryName())), findings.getDeletedFindings());
	}

	/**
	 * Asserts that all results are of a path-mappable implementor of {@link ExternalAnalysisResults}.
	 *
	 * @throws AssertionError if other implementors are present.
	 */
	private static void assertAllExternalDataIsPathMappable(ExternalAnalysisResults elementResults) {
		// Types are compared by canonical class name, matching the set built with
		// Class::getCanonicalName.
		Set<String> unsupportedResults = CollectionUtils.subtract(elementResults.getCanonicalTypeNames(),
				PATH_MAPPABLE_EXTERNAL_ANALYSIS_RESULTS_CLASSES);
		if (!unsupportedResults.isEmpty()) {
			throw new AssertionError(
					"Store contains external analysis results that don't support path mapping yet: " +
							unsupportedResults);
		}
	}

	/** Stores the commit info in the output store and returns it. */
	private static ExternalAnalysisCommitInfo writeCommit(ExternalAnalysisCommitInfo commit,
			RecordingStore recordingStore, ExternalAnalysisResultIndex resultIndex) throws StorageException {
		// The delta covers only the writes recorded so far, so it must be obtained after the
		// results are stored and before the commit info is written. The partition prefix is
		// stripped from its keys.
		KeyDelta delta = IntegrateImportedAnalysisResultsTrigger
				.stripPartitionPrefix(recordingStore.obtainDelta(), commit.getPartition());
		ExternalAnalysisCommitInfo outputCommit = new ExternalAnalysisCommitInfo(commit, delta);
		resultIndex.setCommitInfo(outputCommit);
		return outputCommit;
	}

	/**
	 * Replaces the analysis timestamp of all findings by a constant value, so that copies
	 * of the same commit are identical.
	 */
	private static void removeAnalysisTimestamp(ExternalAnalysisResultFindings externalAnalysisResult) {
		for (IndexFinding finding : externalAnalysisResult.getData()) {
			// The constant 1 makes repeated copies identical regardless of when the analysis
			// originally ran.
			finding.setAnalysisTimestamp(1);
		}
	}
}
