package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.annotations.VisibleForTesting;

import io.swagger.v3.oas.annotations.Parameter;

import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A utility class to store and handling time interval based query options (i.e. we are comparing two timestamps, a
 * baseline timestamp and an end timestamp).
 */
public class TimeIntervalBasedServiceQueryOptions {

	/** Name of the query parameter that specifies the baseline timestamp for a change comparison. */
	public static final String BASELINE_TIMESTAMP_PARAMETER_NAME = "baseline";
	/** Description of the query parameter that specifies the baseline timestamp for a change comparison. */
	public static final String BASELINE_TIMESTAMP_PARAMETER_DESC = "The baseline timestamp (inclusive).";

	/** Name of the query parameter that specifies the end timestamp for a change comparison. */
	public static final String END_TIMESTAMP_PARAMETER_NAME = "end";
	/** Description of the query parameter that specifies the end timestamp for a change comparison. */
	public static final String END_TIMESTAMP_PARAMETER_DESC = "The end timestamp (inclusive).";

	/**
	 * Both commits are bound from query parameters; either may be absent, in which case the field
	 * stays null.
	 */
	@Parameter(description = END_TIMESTAMP_PARAMETER_DESC)
	@QueryParam(END_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor endCommit;

	/**
	 * The baseline is inclusive, like the end, so both boundary commits belong to the interval.
	 */
	@Parameter(description = BASELINE_TIMESTAMP_PARAMETER_DESC)
	@QueryParam(BASELINE_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor baselineCommit;

	/**
	 * Needed for object deserialisation
	 *
	 * Ideally it is never used in source code
	 */
	@JsonCreator
	@SuppressWarnings("unused")
	public TimeIntervalBasedServiceQueryOptions() {
		// Needed for object deserialisation
	}

	/** Creates a new TimeIntervalBasedServiceQueryOptions from the given commit descriptors. */
	@VisibleForTesting
	public TimeIntervalBasedServiceQueryOptions(UnresolvedCommitDescriptor endCommit,
			UnresolvedCommitDescriptor baselineCommit) {
		// The arguments are stored as given; nothing is resolved until a resolve method is called.
		this.endCommit = endCommit;
		this.baselineCommit = baselineCommit;
	}

	/**
	 * Transfers the UnresolvedCommitDescriptor into a CommitDescriptor by resolving the commit based on the given
	 * CommitDescriptorIndex factory.
	 */
	public CommitDescriptor resolveEndCommit(
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		// Resolution is deferred to call time so the result reflects the commit index the factory
		// supplies then.
		return UnresolvedCommitDescriptorUtils.resolve(endCommit, commitDescriptorIndexFactory);
	}

	/**
	 * Transfers the UnresolvedCommitDescriptor into a CommitDescriptor by resolving the commit based on the given
	 * CommitDescriptorIndex factory.
	 */
	public CommitDescriptor resolveBaselineCommit(
			IFactory<CommitDescriptorIndex, StorageException> commitDescriptorIndexFactory) throws StorageException {
		// Resolved independently of the end commit; nothing here checks that the baseline comes
		// before the end.
		return UnresolvedCommitDescriptorUtils.resolve(baselineCommit, commitDescriptorIndexFactory);
	}

	/**
	 * Returns the unresolved form as received from the query.
	 */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	public UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}
}
