/*
 * Builds a test-gap request over an explicit, caller-supplied list of uniform paths. createRequest
 * takes the baseline timestamp from the commit resolved by the time interval options and uses the
 * given end commit directly. createDataRetriever hands the stored list to a FileListDataRetriever
 * along with partitions from the coverage source options.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.FileListDataRetriever;
import com.melnevo.index.testgap.index.ITgaDataRetriever;

import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/**
 * {@link TgaRequestBase} for a list of files.
 */
public class TgaFileListRequest extends TgaRequestBase {

	/**
	 * Paths exactly as the caller passed them; unlike the merge request, nothing here sorts or
	 * filters them.
	 */
	private final List<String> uniformPaths;

	private TgaFileListRequest(List<String> uniformPaths, long baseline, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageSourceParameters, String projectId, IndexLayer indexLayer) {
		super(coverageSourceParameters, baseline, endCommit, projectId, indexLayer);
		this.uniformPaths = uniformPaths;
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// Partitions are resolved against the method-last-tested index each time a retriever is
		// created.
		return new FileListDataRetriever(uniformPaths,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	/** Creates a {@link TgaFileListRequest} */
	public static TgaFileListRequest createRequest(List<String> uniformPaths, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, ISolmeRioServiceInfo serviceInfo)
			throws StorageException {
		// Only the baseline comes from the interval options; any end commit they hold is ignored
		// in favour of the endCommit parameter.
		CommitDescriptor baselineCommit = timeIntervalParameters
				.resolveBaselineCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));
		return new TgaFileListRequest(uniformPaths, baselineCommit.getTimestamp(), endCommit, coverageParameters,
				serviceInfo.getProjectId(), serviceInfo.getIndexLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Fixed label; the file list itself is not included.
		return "Test gap data for different files";
	}
}
