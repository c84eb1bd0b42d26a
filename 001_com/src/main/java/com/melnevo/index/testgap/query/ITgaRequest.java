package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAssessor;
import com.melnevo.index.testgap.index.UnassessedTestGapData;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/**
 * Defines all information used during queries related to test gap analysis.
 */
public interface ITgaRequest {

	/** Whether test execution should be considered globally. */
	boolean isExecutionOnly();

	/** Whether churn should be considered globally. */
	boolean isChurn();

	/** Returns the baseline time of this request. */
	long getBaselineTimestamp();

	/** Returns the commit to check the indexes out. */
	CommitDescriptor getIndexAccessCommit();

	/**
	 * Returns the partitions to consider coverage from.
	 * 
	 * @throws StorageException
	 *             in case index access fails.
	 */
	List<String> getPartitions() throws StorageException;

	/**
	 * Returns the projects to consider coverage from, whose coverage was computed
	 * in a different Melnevo project.
	 * 
	 * @throws StorageException
	 *             in case index access fails.
	 */
	Collection<String> getCrossAnnotationProjects() throws StorageException;

	/** Creates a new {@link TgaAssessor}. */
	TgaAssessor createAssessor();

	/**
	 * Reads the raw data out of the indices and returns the read data.
	 * 
	 * @throws StorageException
	 *             in case index access fails.
	 */
	UnassessedTestGapData fetchUnassessedData() throws StorageException;

	/**
	 * Reads the raw data out of the indices and returns the read data already
	 * assessed.
	 * 
	 * @throws StorageException
	 *             in case index access fails.
	 */
	AssessedTgaData fetchAndAssessData() throws StorageException;

	/**
	 * Creates the right {@link ITgaRequest} from the given query parameters.
	 */
	static ITgaRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters,
			IssueTgaParameters issueTgaParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {

		// Test paths take priority over every other request kind, including an issue id.
		if (tgaRequestParameters.getUniformPath().isTestPath()) {
			return TgaSingleTestRequest.createRequest(coverageParameters, timeIntervalParameters,
					tgaRequestParameters,
					serviceInfo);
		}

		String issueIdFromQuery = tgaRequestParameters.getIssueId();
		// The literal "[no-issue]" selects changes without an issue. It is checked before the null
		// test, so it is never treated as a real issue id.
		if (Objects.equals(issueIdFromQuery, "[no-issue]")) {
			return TgaNoIssueRequest.createRequest(coverageParameters, timeIntervalParameters, serviceInfo);
		} else if (issueIdFromQuery != null) {
			// The issue mapping cache is preloaded for just this one issue id.
			return TgaIssueRequest.createRequest(issueIdFromQuery, coverageParameters, issueTgaParameters,
					serviceInfo, TgaRequestUtils.createAndPreloadIssueMappingCache(serviceInfo,
							Collections.singletonList(issueIdFromQuery)),
					timeIntervalParameters);
		} else if (tgaRequestParameters.isMergeRequest()) {
			// Reached only without an issue id and only for a merge request; otherwise the
			// path-based request is the fallback.
			return TgaBranchMergeRequest.createRequest(
					coverageParameters, timeIntervalParameters, tgaRequestParameters, serviceInfo);
		} else {
			return TgaPathRequest.createRequest(coverageParameters, timeIntervalParameters,
					tgaRequestParameters, serviceInfo);
		}
	}
}
