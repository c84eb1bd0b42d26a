/*
 * A processor that removes findings for deleted files. When the content delta reports deleted
 * keys, it removes findings for those paths in every partition named by a key of the architecture
 * reference index.
 */
package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;

/** Deletes orphan architecture findings due to deleted files. */
@ASolmeRioProcessor(description = "Deletes architecture orphan findings for deleted code files")
public class ArchitectureFindingsCleaner extends SolmeRioProcessorBase {

	/** Content delta */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", description = "The content delta.")
	public KeyDelta contentDelta;

	/** Findings index */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index to write to.")
	public FindingsIndex findingsIndex;

	/** Architecture references index. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "r-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex architectureReferenceIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> deletedContentKeys = contentDelta.getDeletedKeysAsStrings();

		// With no deletions, the indexes are not touched at all.
		if (deletedContentKeys.isEmpty()) {
			return null;
		}

		// Each key of the reference index is used as a findings partition name.
		List<String> partitions = architectureReferenceIndex.getAllKeys();

		for (String partition : partitions) {
			// The full list of deleted keys is removed from every partition, whether or not that
			// partition had findings for them.
			findingsIndex.removeFindings(partition, deletedContentKeys);
		}

		return null;
	}

}
