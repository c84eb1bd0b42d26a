/*
 * Supplies the base content updater with connections to an Azure DevOps Git repository by
 * delegating to a connector object that the framework marks as a parameter object.
 */
package com.melnevo.index.repository.git.azure_devops;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Azure DevOps content updater */
@ASolmeRioProcessor
public class AzureDevOpsGitContentUpdater extends RepositoryContentUpdaterBase {

  /**
   * Public and initialized where it is declared, so createRepositoryConnection has a connector to
   * call even when nothing replaces this instance.
   */
  @ASolmeRioParameterObject
  public AzureDevOpsGitRepositoryConnector connector = new AzureDevOpsGitRepositoryConnector();

  @Override
  protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
    return connector.createConnection();
  }
}
