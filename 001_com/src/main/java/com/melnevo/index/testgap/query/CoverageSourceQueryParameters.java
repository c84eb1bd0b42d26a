/*
 * Holds the coverage settings of a test gap query, filled from URL query parameters through the
 * QueryParam names, from JSON through the JsonProperty names and the empty constructor, or set
 * directly through the five-argument constructor. The base class builds on these getters: its
 * getPartitions(MethodLastTestedIndex) returns every stored partition, sorted, when allPartitions
 * is true, and otherwise only the requested ones that also exist, while toString checks
 * executionOnly before allPartitions.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.QueryParam;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Parameters specifying which coverage to consider, using query params. Example
 * query parameters:
 *
 *     <pre>
 * {@code ?cross-annotation-projects=&all-partitions
 *        ?cross-annotation-projects=&partitions=p1 }
 *     </pre>
 */
@ExportToTypeScript
public class CoverageSourceQueryParameters extends CoverageSourceParameterBase {

	/** @see #useAllPartitions() */
	@JsonProperty("allPartitions")
	@QueryParam(USE_ALL_PARTITIONS_PARAMETER_NAME)
	@Parameter(description = USE_ALL_PARTITIONS_PARAMETER_DOC)
	private boolean allPartitions;

	/** @see #getPartitions() */
	@JsonProperty("partitions")
	@QueryParam(PARTITIONS_PARAMETER_NAME)
	@Parameter(description = PARTITIONS_PARAMETER_DOC)
	private List<String> partitions;

	/** @see #getCrossAnnotationProjectPatterns() */
	@JsonProperty("crossAnnotationProjectPatterns")
	@QueryParam(CROSS_ANNOTATION_PROJECT_PARAMETER_NAME)
	@Parameter(description = CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC)
	private List<String> crossAnnotationProjectPatterns;

	/** @see #isExecutionOnly() */
	@JsonProperty("executionOnly")
	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	@QueryParam(EXECUTION_ONLY_PARAMETER_NAME)
	private boolean executionOnly;

	/** @see #isChurn() */
	@JsonProperty("churn")
	@Parameter(description = CHURN_PARAMETER_DOC)
	@QueryParam(CHURN_PARAMETER_NAME)
	private boolean churn;

	/** Constructor required by {@link JsonCreator}. */
	@JsonCreator
	public CoverageSourceQueryParameters() {
	}

	/** Constructor. */
	public CoverageSourceQueryParameters(List<String> crossAnnotationProjectPatterns, List<String> partitions,
			boolean useAllPartitions, boolean executionOnly, boolean churn) {
		// Both lists are kept as the same references the caller passed, with no copy, so later
		// changes to them show through the getters.
		this.crossAnnotationProjectPatterns = crossAnnotationProjectPatterns;
		this.partitions = partitions;
		// This field has a different name from the constructor argument: it is keyed
		// "allPartitions" in JSON and "all-partitions" in the query string.
		allPartitions = useAllPartitions;
		this.executionOnly = executionOnly;
		this.churn = churn;
	}

	@Override
	public boolean useAllPartitions() {
		// When true, the partition list is ignored: partitions=[p1] with allPartitions=true still
		// gives every partition in the index.
		return allPartitions;
	}

	@Override
	public List<String> getPartitions() {
		// Only acts as a filter in the base class, so names missing from the index drop out: [p1,
		// x] against an index holding {p1, p2} gives [p1].
		return partitions;
	}

	@Override
	public List<String> getCrossAnnotationProjectPatterns() {
		return crossAnnotationProjectPatterns;
	}

	@Override
	public boolean isExecutionOnly() {
		// toString tests this first, so when it is true no partition description is shown.
		return executionOnly;
	}

	@Override
	public boolean isChurn() {
		return churn;
	}
}
