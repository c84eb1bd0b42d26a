/*
 * Builds a test-gap request over methods that have no linked issue. createRequest resolves both
 * the baseline and end commits from the time interval options, using one shared
 * commit-descriptor-index factory, and keeps only the baseline's timestamp. createDataRetriever
 * builds an IssueDataRetriever without any issue IDs, in contrast to TgaIssueRequest, which passes
 * its ID set.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.IssueDataRetriever;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * {@link TgaRequestBase} for all methods that have no issue linked.
 */
public class TgaNoIssueRequest extends TgaRequestBase {

	private TgaNoIssueRequest(long baseline, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageSourceOptions, String projectId, IndexLayer indexLayer) {
		super(coverageSourceOptions, baseline, endCommit, projectId, indexLayer);
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// Uses the IssueDataRetriever constructor that takes no issue IDs; partitions are resolved
		// against the method-last-tested index as in the other request types.
		return new IssueDataRetriever(
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	/** Creates a {@link TgaNoIssueRequest} */
	public static TgaNoIssueRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		// One factory is created and reused for both commit resolutions below.
		IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory = getCommitDescriptorFactory(
				serviceInfo.getProjectStorageSystem());
		// The baseline is reduced to its timestamp, while the end commit is kept as a full
		// descriptor for the base class.
		return new TgaNoIssueRequest(
				timeIntervalBasedParameters.resolveBaselineCommit(commitDescriptorIndexFactory).getTimestamp(),
				timeIntervalBasedParameters.resolveEndCommit(commitDescriptorIndexFactory),
				coverageParameters, serviceInfo.getProjectId(), serviceInfo.getIndexLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Fixed label for this request kind.
		return "Test gap data for methods not linked to an issue";
	}
}
