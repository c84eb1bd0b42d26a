package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Collects what a testwise coverage report says about one test: its coverage, its details
 * (source path and content) and, if a result is given, its execution.
 */
public class TestInfoContainer {

	/** The path of the test as given in the report. */
	private final String testPath;

	/** The coverage of the test. */
	public final MultiFileRangeCoverageInfo coverageInfo = new MultiFileRangeCoverageInfo();

	/** The path of the source file implementing the test (may be {@code null}). */
	private String sourcePath;

	/** Content identifying the test's implementation (may be {@code null}). */
	private String content;

	/** The duration of the test execution in seconds. */
	private double durationSeconds;

	/** The result of the execution or {@code null} if the test was not executed. */
	private ETestExecutionResult result;

	/** A message of the execution (e.g. the failure) or {@code null}. */
	private String message;

	/** Constructor. */
	public TestInfoContainer(String testPath) {
		this.testPath = testPath;
	}

	/** @see #sourcePath */
	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	/** @see #content */
	public void setContent(String content) {
		this.content = content;
	}

	/** @see #durationSeconds */
	public void setDurationSeconds(double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/** @see #result */
	public void setResult(ETestExecutionResult result) {
		this.result = result;
	}

	/** @see #message */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Returns whether coverage was reported for the test. */
	public boolean hasCoverage() {
		// Any added path counts as coverage, even one with no lines.
		return !coverageInfo.isEmpty();
	}

	/** Returns whether an execution result was reported for the test. */
	public boolean hasTestExecution() {
		// Only the result decides this; a duration or message without a result does not count as
		// an execution.
		return result != null;
	}

	/** Returns the details of the test. */
	public TestDetails getTestDetails() {
		// Each call builds new details, with the report path placed below the test root.
		return new TestDetails(TestUniformPathUtils.convertToUniformPath(testPath).toString(), sourcePath, content);
	}

	/** Returns the execution of the test; only valid if {@link #hasTestExecution()}. */
	public TestExecution getTestExecution() {
		TestExecution.Builder builder = TestExecution.Builder
				.fromPath(UniformPathCompatibilityUtil.convertRelative(testPath));
		// If no duration was set, it is 0.
		builder.setDurationInSeconds(durationSeconds);
		// Without a reported result this passes null; callers should check hasTestExecution first.
		builder.setResult(result);
		// A failure message is set only when the report gave one.
		if (message != null) {
			builder.setFailureMessage(message);
		}
		return builder.build();
	}
}
