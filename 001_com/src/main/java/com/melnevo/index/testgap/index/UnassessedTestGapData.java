package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures the per-method data for test gap analysis. This class excludes the
 * partition information.
 */
public class UnassessedTestGapData {

	/**
	 * The last test timestamp that DataRetrieverUtils writes for methods without any test execution.
	 */
	public static final int UNTESTED_TIMESTAMP = -1;

	private final List<UnassessedMethodData> methods = new ArrayList<>();

	/**
	 * The entries are copied into this object's own list, so later changes to the argument list do
	 * not affect it.
	 */
	public UnassessedTestGapData(List<UnassessedMethodData> unassendMethods) {
		this.methods.addAll(unassendMethods);
	}

	public UnassessedTestGapData() {
	}

	public void addMethod(UnassessedMethodData methodData) {
		methods.add(methodData);
	}

	public List<UnassessedMethodData> getMethods() {
		// The internal list is returned directly; changes by the caller change this object.
		return methods;
	}

	@Override
	public String toString() {
		return "UnassessedTestGapData [" + methods + "]";
	}

	/**
	 * Contains the test gap information for a single method, without coverage and
	 * partition.
	 */
	public static class UnassessedMethodData {
		private final MethodLocation location;
		private final long lastChangeTimestamp;
		private final long lastTestTimestamp;
		private final long creationTimestamp;
		private final boolean isExecutedByCrossAnnotation;
		private final String methodName;
		private final String lastChangedInIssueId;

		/**
		 * @param lastTestTimestamp The last timestamp at which this method was
		 *                          executed inside its containing test execution
		 *                          partition, or
		 *                          {@link UnassessedTestGapData#UNTESTED_TIMESTAMP}
		 *                          if it was not executed.
		 * @param lastChangedInIssueId  The IssueId of the issue this method was updated
		 *                          last.
		 */
		public UnassessedMethodData(MethodLocation location, long creationTimestamp, long lastChangeTimestamp,
									long lastTestTimestamp, boolean isExecutedByCrossAnnotation, String methodName, String lastChangedInIssueId) {
			this.location = location;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastTestTimestamp = lastTestTimestamp;
			this.creationTimestamp = creationTimestamp;
			this.isExecutedByCrossAnnotation = isExecutedByCrossAnnotation;
			this.methodName = methodName;
			this.lastChangedInIssueId = lastChangedInIssueId;
		}

		/**
		 * Creates a {@link UnassessedMethodData} without information about the last issue change.
		 */
		public UnassessedMethodData(MethodLocation location, long creationTimestamp, long lastChangeTimestamp,
									long lastTestTimestamp, boolean isExecutedByCrossAnnotation, String methodName) {
			// The issue id stays null until it is set through withLastChangeInIssueId.
			this(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp, isExecutedByCrossAnnotation, methodName, null);
		}

		public MethodLocation getLocation() {
			return location;
		}

		public long getLastChangeTimestamp() {
			return lastChangeTimestamp;
		}

		public long getLastTestTimestamp() {
			return lastTestTimestamp;
		}

		public boolean isExecutedByCrossAnnotation() {
			return isExecutedByCrossAnnotation;
		}

		public long getCreationTimestamp() {
			return creationTimestamp;
		}

		public String getMethodName() {
			return methodName;
		}

		public String getLastChangedInIssueId() {
			return lastChangedInIssueId;
		}

		/**
		 * Only the path is replaced; the region and all other fields are kept.
		 */
		public UnassessedMethodData withUniformPath(String newUniformPath) {
			return new UnassessedMethodData(new MethodLocation(newUniformPath, location.getRegion()),
					creationTimestamp, lastChangeTimestamp, lastTestTimestamp, isExecutedByCrossAnnotation, methodName, lastChangedInIssueId);
		}

		/**
		 * Returns a copy of this object with the new last change timestamp.
		 */
		public UnassessedMethodData withLastChangeTimestamp(long lastChangeTimestamp) {
			// All other fields, including the issue id, are carried over unchanged.
			return new UnassessedMethodData(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp,
					isExecutedByCrossAnnotation, methodName, lastChangedInIssueId);
		}

		/**
		 * Returns a copy of this object with the given lastChangeTimestamp and lastChangedInIssueId.
		 */
		public UnassessedMethodData withLastChangeInIssueId(long lastChangeTimestamp, String lastChangedInIssueId) {
			return new UnassessedMethodData(location, creationTimestamp, lastChangeTimestamp, lastTestTimestamp,
					isExecutedByCrossAnnotation, methodName, lastChangedInIssueId);
		}

		@Override
		public String toString() {
			return "UnassessedMethodData [location=" + location + ", methodName=" + methodName
					+ ", lastChangeTimestamp=" + lastChangeTimestamp + ", lastTestTimestamp=" + lastTestTimestamp
					+ ", creationTimestamp=" + creationTimestamp + ", isExecutedByCrossAnnotation="
					+ isExecutedByCrossAnnotation + ", lastChangedInIssueId=" + lastChangedInIssueId + "]";
		}
	}

}
