package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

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
	 * findings (an empty list if there are none), and the findings of deleted files are removed.
	 */
	protected void synchronizeFindings(ListMap<String, IndexFinding> findings, String partition)
			throws StorageException {
		findingsIndex.removeFindings(partition, contentDelta.getDeletedKeysAsStrings());

		PairList<String, ArrayList<IndexFinding>> findingsByPath = new PairList<>();
		Set<String> uniformPaths = new LinkedHashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		uniformPaths.addAll(findings.getKeys());
		for (String uniformPath : uniformPaths) {
			List<IndexFinding> findingsForPath = findings.getCollectionOrEmpty(uniformPath);
			findingsByPath.add(uniformPath, new ArrayList<>(findingsForPath));
		}
		findingsIndex.setFindings(partition, findingsByPath, findingsSchemaIndex.getFindingsSchema());
	}
}
