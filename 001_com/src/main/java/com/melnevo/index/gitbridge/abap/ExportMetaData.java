package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.ZipFile;

/** Models the meta-data from the abapGit export XML. */
public class ExportMetaData {

	/** The system ID. */
	private Optional<String> sapSystemId;
	/** The time zone of the system. */
	private ZoneOffset timeZone = ZonedDateTime.now().getOffset();
	/** Indicates if the export is a full export. */
	private boolean isFullExport = false;
	/** The last point of time that is exported. */
	private Instant toTime = null;
	/** The exports creation time. */
	private Instant exportFinishedTime = null;
	/** Indicates if the paths and packages as stored useful. */
	private boolean containsObjectPaths = false;

	/**
	 * With a meta data file, fields are filled by the reader and unset ones keep their defaults,
	 * so the time zone stays the local offset unless the file gives one.
	 */
	public ExportMetaData(ZipFile zipFile, File abapGitRevisionZipFile) throws GitBridgeException {
		if (zipFile.getEntry("export_meta_data.xml") != null) {
			new ExportMetaDataReader(zipFile).readRecords();
		} else {
			// without a meta data file the export is treated as a full export
			isFullExport = true;
			toTime = AbapGitImporterUtils.getZipFileDate(abapGitRevisionZipFile);
			exportFinishedTime = toTime;
			sapSystemId = AbapGitImporterUtils.getZipFileSystemId(abapGitRevisionZipFile);
		}
	}

	public Optional<String> getSapSystemId() {
		return sapSystemId;
	}

	public ZoneOffset getTimeZone() {
		return timeZone;
	}

	public boolean isFullExport() {
		return isFullExport;
	}

	public Instant getToTime() {
		return toTime;
	}

	public Instant getExportFinishedTime() {
		return exportFinishedTime;
	}

	public boolean containsObjectPaths() {
		return containsObjectPaths;
	}

	/** XML reader for abapGit export data. */
	private class ExportMetaDataReader extends AbapExportXmlTableReaderBase<EExportMetaData> {

		public ExportMetaDataReader(ZipFile zipFile) throws GitBridgeException {
			super(AbapGitImporterUtils.readXmlContent(zipFile, "export_meta_data.xml"),
					EExportMetaData.class);
		}

		@Override
		protected EExportMetaData getRecordElement() {
			return EExportMetaData.item;
		}

		@Override
		protected void processRecord() throws GitBridgeException {
			// The first record sets toTime, so a second record is detected here and rejected
			// rather than silently overwriting the first.
			if (toTime != null) {
				throw new GitBridgeException(
						"Multiple entries found in 'export_meta_data.xml' only first entry is used.");
			}

			sapSystemId = Optional.ofNullable(getChildText(EExportMetaData.SYSID));
			timeZone = AbapGitImporterUtils.buildTimeZone(getChildText(EExportMetaData.TIMEZONE));
			// A missing flag counts as a full export, while a missing path flag counts as no
			// object paths.
			isFullExport = readBoolean(EExportMetaData.IS_FULL_EXPORT, true);

			// The time zone must be read first because both date-time pairs are interpreted in it.
			toTime = readDateAndTime(EExportMetaData.TO_DATE, EExportMetaData.TO_TIME, timeZone);
			exportFinishedTime = readDateAndTime(EExportMetaData.FINISHED_DATE, EExportMetaData.FINISHED_TIME,
					timeZone);

			containsObjectPaths = readBoolean(EExportMetaData.INCLUDE_ALL_PATHS, false);
		}
	}
}
