/*
 * A TFS change retriever. It takes its connection from the TfsRepositoryConnector parameter object
 * and otherwise relies on RepositoryChangeRetrieverBase. Both connection creation and processing
 * catch StackOverflowError, trim its stack trace and rethrow it wrapped in the method's checked
 * exception. Deep recursion therefore surfaces as an ordinary processor failure rather than an
 * Error.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.error.ExceptionUtils;

/**
 * Retrieves changes from TFS repository.
 */
@ASolmeRioProcessor(description = "Change retriever for TFS")
public class TfsChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * The connector for TFS.
	 */
	@ASolmeRioParameterObject
	public TfsRepositoryConnector connector = new TfsRepositoryConnector();

	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		try {
			return connector.createConnection();
		} catch (StackOverflowError e) {
			// The trace is trimmed before the error becomes the cause of the wrapping exception.
			ExceptionUtils.trimStackOverFlowTrace(e);
			throw new RepositoryException(e.toString(), e);
		}
	}

	@Override
	public CommitDescriptor process() throws SolmeRioException {
		try {
			return super.process();
		} catch (StackOverflowError e) {
			ExceptionUtils.trimStackOverFlowTrace(e);
			throw new SolmeRioException(e.toString(), e);
		}
	}
}
