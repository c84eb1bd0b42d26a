package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class of processors that analyze the changed files of the content index and store the resulting findings
 * in a partition of the findings index.
 */
public abstract class FindingsSynchronizerBase extends ContentIndexInputProcessorBase<Object> {

	/** The index to write findings to. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The index to synchronize the findings to.")
	public FindingsIndex findingsIndex;

	/** The index to read the findings schema from. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The index to read the schema from.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** Maps the paths reported by tools to uniform paths. */
	@ASolmeRioFieldParameter(parameter = "path-lookup", attribute = "r-index", description = "Maps the paths reported by tools to uniform paths.")
	public PathLookupIndex pathLookupIndex;

	/**
	 * Stores the findings in the partition: each added or changed file and each file with findings gets its
	 * findings (an empty list if there are none), and the findings of deleted files are removed. Text region
	 * locations that only have lines get their offsets from the file content.
	 */
	protected void synchronizeFindings(ListMap<String, IndexFinding> findings, String partition)
			throws StorageException {
		// Runs before the writes, so a deleted path that still has findings ends up stored again.
		findingsIndex.removeFindings(partition, contentDelta.getDeletedKeysAsStrings());

		// Copied into a list so index i matches elements.get(i).
		List<String> pathsWithFindings = new ArrayList<>(findings.getKeys());
		List<TokenElementInfo> elements = contentIndex.getValues(pathsWithFindings, true);
		for (int i = 0; i < pathsWithFindings.size(); i++) {
			TokenElementInfo element = elements.get(i);
			// Paths missing from the content index keep their findings, with locations unchanged.
			if (element != null) {
				LineOffsetConverter converter = new LineOffsetConverter(element.getText());
				// The result of fillInOffsets is ignored here. Findings whose lines lie outside
				// the file are kept with their location unchanged.
				findings.getCollection(pathsWithFindings.get(i))
						.forEach(finding -> fillInOffsets(finding, converter, element.getText()));
			}
		}
		PairList<String, ArrayList<IndexFinding>> findingsByPath = new PairList<>();
		// Added or changed files come first, then paths with findings, each once. Files without
		// findings get an empty list, which replaces their old findings.
		Set<String> uniformPaths = new LinkedHashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		uniformPaths.addAll(findings.getKeys());
		for (String uniformPath : uniformPaths) {
			List<IndexFinding> findingsForPath = findings.getCollectionOrEmpty(uniformPath);
			// Copied, so the stored list is separate from the ListMap's collection.
			findingsByPath.add(uniformPath, new ArrayList<>(findingsForPath));
		}
		findingsIndex.setFindings(partition, findingsByPath, findingsSchemaIndex.getFindingsSchema());
	}
	/**
	 * Keeps the findings of the added or changed files of the content delta and fills in the offsets of text region
	 * locations that only have lines (computed from the file content). Findings whose lines lie outside their file
	 * are dropped. Returns an entry for every added or changed file (with an empty list if it has no findings).
	 */
	protected PairList<String, ArrayList<IndexFinding>> filterFindingsAndFillOffsets(
			ListMap<String, IndexFinding> findings) throws StorageException {
		PairList<String, ArrayList<IndexFinding>> result = new PairList<>();
		// Only paths in the delta are considered. Findings of other paths are dropped.
		List<String> uniformPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> elements = contentIndex.getValues(uniformPaths, true);
		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			ArrayList<IndexFinding> kept = new ArrayList<>();
			// A path missing from the content index gets an empty list, so all its findings are
			// dropped.
			TokenElementInfo element = elements.get(i);
			if (element != null) {
				String content = element.getText();
				LineOffsetConverter converter = new LineOffsetConverter(content);
				for (IndexFinding finding : findings.getCollectionOrEmpty(uniformPath)) {
					if (fillInOffsets(finding, converter, content)) {
						kept.add(finding);
					}
				}
			}
			// Added for every path, even with no findings kept, so stale findings get replaced.
			result.add(uniformPath, kept);
		}
		return result;
	}

	/** Fills in missing offsets of the finding's text region; returns false if its lines are not in the file. */
	private static boolean fillInOffsets(IndexFinding finding, LineOffsetConverter converter, String content) {
		// Only text regions need offsets. Other locations are always kept.
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			return true;
		}
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		// Locations with valid offsets are kept unchanged.
		if (IndexFindingUtils.hasValidOffsets(location)) {
			return true;
		}
		if (!converter.isValidLine(location.getRawStartLine()) || !converter.isValidLine(location.getRawEndLine())
				|| location.getRawEndLine() < location.getRawStartLine()) {
			return false;
		}
		// The location is replaced by one with offsets computed from the content.
		finding.setLocation(IndexFindingUtils.fillInMissingOffsets(location, converter, content));
		return true;
	}
}
