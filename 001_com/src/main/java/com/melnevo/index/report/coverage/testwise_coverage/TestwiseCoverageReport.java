package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** Data transfer objects for the test wise coverage format. */
public class TestwiseCoverageReport {
	/** Test information */
	@JsonProperty(value = "tests")
	public final List<TestInfo> tests = new ArrayList<>();
}
