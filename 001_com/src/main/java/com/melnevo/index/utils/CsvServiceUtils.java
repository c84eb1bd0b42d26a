package com.melnevo.index.utils;

import java.io.IOException;
import java.io.StringWriter;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** Utils related to writing CSV results. */
public class CsvServiceUtils {

	/** The file extension used when providing a file download with a CSV result. */
	private static final String CSV_FILE_EXTENSION = "csv";

	/**
	 * Creates an {@link HttpResult} for the given {@link CsvListWriter}. Uses given callback to write the contents.
	 */
	public static HttpResult createCsvHttpResult(String csvFileName,
			CollectionUtils.ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServerErrorException, StorageException {
		return new HttpResult(EMimeType.CSV, createCsvString(csvWritingCallback),
				HttpResult.getFileDownloadHeader(csvFileName, CSV_FILE_EXTENSION));
	}

	/**
	 * Creates a {@link String} for the given {@link CsvListWriter}. Uses given callback to write the contents.
	 */
	public static String createCsvString(
			CollectionUtils.ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
			throws InternalServerErrorException, StorageException {
		// Resources close in reverse order, so the CSV writer flushes into the StringWriter before
		// the StringWriter itself is closed.
		try (StringWriter writer = new StringWriter();
				CsvListWriter csvWriter = new CsvListWriter(writer, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
			csvWritingCallback.accept(csvWriter);
			// Read before the CSV writer is closed, so it is flushed first to include all
			// buffered rows in the result.
			csvWriter.flush();
			return writer.toString();
		} catch (IOException e) {
			// Only IOException is wrapped; StorageException from the callback propagates
			// unchanged.
			throw new InternalServerErrorException("Error creating CSV string.", e);
		}
	}

}
