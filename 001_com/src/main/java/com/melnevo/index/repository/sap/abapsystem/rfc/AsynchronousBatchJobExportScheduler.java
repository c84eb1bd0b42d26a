package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link AbapRfcFunctionExecuterBase} that executes the /CQSE/SCHEDULE_BTC_TS_EXPORT rfc function, which schedules a
 * batch job for the export.
 */
public class AsynchronousBatchJobExportScheduler extends AbapExportRfcFunctionExecutorBase {

	private static final String IMPORT_PARAMETER_JOB_ID = "I_JOB_ID";

	private static final String EXPORT_PARAMETER_JOB_NAME = "E_JOB_NAME";
	private static final String EXPORT_PARAMETER_JOB_COUNT = "E_JOB_COUNT";
	private static final String EXPORT_PARAMETER_JOB_ERROR_MESSAGE = "E_ERROR_MESSAGE";

	/** The generated job id. */
	private byte[] jobUnitId;

	/**
	 * Constructor.
	 * 
	 * @param abapSystemDescription
	 *            the system description.
	 */
	public AsynchronousBatchJobExportScheduler(String configurationId,
			AbapSystemDescription abapSystemDescription, GlobalSapSystemConnectionOption globalSapOption,
			String exportHistoryId) {
		super(configurationId, "/CQSE/SCHEDULE_BTC_TS_EXPORT", abapSystemDescription, globalSapOption, exportHistoryId, EUpdateMode.FULL);
	}

	/** {@inheritDoc} */
	@Override
	protected void setImportParameters() {
		super.setImportParameters();

		// A new random id is generated on every call, so each execution of the function sends a
		// different job id and overwrites the previous one.
		jobUnitId = createJobUnitId();
		setImportParameter(IMPORT_PARAMETER_JOB_ID, jobUnitId);
	}

	/**
	 * Creates a new job id from the big-endian bytes of a random UUID.
	 */
	private static byte[] createJobUnitId() {
		UUID uuid = UUID.randomUUID();
		byte[] uuidBytes = new byte[16];
		// Writing the most significant long first in big-endian order yields the standard 16-byte
		// UUID layout, so the hex string matches the usual UUID byte sequence.
		ByteBuffer.wrap(uuidBytes).order(ByteOrder.BIG_ENDIAN)
				.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		return uuidBytes;
	}

	/**
	 * Returns the job name and count for the scheduled batch job.
	 * 
	 * @throws RepositoryException
	 *             if the ABAP system reports an error message.
	 */
	public String scheduleBatchJob() throws RepositoryException {
		executeRfcFunction();

		// The job name and count are read before the error check and joined as "NAME-COUNT"; they
		// are only returned if the error message is empty.
		String scheduledJob = getStringExportParameter(EXPORT_PARAMETER_JOB_NAME) + "-"
				+ getStringExportParameter(EXPORT_PARAMETER_JOB_COUNT);

		String errorMessage = getStringExportParameter(EXPORT_PARAMETER_JOB_ERROR_MESSAGE);
		// An empty or missing error message counts as success.
		if (!StringUtils.isEmpty(errorMessage)) {
			throw new RepositoryException("An error occured when trying to schedule a batch job export: " + errorMessage);
		}

		return scheduledJob;
	}

	/**
	 * Only valid after setImportParameters has run; before that jobUnitId is null. Returns 32
	 * upper-case hex characters for the 16 bytes.
	 */
	public String getJobUnitId() {
		return DatatypeConverter.printHexBinary(jobUnitId);
	}
}
