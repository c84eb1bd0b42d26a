/*
 * Supplies RepositoryContentUpdaterBase with TFS connections by delegating to the injected
 * TfsRepositoryConnector parameter. Unlike the change retriever, this class does not catch
 * StackOverflowError.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Updates TFS repository content.
 */
@ASolmeRioProcessor(description = "Content updater for TFS")
public class TfsContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector to use. */
	@ASolmeRioParameterObject
	public TfsRepositoryConnector connector = new TfsRepositoryConnector();

	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection();
	}
}
