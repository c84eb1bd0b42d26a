package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import org.solmerio.engine.index.shared.RepositoryException;

/**
 * {@link AbapRfcFunctionExecuterBase} that executes the /CQSE/GET_MELNEVO_EXPORT rfc function.
 */
public class SynchronousAbapExportRetriever extends AbapExportRfcFunctionExecutorBase {

	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";

	/**
	 * Constructor.
	 */
	public SynchronousAbapExportRetriever(String configurationId,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption,
			String exportHistoryId, EUpdateMode updateMode) {
		// The update mode is passed in by the caller, so the retriever serves both full and
		// incremental exports.
		super(configurationId, "/CQSE/GET_MELNEVO_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId, updateMode);
	}

	/**
	 * Returns the zip content that contains the export data.
	 * 
	 * @throws RepositoryException
	 *             if the function cannot be executed.
	 */
	public byte[] getZipContent() throws RepositoryException {
		executeRfcFunction();

		// The whole zip is returned in one export parameter and held in memory at once.
		return getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
	}
}
