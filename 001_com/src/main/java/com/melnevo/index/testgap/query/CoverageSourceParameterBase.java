package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parameters for which coverage should be considered for test gap related
 * queries.
 */
@ExportToTypeScript
public abstract class CoverageSourceParameterBase {

	/** The parameter name for cross annotation projects. */
	public static final String CROSS_ANNOTATION_PROJECT_PARAMETER_NAME = "cross-annotation-projects";

	/** The parameter name for the {@link #useAllPartitions()}. */
	public static final String USE_ALL_PARTITIONS_PARAMETER_NAME = "all-partitions";

	/** The parameter name for the {@link #getPartitions()} parameter. */
	public static final String PARTITIONS_PARAMETER_NAME = "partitions";

	/** The parameter name for {@link #isExecutionOnly()} parameter */
	public static final String EXECUTION_ONLY_PARAMETER_NAME = "execution-only";

	/** The parameter name for {@link #isChurn()} parameter */
	protected static final String CHURN_PARAMETER_NAME = "churn";

	/** The cross annotation projects parameter doc. */
	protected static final String CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.";

	/** The select all partitions doc. */
	protected static final String USE_ALL_PARTITIONS_PARAMETER_DOC = "If this is true, all available test coverage partitions are considered.";

	/** The select partitions parameter doc. */
	public static final String PARTITIONS_PARAMETER_DOC = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.";

	/** The execution only parameter doc. */
	protected static final String EXECUTION_ONLY_PARAMETER_DOC = "If this parameter is given, the service disregards code changes and only assesses execution of methods.";

	/** The churn parameter doc. */
	protected static final String CHURN_PARAMETER_DOC = "Whether we want to view only the churn";

	/**
	 * Whether execution is considered
	 */
	public abstract boolean isExecutionOnly();

	/**
	 * Whether churn is considered
	 */
	public abstract boolean isChurn();

	/**
	 * If true, all partitions are considered. See
	 * {@link #getPartitions(MethodLastTestedIndex)}.
	 */
	public abstract boolean useAllPartitions();

	/**
	 * If {@link #useAllPartitions()} is false, the test coverage partitions to
	 * consider. See {@link #getPartitions(MethodLastTestedIndex)}.
	 */
	public abstract List<String> getPartitions();

	/**
	 * Additional projects to consider. See
	 * {@link #getCrossAnnotationProjects(ProjectIndex)}.
	 */
	public abstract List<String> getCrossAnnotationProjectPatterns();

	/**
	 * Returns the cross annotation projects to include in the query, resolving any
	 * wildcards
	 * 
	 * @throws StorageException
	 *             in case index access fails.
	 */
	public Collection<String> getCrossAnnotationProjects(ProjectIndex projectIndex) throws StorageException {
		// Wildcard patterns are expanded by the project index, so the result can hold more names
		// than were passed.
		return projectIndex.resolvePatterns(getCrossAnnotationProjectPatterns());
	}

	/**
	 * Returns the partitions to include in the query.
	 * 
	 * @throws StorageException
	 *             in case index access fails.
	 */
	public List<String> getPartitions(MethodLastTestedIndex methodLastTestedIndex) throws StorageException {
		// Sorting fixes the order returned in the all-partitions case.
		List<String> allPartitions = CollectionUtils.sort(methodLastTestedIndex.getPartitions());

		if (useAllPartitions()) {
			return allPartitions;
		} else {
			// Only partitions that exist in the index survive, so unknown names are silently
			// dropped. The result comes from a set, so duplicates collapse and the order is not
			// that of the sorted list.
			return new ArrayList<>(CollectionUtils.intersectionSet(getPartitions(), allPartitions));
		}
	}

	@Override
	public String toString() {
		// Execution-only takes precedence in the description even when partitions are also
		// selected.
		if (isExecutionOnly()) {
			return "Only execution is considered.";
		} else if (useAllPartitions()) {
			return "Coverage is considered from all partitions.";
		} else {
			// Lists the requested partitions as given, before any filtering against the index.
			return "Coverage is considered from the following partitions: " + StringUtils.concat(getPartitions(), ",")
					+ ".";
		}
	}
}
