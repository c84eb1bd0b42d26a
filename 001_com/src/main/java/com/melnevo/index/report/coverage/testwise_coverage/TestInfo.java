/*
 * Jackson data object for one test entry of a testwise coverage JSON report, read by
 * TestwiseCoverageReportParser. Jackson builds it through the annotated constructor from the
 * scalar properties, then fills the mutable paths list separately.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;

/** Data transfer objects for the test wise coverage format. */
@SuppressWarnings("CanBeFinal")
public class TestInfo {
	/**
	 * These name constants are shared by the field annotations and the constructor parameters, so
	 * both bind to the same JSON keys.
	 */
	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String SOURCE_PATH_PROPERTY = "sourcePath";

	private static final String CONTENT_PROPERTY = "content";

	private static final String DURATION_PROPERTY = "duration";

	private static final String RESULT_PROPERTY = "result";
	private static final String MESSAGE_PROPERTY = "message";

	/** Uniform path of the test. */
	@JsonProperty(value = UNIFORM_PATH_PROPERTY)
	public final String uniformPath;

	/**
	 * Optional path of the test's source file. The parser keeps it only if it resolves to a known
	 * path.
	 */
	@JsonProperty(value = SOURCE_PATH_PROPERTY)
	@Nullable
	public final String sourcePath;

	@JsonProperty(value = CONTENT_PROPERTY)
	@Nullable
	public final String content;

	/** Test duration in seconds. */
	@JsonProperty(value = DURATION_PROPERTY)
	public final double duration;

	/** Test result. */
	@JsonProperty(RESULT_PROPERTY)
	public final ETestExecutionResult result;

	/** Message attached to the test result. */
	@JsonProperty(value = MESSAGE_PROPERTY)
	@Nullable
	public final String message;

	/** Coverage per production root path. */
	@JsonProperty(value = "paths")
	public List<PathCoverage> paths = new ArrayList<>();

	/**
	 * Jackson calls this for deserialization. Any of the named properties missing from the JSON
	 * arrive as null, or as 0.0 for duration.
	 */
	@JsonCreator
	public TestInfo(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(SOURCE_PATH_PROPERTY) @Nullable String sourcePath,
			@JsonProperty(CONTENT_PROPERTY) @Nullable String content,
			@JsonProperty(DURATION_PROPERTY) double duration,
			@JsonProperty(RESULT_PROPERTY) ETestExecutionResult result,
			@JsonProperty(MESSAGE_PROPERTY) @Nullable String message
	) {
		this.uniformPath = uniformPath;
		this.sourcePath = sourcePath;
		this.content = content;
		this.duration = duration;
		this.result = result;
		this.message = message;
	}
}
