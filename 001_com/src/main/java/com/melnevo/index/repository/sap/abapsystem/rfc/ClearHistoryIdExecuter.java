/*
 * Clears the export lock that the ABAP system holds under a repository's history id. The
 * constructor loads the global SAP connection option from the server option registry and builds a
 * destination name of its own for each configuration. setImportParameters resolves the repository
 * location for the configuration and requires an identifier file to exist there. It then reads
 * that identifier and passes it as the history id. getReturnCode reads the function's result code.
 */
package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryUtil;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.io.File;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Calls the /CQSE/CLEAR_HISTORY_ID_LOCK RFC function to delete the export lock for the history id of a repository.
 */
public class ClearHistoryIdExecuter extends AbapRfcFunctionExecuterBase {

	/**
	 * Prefix of the JCo destination name, so that this executer uses its own destination per configuration.
	 */
	private static final String JCO_DESTINATION_PREFIX = "clearLock_";
	private static final String FUNCTION_CLEAR_HISTORY_ID_LOCK = "/CQSE/CLEAR_HISTORY_ID_LOCK";
	private static final String IMPORT_PARAMETER_HISTORY_ID = "I_HISTORY_ID";
	private static final String EXPORT_PARAMTER_RETURN_CODE = "E_RETURN_CODE";

	/**
	 * Both values are kept only so that setImportParameters can resolve the repository location
	 * later.
	 */
	private String sapConfigurationId;
	private ServerOptionIndex serverOptionIndex;

	public ClearHistoryIdExecuter(String sapConfiguraitonId, AbapSystemDescription abapSystemDescription,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// For example, the prefix plus configuration id "abc" gives the destination name
		// "clearLock_abc".
		super(JCO_DESTINATION_PREFIX + sapConfiguraitonId, FUNCTION_CLEAR_HISTORY_ID_LOCK, abapSystemDescription,
				ServerOptionRegistry.getInstance()
						.getServerOption("sap.abap.global", GlobalSapSystemConnectionOption.class, serverOptionIndex));
		this.sapConfigurationId = sapConfiguraitonId;
		this.serverOptionIndex = serverOptionIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected void setImportParameters() throws RepositoryException {
		File repositoryLocation;
		try {
			repositoryLocation = AbapRepositoryUtil.buildRepositoryLocation(sapConfigurationId, serverOptionIndex);
		} catch (StorageException e) {
			throw new RepositoryException("Unable to determine repository location for " + sapConfigurationId, e);
		}

		// The existence check runs first, so a missing identifier file fails here and never
		// reaches getOrCreateRepositoryIdentifier.
		if (!AbapRepositoryUtil.repositoryIdentifierExists(repositoryLocation)) {
			throw new RepositoryException("No respository identifier file found at " + repositoryLocation);
		}

		String repositoryIdentifier;
		try {
			repositoryIdentifier = AbapRepositoryUtil.getOrCreateRepositoryIdentifier(repositoryLocation,
					sapConfigurationId);
		} catch (StorageException e) {
			throw new RepositoryException("Repository identifier cannot be read at " + repositoryLocation, e);
		}
		// The repository identifier is sent as the history id whose lock is to be cleared.
		setImportParameter(IMPORT_PARAMETER_HISTORY_ID, repositoryIdentifier);
	}

	public int getReturnCode() {
		return getIntExportParameter(EXPORT_PARAMTER_RETURN_CODE);
	}
}
