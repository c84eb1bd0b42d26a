package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Processor synchronizing the architecture references index based on content. */
@ASolmeRioProcessor(description = "Synchronizes the ArchitectureReferenceIndex based on content changes of architecture files.")
public class ArchitectureReferenceContentSynchronizer extends SolmeRioProcessorBase {

	/** Index to synchronize. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex architectureIndex;

	/** Index holding the architecture assessments. */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "rw-index", optional = false, description = "The index holding the assessments")
	public ArchitectureAssessmentIndex assessmentIndex;

	/** The findings index containing the violations. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index holding the violations.")
	public FindingsIndex findingsIndex;

	/** Delta of files in content. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", description = "The delta.")
	public KeyDelta changes;

	/** Commit for the engine invocation. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {

		// Only keys ending in ".architecture" are handled, and other content changes are ignored.
		// The same filter applies to added or changed keys below.
		List<String> deletedArchitectures = filterKeys(changes.getDeletedKeysAsStrings());

		// The whole cleanup is skipped when no architecture was deleted. Findings, orphan findings
		// and assessments are removed before the reference entry itself.
		if (!deletedArchitectures.isEmpty()) {
			// remove obsolete findings
			findingsIndex.removeFindings(deletedArchitectures);
			// remove obsolete orphan findings
			findingsIndex.removeFindings("architecture-orphans", deletedArchitectures);
			// remove obsolete assessments
			assessmentIndex.removeValues(deletedArchitectures);
			// finally remove the deleted architectures
			architectureIndex.removeValues(deletedArchitectures);
		}

		// Every added or changed architecture gets the current commit's timestamp as its
		// modification value.
		PairList<String, Long> values = new PairList<>();
		for (String key : filterKeys(changes.getAddedOrChangedKeysAsStrings())) {
			values.add(key, commit.getTimestamp());
		}

		if (!values.isEmpty()) {
			architectureIndex.setValues(values);
		}
		return null;
	}

	/** Filters the given keys to only retain architecture paths. */
	private static List<String> filterKeys(List<String> keys) {
		return StringUtils.filterBySuffix(".architecture", keys);
	}
}
