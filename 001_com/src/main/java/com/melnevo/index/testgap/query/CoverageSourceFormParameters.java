package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;

/** Parameters specifying which coverage to consider, using form params. */
public class CoverageSourceFormParameters extends CoverageSourceParameterBase {

	/** Whether to consider all partitions. */
	@FormParam(USE_ALL_PARTITIONS_PARAMETER_NAME)
	@Parameter(description = USE_ALL_PARTITIONS_PARAMETER_DOC)
	@DefaultValue("false")
	private boolean allPartitions;

	/** The {@link #getPartitions()} parameter. */
	@FormParam(PARTITIONS_PARAMETER_NAME)
	@Parameter(description = PARTITIONS_PARAMETER_DOC)
	private List<String> partitions;

	/** The projects to consider coverage. */
	@FormParam(CROSS_ANNOTATION_PROJECT_PARAMETER_NAME)
	@Parameter(description = CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC)
	private List<String> crossAnnotationProjectPatterns;

	/** Only test execution is considered */
	@FormParam(EXECUTION_ONLY_PARAMETER_NAME)
	@Parameter(description = EXECUTION_ONLY_PARAMETER_DOC)
	private boolean executionOnly;

	/** Only test churn is considered */
	@FormParam(CHURN_PARAMETER_NAME)
	@Parameter(description = CHURN_PARAMETER_DOC)
	private boolean churn;

	/** Constructor for {@link JsonCreator}. */
	@JsonCreator
	public CoverageSourceFormParameters() {
	}

	@Override
	public boolean useAllPartitions() {
		// Bound from the "all-partitions" form field and false when it is absent.
		return allPartitions;
	}

	@Override
	public List<String> getPartitions() {
		// Null when no "partitions" field is sent; callers go through
		// getPartitions(MethodLastTestedIndex), which filters this list.
		return partitions;
	}

	@Override
	public List<String> getCrossAnnotationProjectPatterns() {
		return crossAnnotationProjectPatterns;
	}

	@Override
	public boolean isExecutionOnly() {
		// A plain boolean without a DefaultValue, so a missing field yields false.
		return executionOnly;
	}

	@Override
	public boolean isChurn() {
		return churn;
	}
}
