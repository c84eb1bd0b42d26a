package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * {@link BackupStatusBase} implementation for backup imports.
 */
@ExportToTypeScript
public class BackupImportStatus extends BackupStatusBase {

	private static final long serialVersionUID = 1L;

	/** Additional messages for the import of data for each single project */
	@JsonProperty(value = "projectProgress")
	private final List<ImportProgress> projectProgress = new ArrayList<>();

	/** The backup import options for this import. */
	@JsonProperty(value = "backupImportOptions")
	private final BackupImportOptions backupImportOptions;

	/** Set of all projects that were imported. */
	@JsonProperty(value = "importedProjects")
	private final Set<String> importedProjects = new HashSet<>();

	/** Create import status with the given backup import options. */
	public BackupImportStatus(BackupImportOptions backupImportOptions) {
		this.backupImportOptions = backupImportOptions;
	}

	/** Returns the backup import options for this import. */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

	/** Returns the additional messages for the import of data for each single project. */
	public List<ImportProgress> getProjectProgress() {
		return projectProgress;
	}

	/**
	 * Returns the importProgress for a project, creating it if it does not exist yet.
	 */
	public ImportProgress getOrCreateProjectStatus(String projectId) {
		// The lookup is linear and compares by project id; the first call for a project appends a
		// new entry, so each id appears at most once.
		return projectProgress.stream().filter(progress -> projectId.equals(progress.project)).findFirst()
				.orElseGet(() -> {
					ImportProgress importProgress = new ImportProgress(projectId);
					projectProgress.add(importProgress);
					return importProgress;
				});
	}

	/**
	 * A project import status.
	 */
	@ExportToTypeScript
	public static class ImportProgress implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The project for which the message is relevant. */
		@JsonProperty(value = "project")
		private final String project;

		/** The status for the import of this project. */
		@JsonProperty(value = "status")
		private EBackupStatus status = EBackupStatus.IN_PROGRESS;

		/** Status message for the import of a single project. */
		@JsonProperty(value = "statusMessage")
		private String statusMessage = "Importing...";

		/** Log messages for the import of this project. */
		@JsonProperty(value = "logs")
		private final List<LoggingEventTransport> logs = new ArrayList<>();

		/** Whether we already logged a message about configured checks being outdated. */
		@XStreamOmitField
		@JsonIgnore
		private boolean loggedUnconfiguredCheck = false;

		/** Constructor */
		public ImportProgress(String project) {
			this.project = project;
		}

		/** Returns the project for which the message is relevant. */
		public String getProject() {
			return project;
		}

		/** Returns the status. */
		public EBackupStatus getStatus() {
			return status;
		}

		/** Sets the status. */
		public void setStatus(EBackupStatus status) {
			this.status = status;
		}

		/** Returns the status message for the import of a single project. */
		public String getStatusMessage() {
			return statusMessage;
		}

		/** Sets the status message for the import of a single project. */
		public void setStatusMessage(String statusMessage) {
			this.statusMessage = statusMessage;
		}

		/** Returns log messages. */
		public List<LoggingEventTransport> getLogs() {
			return logs;
		}

		/** Logs an error. */
		public void logError(String message) {
			// Any single error marks this project as failed, whatever status it had before.
			status = EBackupStatus.FAILURE;
			statusMessage = "Import failed!";
			logs.add(new LoggingEventTransport(message, ELogLevel.ERROR, DateUtils.getNow().getTime()));
		}

		/** Logs a warning. */
		private void warn(String message) {
			logs.add(new LoggingEventTransport(message, ELogLevel.WARN, DateUtils.getNow().getTime()));
		}

		/** Log unconfigured check. */
		public void logUnconfiguredCheck(String analysisProfile, String checkReadableName) {
			// The explanatory header is written once per project; each new check still gets its
			// own warning line.
			if (!loggedUnconfiguredCheck) {
				loggedUnconfiguredCheck = true;
				warn(
						"The backup contains analysis profiles that were last edited with an older version of Melnevo. There are new checks available in this version that could be enabled in the imported analysis profiles. Following is a list of new checks that could be enabled (via Projects -> Analysis Profiles).");
			}
			warn("New check available for analysis profile '" + analysisProfile + "': "
					+ checkReadableName);
		}
	}

	/**
	 * Invoked at the end of the import to finalize the overall status.
	 */
	public void finish() {
		// An overall failure is never overridden. Otherwise the greatest project status wins in
		// enum order, and no projects means success.
		if (getStatus() != EBackupStatus.FAILURE) {
			setStatus(projectProgress.stream().map(ImportProgress::getStatus)
					.max(Comparator.naturalOrder())
					.orElse(EBackupStatus.SUCCESS));
		}
		setStatusMessage("Backup import finished");
	}

	/** Adds an imported project. */
	public void addImportedProject(String projectId) {
		importedProjects.add(projectId);
	}

	/** Returns all projects that were imported. */
	public Set<String> getImportedProjects() {
		// Callers get a read-only view, so projects can only be added through addImportedProject.
		return CollectionUtils.asUnmodifiable(importedProjects);
	}

	/** Backup imports do not have a project associated with them, so we just return an empty optional. */
	@Override
	public Optional<String> getSingleProjectId() {
		return Optional.empty();
	}
}
