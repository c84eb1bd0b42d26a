/*
 * Holds the outcome of assessing test gaps: a list of per-method records, each pairing a method's
 * location and name with its computed ETgaAssessment, the test gap state chosen from it, and its
 * last change time and issue id. TgaAssessor builds one record per unassessed method and wraps the
 * list here, and TgaAggregationUtils counts the records' states to derive gap counts and ratios.
 */
package com.melnevo.index.testgap.assessment;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Comparator;
import java.util.List;

public class AssessedTgaData {

	/**
	 * Kept exactly as passed to the constructor and handed out unchanged by getMethods, so any
	 * change made through either reference is seen by all holders.
	 */
	private final List<AssessedMethodData> methods;

	public AssessedTgaData(List<AssessedMethodData> methods) {
		this.methods = methods;
	}

	public List<AssessedMethodData> getMethods() {
		return methods;
	}

	@Override
	public String toString() {
		return "AssessedTestGapData [" + methods + "]";
	}

	public static class AssessedMethodData {

		/**
		 * Both comparators use natural String order, and Comparator.comparing throws
		 * NullPointerException if a key is null.
		 */
		public static final Comparator<AssessedMethodData> UNIFORM_PATH_COMPARATOR =
				Comparator.comparing(method -> method.getLocation().getUniformPath());

		public static final Comparator<AssessedMethodData> METHOD_NAME_COMPARATOR =
				Comparator.comparing(AssessedMethodData::getMethodName);

		private final MethodLocation location;
		/** @see ETgaAssessment */
		private final ETgaAssessment assessment;
		private final String methodName;

		private final long lastChangeTimestamp;
		/**
		 * Not always the assessment's testGapState: TgaAssessor stores executionState or
		 * churnState instead depending on its mode, e.g. MODIFICATION_EXECUTED_BEFORE_LAST_CHANGE
		 * is stored as EXECUTED in execution-only mode.
		 */
		private final ETestGapState state;
		private final String lastChangedInIssueId;

		public AssessedMethodData(MethodLocation location, ETgaAssessment assessment, ETestGapState state,
								  String methodName, long lastChangeTimestamp, String lastChangedInIssueId) {
			this.location = location;
			this.assessment = assessment;
			this.state = state;
			this.methodName = methodName;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastChangedInIssueId = lastChangedInIssueId;
		}

		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		public MethodLocation getLocation() {
			return location;
		}

		public ETgaAssessment getAssessment() {
			return assessment;
		}

		public ETestGapState getTestGapState() {
			return state;
		}

		public String getMethodName() {
			return methodName;
		}

		public String getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		@Override
		public String toString() {
			return "AssessedMethodData [location=" + location + ", state=" + assessment + ", methodName=" + methodName
					+ ", lastChangeTimestamp=" + lastChangeTimestamp + ", lastChangedInIssueId=" + lastChangedInIssueId + "]";
		}

	}

}
