package org.solmerio.engine.index.shared.tests;

import java.io.Serializable;
import java.time.Duration;
import java.util.Optional;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The result of one execution of a test: uniform path of the test, result, duration and failure message. */
public class TestExecution implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the test (below the test root). */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The duration of the execution in seconds. */
	@JsonProperty("durationSeconds")
	private final double durationSeconds;

	/** The result of the execution. */
	@JsonProperty("result")
	private final ETestExecutionResult result;

	/** The failure message (null if there is none). */
	@JsonProperty("message")
	private final String message;

	/** Constructor. */
	@JsonCreator
	public TestExecution(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("durationSeconds") double durationSeconds,
			@JsonProperty("result") ETestExecutionResult result, @JsonProperty("message") String message) {
		this.uniformPath = uniformPath;
		this.durationSeconds = durationSeconds;
		this.result = result;
		this.message = message;
	}

	/** Returns the uniform path of the test. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the uniform path of the test as {@link UniformPath}. */
	public UniformPath toUniformPath() {
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/** Returns the duration in seconds. */
	public double getDurationSeconds() {
		return durationSeconds;
	}

	/** Returns the result. */
	public ETestExecutionResult getResult() {
		return result;
	}

	/** Returns the failure message, if there is one. */
	@JsonIgnore
	public Optional<String> getMessage() {
		// The field stays nullable for JSON; @JsonIgnore keeps this Optional getter out of
		// serialization, so the field is written instead.
		return Optional.ofNullable(message);
	}

	/**
	 * Returns the assessment of the result: green for a passed test, red for a failure or error and yellow
	 * for a test that was skipped or ignored.
	 */
	public Assessment createAssessment() {
		// A null result throws NullPointerException here. IGNORED, SKIPPED and any enum value
		// added later fall to the default and give yellow.
		switch (result) {
		case PASSED:
			return new Assessment(ETrafficLightColor.GREEN);
		case FAILURE:
		case ERROR:
			return new Assessment(ETrafficLightColor.RED);
		default:
			return new Assessment(ETrafficLightColor.YELLOW);
		}
	}

	@Override
	public String toString() {
		// Example: "a/FooTest/testBar: PASSED (1.5s)".
		return uniformPath + ": " + result + " (" + durationSeconds + "s)";
	}

	/** Collects the data of a test execution while a report is parsed. */
	public static class Builder {

		/** The path of the test relative to the test root. */
		private final RelativeUniformPath path;

		/** The duration in seconds. */
		private double durationInSeconds;

		/** The result; a test without explicit result passed. */
		private ETestExecutionResult result = ETestExecutionResult.PASSED;

		/** The failure message. */
		private String failureMessage;

		private Builder(RelativeUniformPath path) {
			this.path = path;
		}

		/** Creates a builder for the test with the given path relative to the test root. */
		public static Builder fromPath(RelativeUniformPath path) {
			return new Builder(path);
		}

		/**
		 * Creates a builder for a test method: the (dot-separated) class name becomes the path of folders and
		 * the test name the last segment.
		 */
		public static Builder fromClassAndName(String className, String testName) {
			// Example: class "org.example.FooTest" with test "testBar" gives
			// "org/example/FooTest/testBar". Dots in the test name are kept.
			return new Builder(UniformPathCompatibilityUtil
					.convertRelative(className.replace('.', '/') + '/' + testName));
		}

		/** Returns the path of the test relative to the test root. */
		public RelativeUniformPath getAbsolutePath() {
			return path;
		}

		/** Sets the duration in seconds. */
		public void setDurationInSeconds(double durationInSeconds) {
			this.durationInSeconds = durationInSeconds;
		}

		/** Sets the duration. */
		public void setDuration(Duration duration) {
			// Keeps nanosecond precision, e.g. 1500 ms gives 1.5. Duration.toNanos throws
			// ArithmeticException when the duration exceeds the long nanosecond range.
			setDurationInSeconds(duration.toNanos() / 1e9);
		}

		/** Sets the result. */
		public void setResult(ETestExecutionResult result) {
			this.result = result;
		}

		/** Sets the failure message. */
		public void setFailureMessage(String failureMessage) {
			this.failureMessage = failureMessage;
		}

		/** Creates the test execution with the test's uniform path below the test root. */
		public TestExecution build() {
			// The relative path is resolved against the test root, so the stored path is absolute.
			// Without setters, the duration is 0 and the result PASSED.
			return new TestExecution(UniformPath.testRoot().resolve(path).toString(), durationInSeconds, result,
					failureMessage);
		}
	}
}
