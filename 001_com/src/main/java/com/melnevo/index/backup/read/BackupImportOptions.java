package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Defines the parameters for a backup import.
 */
@ExportToTypeScript
public class BackupImportOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The URIs that will be imported in order.
	 */
	@JsonProperty(value = "importUris")
	private final List<String> importUris = new ArrayList<>();

	/**
	 * Whether to restore the global data stored in the backup.
	 */
	@JsonProperty(value = "importGlobalData")
	private boolean importGlobalData = false;

	/**
	 * Whether projects for which backups are imported should be created when they not exist yet.
	 */
	@JsonProperty(value = "createProjects")
	private boolean createProjects = true;

	/**
	 * Whether data validation during import should be disabled.
	 */
	@JsonProperty(value = "skipValidation")
	private boolean skipValidation = false;

	/**
	 * Whether the shadow mode will be enabled in the imported project.
	 */
	@JsonProperty(value = "enableShadowMode")
	private boolean enableShadowMode = false;

	/**
	 * Whether the underlying backup files should be deleted after the import.
	 */
	@JsonProperty(value = "deleteAfterImport")
	private boolean deleteAfterImport = false;

	/** Whether global data stored in the backup should be read if it is not empty. */
	public boolean isImportGlobalData() {
		return importGlobalData;
	}

	/** The backup sources you want to import. */
	public List<String> getImportUris() {
		return importUris;
	}

	/** Adds a backup source to the internal list. */
	public BackupImportOptions addImportUri(URI importUri) {
		// URIs are stored as strings so the options serialize to plain JSON.
		importUris.add(importUri.toString());
		return this;
	}

	/** Sets whether global data stored in the backup should be read if it is not empty. */
	public BackupImportOptions setImportGlobalData(boolean importGlobalData) {
		this.importGlobalData = importGlobalData;
		return this;
	}

	/** Returns whether projects for which backups are imported should be created when they not exist yet. */
	public boolean isCreateProjects() {
		return createProjects;
	}

	/** Sets whether projects for which backups are imported should be created when they not exist yet. */
	public BackupImportOptions setCreateProjects(boolean createProjects) {
		this.createProjects = createProjects;
		return this;
	}

	/** returns whether data validation during import should be disabled. */
	public boolean isSkipValidation() {
		return skipValidation;
	}

	/**
	 * Sets whether data validation during import should be disabled. May cause incorrect data to be written into
	 * indexes. Only use as last resort.
	 */
	public BackupImportOptions setSkipValidation(boolean skipValidation) {
		this.skipValidation = skipValidation;
		return this;
	}

	/** Returns whether the shadow mode should be enabled in the imported project. */
	public boolean isEnableShadowMode() {
		return enableShadowMode;
	}

	/** Sets whether the shadow mode should be enabled in the imported project. */
	public BackupImportOptions setEnableShadowMode(boolean shadowMode) {
		enableShadowMode = shadowMode;
		return this;
	}

	/**
	 * Indicates whether the underlying backup files should be deleted after the import.
	 */
	public boolean isDeleteAfterImport() {
		return deleteAfterImport;
	}

	/** Sets whether the underlying backup files should be deleted after the import. */
	public BackupImportOptions setDeleteAfterImport(boolean deleteAfterImport) {
		this.deleteAfterImport = deleteAfterImport;
		return this;
	}
}
