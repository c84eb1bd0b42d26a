package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;

/** Represents the policy of an architecture component. */
public class ArchitecturePolicyInfo {

	/** The unique name of the source component. */
	@JsonProperty("source")
	private String source;

	/** The unique name of the target component. */
	@JsonProperty("target")
	private String target;

	/** The type of the policy. */
	@JsonProperty("policyType")
	private EPolicyType policyType;

	/** Points for drawing polynomial edges. */
	@JsonProperty("points")
	private List<Point> points;

	/** Explicitly tolerated dependencies. */
	@JsonProperty("toleratedDependencies")
	private final Collection<ArchitectureAssessmentInfo.TypeDependencyInfo> toleratedDependencies = new ArrayList<>();

	/**
	 * Gets the explicitly tolerated dependencies. May not be <code>null</code>
	 * (empty collection if policy is not "mixed").
	 */
	public Collection<ArchitectureAssessmentInfo.TypeDependencyInfo> getToleratedDependencies() {
		// This returns the live collection. It is never null here because the final field is
		// initialized.
		return toleratedDependencies;
	}

	/** Gets the polynomial points. */
	public List<Point> getPoints() {
		// This may be null, since points has no initializer.
		return points;
	}

	/** Gets the source name. */
	public String getSource() {
		return source;
	}

	/** Gets the target name. */
	public String getTarget() {
		return target;
	}

	/** Gets the policy type. */
	public EPolicyType getPolicyType() {
		return policyType;
	}
}
