package org.solmerio.engine.index.findings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The schema of the findings of a project: the assessment (severity) of each finding type, identified by its type
 * ID (see {@link IndexFinding#makeFindingTypeId(String, String)}).
 */
public class FindingsSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The assessments by finding type ID. */
	private final Map<String, ETrafficLightColor> assessmentsByTypeId = new HashMap<>();

	/** Sets the assessment of the finding type with the given ID. */
	public void setAssessment(String typeId, ETrafficLightColor assessment) {
		// A later call for the same type ID replaces the earlier assessment.
		assessmentsByTypeId.put(typeId, assessment);
	}

	/** Returns the assessment of the finding type with the given ID or <code>null</code> if unknown. */
	public ETrafficLightColor getAssessment(String typeId) {
		return assessmentsByTypeId.get(typeId);
	}

	/** Sets the assessment of the schema for the finding if it has none yet. */
	public void applyTo(IndexFinding finding) {
		// An assessment the finding already has is kept. A type ID unknown to the schema leaves it
		// null.
		if (finding.getAssessment() == null) {
			finding.setAssessment(getAssessment(finding.getTypeId()));
		}
	}
}
