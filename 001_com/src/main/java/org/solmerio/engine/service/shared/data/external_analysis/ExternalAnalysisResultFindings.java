package org.solmerio.engine.service.shared.data.external_analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Encapsulates a list of {@link IndexFinding}s. This class is used as the
 * result of an {@link ExternalAnalysisImportInfoFindings}.
 */
public class ExternalAnalysisResultFindings extends ExternalAnalysisResult<List<IndexFinding>> {

	/** Unique version ID */
	private static final long serialVersionUID = 1;

	/**
	 * List of {@link IndexFinding}s. This list is immutable and will not be modified.
	 */
	private final List<IndexFinding> findings;

	/** Nullable list of {@link IndexFinding}s that should be deleted. */
	@Nullable
	private final List<IndexFinding> deletedFindings;

	/** Constructor without deleted findings. */
	public ExternalAnalysisResultFindings(List<IndexFinding> findings) {
		// An empty list is passed rather than null, so getDeletedFindings() yields an empty list
		// here.
		this(findings, Collections.emptyList());
	}

	/** Constructor with deleted findings. */
	public ExternalAnalysisResultFindings(List<IndexFinding> findings, List<IndexFinding> deletedFindings) {
		this.findings = new ArrayList<>(findings);
		// Both lists are copied. A null argument fails here, so after either constructor
		// deletedFindings is never null.
		this.deletedFindings = new ArrayList<>(deletedFindings);
		// Sorting makes the stored order independent of the order the findings were passed in.
		this.findings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
		this.deletedFindings.sort(IndexFinding.STABLE_INDEX_FINDING_COMPARATOR);
	}

	/** {@inheritDoc} */
	@Override
	public List<IndexFinding> getData() {
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Returns a list of findings that should be deleted. */
	public List<IndexFinding> getDeletedFindings() {
		if (deletedFindings == null) {
			return Collections.emptyList();
		}
		// Unlike getData(), this returns the internal list itself.
		return deletedFindings;
	}
}
