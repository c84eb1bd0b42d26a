package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the clone chunk indexes up to date with the content and stores a clone finding for each clone (with the
 * other clones of its class as sibling locations). Besides the changed files, the files that shared chunks with
 * their previous content and the files cloned with their new content get their clone findings recomputed. Clones
 * are found from whole chunks, so clones shorter than the chunk length of the by-path index are not found even if
 * the minimal clone length is smaller.
 */
@ASolmeRioProcessor(description = "Detects code clones in the changed files and stores clone findings.")
public class CloneSynchronizer extends FindingsSynchronizerBase {

	/** The category of clone findings. */
	public static final String FINDING_CATEGORY = "Redundancy";

	/** The group of clone findings (the type id of clone findings is "Redundancy/Clones"). */
	public static final String FINDING_GROUP = "Clones";

	/** The partition of the clone findings. */
	public static final String FINDINGS_PARTITION = "clones";

	/** Minimal length of clones in normalized units (lines of code). */
	@ASolmeRioFieldParameter(parameter = "clone", attribute = "minlength", description = "Minimal length of clones in statements.")
	public int minCloneLength = 10;

	/** The chunks by file. */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-path", attribute = "rw-index", description = "The clone chunks by file.")
	public CloneChunkByPathIndex byPathIndex;

	/** The chunks by hash. */
	@ASolmeRioFieldParameter(parameter = "clone-chunks-by-hash", attribute = "rw-index", description = "The clone chunks by hash.")
	public CloneChunkByHashIndex byHashIndex;

	@Override
	public Object process() throws SolmeRioException {
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		// A sorted set without duplicates; it later gains the paths that shared chunks and the
		// clone partners.
		Set<String> pathsToEvaluate = new TreeSet<>(changedPaths);

		// The stored length is read before insertFiles, so re-inserting keeps the current length
		// and never clears the index.
		int chunkLength = byPathIndex.getChunkLength();
		// Old chunks must be read before the by-path index is overwritten; files that shared them
		// may have lost clones and are re-evaluated.
		for (String path : contentDelta.getAllKeysAsStrings()) {
			List<CloneChunk> oldChunks = byPathIndex.getChunks(path);
			pathsToEvaluate.addAll(getFilesSharingChunks(oldChunks));
			byHashIndex.removeChunks(path, oldChunks);
		}
		// Deleted files are removed from the by-path index; their hash entries were removed just
		// above.
		byPathIndex.removeFiles(deletedPaths);
		List<TokenElementInfo> elements = new ArrayList<>();
		for (TokenElementInfo element : contentIndex.getValues(changedPaths)) {
			// Changed paths without content are skipped.
			if (element != null) {
				elements.add(element);
			}
		}
		byPathIndex.insertFiles(elements, chunkLength);
		for (TokenElementInfo element : elements) {
			// Hash entries are taken from the stored chunks, so both indexes hold the same chunks.
			byHashIndex.addChunks(element.getUniformPath(), byPathIndex.getChunks(element.getUniformPath()));
		}
		// Deleted files may have been added through shared chunks but are not evaluated.
		pathsToEvaluate.removeAll(deletedPaths);

		Map<String, Map<String, IndexFinding>> findingsByPath = new LinkedHashMap<>();
		CollectingReporter reporter = new CollectingReporter();
		CloneDetector detector = new CloneDetector(byPathIndex, byHashIndex);
		detector.reportClones(new ArrayList<>(pathsToEvaluate), reporter, minCloneLength, false);
		// A second pass evaluates files cloned with the evaluated ones, so their findings also
		// list the new siblings; partners of these partners are not followed.
		Set<String> partners = new TreeSet<>(reporter.getFiles());
		partners.removeAll(pathsToEvaluate);
		if (!partners.isEmpty()) {
			detector.reportClones(new ArrayList<>(partners), reporter, minCloneLength, false);
			pathsToEvaluate.addAll(partners);
		}
		// Every evaluated path gets an entry, so a file without clones is still written, with an
		// empty list.
		for (String path : pathsToEvaluate) {
			findingsByPath.put(path, new LinkedHashMap<>());
		}
		for (CloneClass cloneClass : reporter.cloneClasses) {
			addFindings(cloneClass, findingsByPath);
		}

		// Deleted files are not in findingsByPath, so their findings are removed separately.
		findingsIndex.removeFindings(FINDINGS_PARTITION, deletedPaths);
		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		for (Map.Entry<String, Map<String, IndexFinding>> entry : findingsByPath.entrySet()) {
			findings.add(entry.getKey(), new ArrayList<>(entry.getValue().values()));
		}
		findingsIndex.setFindings(FINDINGS_PARTITION, findings, findingsSchemaIndex.getFindingsSchema());
		return null;
	}

	/** Returns the files that contain chunks with the hashes of the given chunks. */
	private Set<String> getFilesSharingChunks(Collection<CloneChunk> chunks) throws StorageException {
		Set<String> files = new LinkedHashSet<>();
		Set<String> hashes = new LinkedHashSet<>();
		for (CloneChunk chunk : chunks) {
			hashes.add(chunk.getHash());
		}
		for (String hash : hashes) {
			files.addAll(byHashIndex.getOccurrences(hash).getFirstList());
		}
		return files;
	}

	/** Adds a finding for each clone of the class in an evaluated file (one per clone range and file). */
	private static void addFindings(CloneClass cloneClass, Map<String, Map<String, IndexFinding>> findingsByPath) {
		for (Clone clone : cloneClass.getClones()) {
			// Clones in files that were not evaluated only appear as sibling locations.
			Map<String, IndexFinding> findings = findingsByPath.get(clone.getUniformPath());
			if (findings == null) {
				continue;
			}
			List<Clone> siblings = new ArrayList<>(cloneClass.getClones());
			siblings.remove(clone);
			// Findings are keyed by clone, so a clone reported in several classes gets one finding
			// collecting the siblings of all of them; the sibling count in the message comes from
			// the first class.
			IndexFinding finding = findings.get(clone.getKey());
			if (finding == null) {
				finding = new IndexFinding(FINDING_GROUP, FINDING_CATEGORY,
						"Clone with " + siblings.size() + " sibling(s) (" + clone.getLengthInUnits()
								+ " normalized lines)",
						clone.getLocation());
				findings.put(clone.getKey(), finding);
			}
			List<ElementLocation> siblingLocations = new ArrayList<>();
			for (Clone sibling : siblings) {
				siblingLocations.add(sibling.getLocation());
			}
			finding.addSiblingLocations(siblingLocations);
		}
	}

	/** Collects the reported clone classes (each once) and their files. */
	private static class CollectingReporter implements ICloneClassReporter {

		/** The reported classes. */
		private final List<CloneClass> cloneClasses = new ArrayList<>();

		/** The keys of the reported classes. */
		private final Set<String> cloneClassKeys = new LinkedHashSet<>();

		@Override
		public boolean shouldReport(int normalizedLength, int numberOfClones) {
			// Only classes with at least two clones are reported.
			return numberOfClones > 1;
		}

		@Override
		public void report(CloneClass cloneClass) {
			// Both passes can report the same class; the key keeps it once.
			if (cloneClassKeys.add(cloneClass.getKey())) {
				cloneClasses.add(cloneClass);
			}
		}

		/** Returns the files with clones. */
		private Set<String> getFiles() {
			Set<String> files = new TreeSet<>();
			for (CloneClass cloneClass : cloneClasses) {
				for (Clone clone : cloneClass.getClones()) {
					files.add(clone.getUniformPath());
				}
			}
			return files;
		}
	}
}
