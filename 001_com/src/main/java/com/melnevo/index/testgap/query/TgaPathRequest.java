/*
 * Builds a test-gap request scoped by a single path prefix taken from the query options. The
 * prefix is either an architecture artifact path or a uniform path prefix, and createDataRetriever
 * picks ArchitecturePathDataRetriever or UniformPathDataRetriever to match. One createRequest
 * overload resolves the end commit from the time interval options; the other accepts it
 * ready-made. Both resolve the baseline from the interval.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.ArchitecturePathDataRetriever;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.index.testgap.index.UniformPathDataRetriever;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/**
 * {@link TgaRequestBase} for a path prefix.
 */
public class TgaPathRequest extends TgaRequestBase {

	/**
	 * Stored as given, with no trailing separator added, so how it matches paths is left to the
	 * chosen retriever.
	 */
	private final String pathPrefix;

	private TgaPathRequest(String pathPrefix, long baseline, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageParameters, String projectId, IndexLayer indexLayer) {
		super(coverageParameters, baseline, endCommit, projectId, indexLayer);
		this.pathPrefix = pathPrefix;
	}

	/** Returns the path prefix of the request. */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/** Returns whether the request has an architecture path */
	public boolean isArchitecturePathRequest() {
		// Decided from the prefix string alone and recomputed on every call.
		return ArchitectureMetricsUtils.isArchitectureArtifactPath(pathPrefix);
	}

	@Override
	protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) throws StorageException {
		// Both retriever kinds receive the same prefix, partitions, indexes and annotator; only
		// the class differs.
		if (isArchitecturePathRequest()) {
			return new ArchitecturePathDataRetriever(pathPrefix,
					coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
					dataRetrieverIndexes, crossAnnotator);
		}
		return new UniformPathDataRetriever(pathPrefix,
				coverageSourceOptions.getPartitions(dataRetrieverIndexes.getMethodLastTestedIndex()),
				dataRetrieverIndexes, crossAnnotator);
	}

	/** Creates a {@link TgaPathRequest} */
	public static TgaPathRequest createRequest(CoverageSourceParameterBase coverageParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters, TgaRequestQueryOptions tgaParameters,
			ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// Only the end commit is resolved here; the delegate resolves the baseline.
		CommitDescriptor endCommit = timeIntervalParameters
				.resolveEndCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));
		return createRequest(endCommit, coverageParameters, timeIntervalParameters, tgaParameters, serviceInfo);
	}

	/** Creates a {@link TgaPathRequest} from the given {@link CommitDescriptor} */
	public static TgaPathRequest createRequest(CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageParameters, TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			TgaRequestQueryOptions tgaParameters, ISolmeRioServiceInfo serviceInfo) throws StorageException {
		// The baseline always comes from the interval options, even when the caller supplied its
		// own end commit.
		CommitDescriptor baselineCommit = timeIntervalParameters.
				resolveBaselineCommit(getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));
		// The uniform path option is converted to a string and used as the prefix; only the
		// baseline's timestamp is kept.
		return new TgaPathRequest(tgaParameters.getUniformPath().toString(), baselineCommit.getTimestamp(), endCommit,
				coverageParameters, serviceInfo.getProjectId(), serviceInfo.getIndexLayer());
	}

	@Override
	protected String getTgaRequestPrefix() {
		// Embeds the raw prefix in quotes, so an architecture path appears as given.
		return "Test gap data for paths starting with '" + pathPrefix + "'";
	}
}
