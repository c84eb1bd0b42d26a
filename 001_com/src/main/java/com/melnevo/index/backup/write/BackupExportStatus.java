/*
 * Records one backup export run's status together with the options it was started with; the
 * options are serialized with the inherited status fields and answer the single-project query.
 */
package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;

import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The current status of the backup export process
 */
@ExportToTypeScript
public class BackupExportStatus extends BackupStatusBase {

	private static final long serialVersionUID = 1L;

	/** The backup export options. */
	@JsonProperty("backupExportOptions")
	private final BackupExportOptions backupExportOptions;

	/** Constructor. */
	public BackupExportStatus(BackupExportOptions backupExportOptions) {
		this.backupExportOptions = backupExportOptions;
	}

	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

	@Override
	public Optional<String> getSingleProjectId() {
		// Empty unless exactly one project is named and neither global data nor all projects are
		// included.
		return backupExportOptions.getSingleProjectId();
	}
}
