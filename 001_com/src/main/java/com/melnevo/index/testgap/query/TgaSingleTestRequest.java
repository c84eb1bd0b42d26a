/*
 * Builds a test gap request limited to the methods that one test executed. createRequest resolves
 * the baseline and end commits from the time interval options, opens the tests-to-methods index at
 * the end commit and passes it in. The constructor rejects any request whose baseline differs from
 * the end commit's timestamp. The base class then opens the other project indexes at the end
 * commit and calls createDataRetriever, which combines them with the test path and the partitions
 * chosen by the coverage options.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.SingleTestDataRetriever;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * TGA request for the methods executed by a single test.
 */
public class TgaSingleTestRequest extends TgaRequestBase {

	/**
	 * Uniform path of the test whose executed methods are assessed; it also appears in the
	 * toString prefix.
	 */
	private final UniformPath pathToTest;

	/**
	 * Opened by createRequest at the end commit's branch and timestamp, the same point at which
	 * the base class reads its own indexes.
	 */
	private final TestsToMethodsMapIndex testsToMethodsMapIndex;

	private final boolean showOnlyExecutedMethods;

	private TgaSingleTestRequest(UniformPath pathToTest, long baseline,
			CommitDescriptor commit, TestsToMethodsMapIndex testsToMethodsMapIndex,
			boolean showOnlyExecutedMethods, CoverageSourceParameterBase coverageSourceOptions, String projectId,
			IndexLayer indexLayer)
			throws BadRequestException {
		super(coverageSourceOptions, baseline, commit, projectId, indexLayer);

		// A single test run has no time span, so the two timestamps must match exactly; for
		// example, a baseline of 1000 with an end of 2000 fails with a bad request error.
		if (baseline != commit.getTimestamp()) {
			throw new BadRequestException(
					"Must not use timespan to retrieve execution treemap of a single Test Run. Baseline timestamp (value in request: "
							+ baseline + ") and end timestamp (value in request: " + commit.getTimestamp()
							+ ") have to be equal.");
		}
		this.pathToTest = pathToTest;
		this.testsToMethodsMapIndex = testsToMethodsMapIndex;
		this.showOnlyExecutedMethods = showOnlyExecutedMethods;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes tgaDataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// Partitions come from the method-last-tested index read at the end commit, so they
		// reflect the coverage sources known at that point.
		return new SingleTestDataRetriever(tgaDataRetrieverIndexes.getMethodInfoIndex(),
				crossAnnotator, pathToTest, coverageSourceOptions.getPartitions(tgaDataRetrieverIndexes.getMethodLastTestedIndex()),
				testsToMethodsMapIndex, tgaDataRetrieverIndexes.getExtendedResourceTypeIndex(),
				showOnlyExecutedMethods);
	}

	/** Creates a new request based on the given service parameters. */
	public static TgaSingleTestRequest createRequest(
			CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaRequestParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();
		// The end commit is resolved first because both the index read option and the
		// constructor's equality check depend on it.
		CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(getCommitDescriptorFactory(projectStorageSystem));
		return new TgaSingleTestRequest(
				tgaRequestParameters.getUniformPath(),
				timeIntervalParameters.resolveBaselineCommit(getCommitDescriptorFactory(projectStorageSystem)).getTimestamp(),
				endCommit,
				projectStorageSystem
						.openProjectIndex(
								TestsToMethodsMapIndex.class,
								HistoryAccessOption
										.readTimestamp(endCommit.getBranchName(),
												endCommit.getTimestamp())),
				tgaRequestParameters.isShowExecutedMethodsOnly(), coverageParameters, serviceInfo.getProjectId(),
				serviceInfo.getIndexLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		// For the path tests/FooTest, toString begins with "Test gap data for test 'tests/FooTest'
		// between".
		return "Test gap data for test '" + pathToTest + "'";
	}

}
