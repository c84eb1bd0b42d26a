package com.melnevo.index.simulink.clones;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.MD5Digest;

/**
 * Searches for simulink clones, using the fragment and fragment block indices, and writes findings and metrics.
 */
@ASolmeRioProcessor
public class SimulinkCloneDetector extends SolmeRioProcessorBase {

	/** Partition to put the findings in. */
	public static final String FINDINGS_PARTITION = "simulink-clones";

	/**
	 * The finding property to store the size (number of leaf nodes) of a detected
	 * clone in
	 */
	public static final String SIZE_PROPERTY = "Size";

	/** Delta for the current change. */
	@ASolmeRioFieldParameter(parameter = "simulink-clone-change", attribute = "delta")
	public KeyDelta cloneChangeDelta;

	/** The changes in the generic content index. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta")
	public KeyDelta contentDelta;

	/** The current simulink CSCF index. */
	@ASolmeRioFieldParameter(parameter = "simulink-clone-fragments", attribute = "r-index")
	public SimulinkCloneFragmentIndex fragmentIndex;

	/** The blocks count index */
	@ASolmeRioFieldParameter(parameter = "simulink-coverable-blocks", attribute = "r-index")
	public SimulinkCoverableBlockCountIndex blockCountIndex;

	/** The inverted simulink CSCF index. */
	@ASolmeRioFieldParameter(parameter = "inverted-simulink-clone-fragments", attribute = "r-index")
	public InvertedSimulinkCloneFragmentIndex invertedFragmentIndex;

	/** Allows us to extract the current findings schema. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The current findings. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index")
	public FindingsIndex findingsIndex;

	/** The current metrics. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index")
	public MetricsIndex metricsIndex;

	/** Minimum clone size. */
	@ASolmeRioFieldParameter(parameter = "min-size", attribute = "value")
	public int minCloneSize;

	/**
	 * Removes stale metrics and findings first, then detects clones in added or changed models.
	 * Added or changed non-Simulink files get 0 for both metrics. Deletions of non-Simulink files
	 * come from contentDelta; Simulink deletions come from cloneChangeDelta.
	 */
	@Override
	public Void process() throws SolmeRioException {
		metricsIndex.removeEntries(
				CollectionUtils.filter(contentDelta.getDeletedKeysAsStrings(),
						path -> !SimulinkFileSynchronizer.isSimulinkPath(path)),
				"cloned-blocks", "non-trivial-blocks");

		if (!cloneChangeDelta.getDeletedKeys().isEmpty()) {
			findingsIndex.removeFindings(FINDINGS_PARTITION,
					cloneChangeDelta.getDeletedKeysAsStrings());
			metricsIndex.removeEntries(cloneChangeDelta.getDeletedKeysAsStrings(),
					"cloned-blocks", "non-trivial-blocks");
		}

		// Findings from every changed model go into one list because filterFinding keeps only
		// sibling locations that are themselves locations of findings in that same list.
		List<IndexFinding> cloneFindings = new ArrayList<>();
		for (String uniformPath : cloneChangeDelta.getAddedOrChangedKeysAsStrings()) {
			detectClones(uniformPath, cloneFindings);
		}
		calculateAndStoreMetricsAndFindings(filterFinding(cloneFindings));

		PairList<String, Double> zeroValues = new PairList<>();
		for (String uniformPath : CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				path -> !SimulinkFileSynchronizer.isSimulinkPath(path))) {
			zeroValues.add(uniformPath, 0d);
		}
		metricsIndex.setValues(zeroValues, "non-trivial-blocks");
		metricsIndex.setValues(zeroValues, "cloned-blocks");

		return null;
	}

	/** Detect clones in the given uniformPath and add them to cloneFindings. */
	private void detectClones(String uniformPath, List<IndexFinding> cloneFindings) throws StorageException {
		PairList<String, List<SimulinkCloneFragment>> parentIdsAndFragments = fragmentIndex
				.getFragmentsForUniformPath(uniformPath);
		// Sorting puts a parent ID before every ID that starts with it. Once a clone is reported
		// at a parent ID, ignoredPrefix skips all later IDs that start with it, so nested clones
		// under it are not reported.
		CollectionUtils.sortByFirst(parentIdsAndFragments);

		String ignoredPrefix = null;
		for (int i = 0; i < parentIdsAndFragments.size(); ++i) {
			String parentId = parentIdsAndFragments.getFirst(i);
			if (ignoredPrefix != null && parentId.startsWith(ignoredPrefix)) {
				continue;
			}

			SetMap<String, String> elementsByOriginKey = determineClonedElementsByOriginKey(
					parentIdsAndFragments.getSecond(i));
			List<QualifiedNameLocation> siblingLocations = new ArrayList<>();
			int size = calculateSizeAndSiblings(elementsByOriginKey,
					SimulinkCloneFragment.buildRawKey(uniformPath, parentId), siblingLocations);

			// size stays 0 unless the reference key itself had at least two cloned names and
			// enough weight. A clone without any sibling elsewhere is not reported.
			if (size >= minCloneSize && !siblingLocations.isEmpty()) {
				cloneFindings.add(createCloneFinding(uniformPath, parentId, size, siblingLocations));
				ignoredPrefix = parentId;
			}
		}
	}

	/**
	 * Returns a set map containing all duplicated (that are also cloned elsewhere)
	 * elements, grouped by their "origin keys", which consist of a uniform path and
	 * a parent ID.
	 */
	private SetMap<String, String> determineClonedElementsByOriginKey(List<SimulinkCloneFragment> originFragments)
			throws StorageException {
		// Hashes are made distinct to avoid duplicate lookups. The inverted lists also contain the
		// origin fragments themselves, which is how the reference raw key gets its own entry in
		// the map.
		List<MD5Digest> hashes = originFragments.stream().map(SimulinkCloneFragment::getHash).distinct()
				.collect(Collectors.toList());
		List<List<SimulinkCloneFragment>> otherFragments = invertedFragmentIndex.getFragmentLists(hashes);

		SetMap<String, String> elementsByOriginKey = new SetMap<>();
		for (List<SimulinkCloneFragment> fragments : otherFragments) {
			for (SimulinkCloneFragment fragment : fragments) {
				elementsByOriginKey.addAll(fragment.getRawKey(), fragment.getBlockNames());
			}
		}
		return elementsByOriginKey;
	}

	/**
	 * Calculates the size of the detected clone and collects sibling fragment
	 * locations.
	 */
	private int calculateSizeAndSiblings(SetMap<String, String> elementsByOriginKey, String referenceRawKey,
			List<QualifiedNameLocation> siblingLocations)
			throws StorageException {
		int size = 0;
		for (String rawKey : elementsByOriginKey.getKeys()) {
			Set<String> names = elementsByOriginKey.getCollection(rawKey);
			// A key whose duplicated names number fewer than two is not counted as a clone.
			if (names.size() < 2) {
				continue;
			}
			List<String> rawQueryKeys = CollectionUtils.map(names, name -> rawKey + "/" + name);

			// Weight is the summed block count of the named children. For example, names {A, B}
			// under key "m.mdl##sys" query "m.mdl##sys/A" and "m.mdl##sys/B".
			int weight = blockCountIndex.getCountSumForRawKeys(rawQueryKeys);
			if (weight < minCloneSize) {
				continue;
			}

			if (rawKey.equals(referenceRawKey)) {
				// we found the clone itself
				size = weight;
				continue;
			}

			// A key that extends the reference key, or that the reference key extends, is an
			// ancestor or descendant. It is skipped, not listed as a sibling.
			if (rawKey.startsWith(referenceRawKey) || referenceRawKey.startsWith(rawKey)) {
				// we found a nested clone - we do not want those
				continue;
			}

			// Same argument order as the finding location in createCloneFinding, so a sibling's
			// location string can equal another finding's location string in filterFinding.
			Pair<String, String> uniformPathAndParentId = SimulinkCloneFragment.splitRawKey(rawKey);
			siblingLocations.add(new QualifiedNameLocation(uniformPathAndParentId.getSecond(),
					uniformPathAndParentId.getFirst(), uniformPathAndParentId.getFirst()));
		}
		return size;
	}

	/**
	 * Filters a list of clones. Removes sibling locations that are not themselves
	 * the location of a clone finding, then drops findings without sibling
	 * locations. This process is repeated until there are no changes.
	 */
	private static List<IndexFinding> filterFinding(List<IndexFinding> findings) {
		// oldSize starts one above the size so the loop runs at least once. Dropping a finding can
		// strip the siblings that pointed to it from other findings, so passes repeat until one
		// removes nothing. Example: if A's only sibling is B, and B is dropped, A loses its
		// sibling and is dropped in the next pass.
		int oldSize = findings.size() + 1;
		while (oldSize != findings.size()) {
			Set<String> allCloneLocations = new HashSet<>(
					CollectionUtils.map(findings, DetachedFinding::getLocationString));
			for (IndexFinding finding : findings) {
				finding.removeMatchingSiblingLocations(
						siblingLocation -> !allCloneLocations.contains(siblingLocation.toLocationString()));
			}
			oldSize = findings.size();
			findings.removeIf(finding -> finding.getSiblingLocations().isEmpty());
		}
		return findings;
	}

	/**
	 * Calculates the number of cloned and coverable blocks per file and stores the
	 * resulting metrics and findings in their respective indices.
	 */
	private void calculateAndStoreMetricsAndFindings(List<IndexFinding> cloneFindings) throws StorageException {
		Map<String, List<IndexFinding>> findingsByUniformPath = cloneFindings.stream()
				.collect(Collectors.groupingBy(finding -> finding.getLocation().getUniformPath()));

		PairList<String, ArrayList<IndexFinding>> groupedFindings = new PairList<>();
		PairList<String, Double> coverableMetricValue = new PairList<>();
		PairList<String, Double> coveredMetricValue = new PairList<>();
		// Every changed model gets an entry, even with an empty findings list, so a model that no
		// longer has clones still reaches setFindings.
		for (String uniformPath : cloneChangeDelta.getAddedOrChangedKeysAsStrings()) {
			// Get coverable metric
			coverableMetricValue.add(uniformPath, (double) blockCountIndex.getRootCount(uniformPath));

			// Get cloned metric
			ArrayList<IndexFinding> findings = new ArrayList<>(
					findingsByUniformPath.getOrDefault(uniformPath, Collections.emptyList()));
			groupedFindings.add(uniformPath, findings);
			int coveredBlocks = 0;
			for (IndexFinding finding : findings) {
				// SIZE_PROPERTY is stored as an int in createCloneFinding, which this cast depends
				// on.
				coveredBlocks += (int) finding.getProperties().get(SIZE_PROPERTY);
			}
			coveredMetricValue.add(uniformPath, (double) coveredBlocks);
		}

		findingsIndex.setFindings(FINDINGS_PARTITION, groupedFindings, findingsSchemaIndex.getFindingsSchema());
		metricsIndex.setValues(coverableMetricValue, "non-trivial-blocks");
		metricsIndex.setValues(coveredMetricValue, "cloned-blocks");
	}

	/** Creates a clone finding of the given size for the given location. */
	private static IndexFinding createCloneFinding(String uniformPath, String parentId, int size,
			List<QualifiedNameLocation> siblingLocations) {
		IndexFinding finding = new IndexFinding("Simulink Clones", "Redundancy", "Clone with " + size + " blocks",
				new QualifiedNameLocation(parentId, uniformPath, uniformPath));
		siblingLocations.forEach(finding::addSiblingLocation);

		finding.setProperty(SIZE_PROPERTY, size);
		// Instances counts the clone itself plus its siblings, e.g. 2 siblings give 3.
		finding.setProperty("Instances", siblingLocations.size() + 1);
		return finding;
	}

}
