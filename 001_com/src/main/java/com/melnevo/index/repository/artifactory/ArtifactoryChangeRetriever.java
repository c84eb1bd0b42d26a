/*
 * Runs the base change retrieval for Artifactory, with a guard in front of it. When the timestamp
 * interpretation refers to another connector, the commit tree of that connector must already hold
 * nodes. If the tree is still empty, the run is skipped and no commit descriptor is produced.
 * Connections are created by the connector parameter object, whose repository info also supplies
 * the interpretation and the foreign tree index.
 */
package com.melnevo.index.repository.artifactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;

/** {@link RepositoryChangeRetrieverBase} for Artifactory. */
@ASolmeRioProcessor(description = "Change retriever for Artifactory")
public class ArtifactoryChangeRetriever extends RepositoryChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Artifactory connector parameter object. */
	@ASolmeRioParameterObject
	public ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection();
	}

	@Override
	public CommitDescriptor process() throws SolmeRioException {
		try {
			// The check is true only when an interpretation is configured and the factory resolves
			// a referenced connector id from it. A null interpretation short-circuits before the
			// factory is asked.
			boolean needsForeignCommitTree = connector.repositoryInfo.timestampInterpretation != null &&
					ETimestampInterpretationFactory.getReferencedConnectorId(connector.repositoryInfo.timestampInterpretation)
					.isPresent();

			if (needsForeignCommitTree) {
				CommitTree commitTree = connector.repositoryInfo.foreignCommitTreeIndex.loadTree();
				// An empty node set means the referenced connector has not produced its commit
				// tree yet, so timestamps could not be matched against it.
				if (commitTree.getAllNodes().isEmpty()) {
					LOGGER.warn("Artifactory was scheduled before referenced connector but needs " +
							"data from this connector first. Skipping and waiting for reschedule!");
					// Returns without calling the base process, so no changes are retrieved on
					// this run.
					return null;
				}
			}
		} catch (RepositoryException e) {
			// Loading the foreign tree can fail with a RepositoryException, which is wrapped so
			// process keeps its declared exception type.
			throw new SolmeRioException(e);
		}

		return super.process();
	}
}
