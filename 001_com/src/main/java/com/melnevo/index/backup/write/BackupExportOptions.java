package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Options for the backup export.
 */
@ExportToTypeScript
public class BackupExportOptions implements Serializable {

	/**
	 * Options are stored serialized inside the export status, so the fields form part of the
	 * stored format.
	 */
	private static final long serialVersionUID = 1L;

	/** flag controlling whether global data should be exported */
	@JsonProperty("exportGlobalData")
	private boolean exportGlobalData = false;

	/** flag controlling whether all projects should be exported */
	@JsonProperty("includeAllProjects")
	private boolean includeAllProjects = false;

	/** the identifiers of all included projects */
	@JsonProperty("includedProjects")
	private final Set<String> includedProjects = new HashSet<>();

	/** flag controlling whether a local crypto key should be used */
	@JsonProperty("useLocalCryptoKey")
	private boolean useLocalCryptoKey = false;

	/** the URI that identifies the target of the backup export */
	@JsonProperty("backupTarget")
	private String backupTarget;

	/** Returns whether global data should be included. */
	public boolean isExportGlobalData() {
		return exportGlobalData;
	}

	/** Returns whether the given project should be included in this backup. */
	public boolean isProjectIncluded(String project) {
		// includeAllProjects overrides the explicit set, so the set may be empty while every
		// project is still included.
		return includeAllProjects || includedProjects.contains(project);
	}

	/** Returns whether a local cryptography key should be used. */
	public boolean isUseLocalCryptoKey() {
		return useLocalCryptoKey;
	}

	/** Fluent builder method for exportGlobalData */
	public BackupExportOptions setExportGlobalData(boolean exportGlobalData) {
		this.exportGlobalData = exportGlobalData;
		return this;
	}

	/** Fluent builder method for includeAllProjects */
	public BackupExportOptions setIncludeAllProjects(boolean includeAllProjects) {
		this.includeAllProjects = includeAllProjects;
		return this;
	}

	/** Fluent builder method for including a project */
	public BackupExportOptions addIncludedProject(String id) {
		// The set ignores duplicates, so adding the same identifier twice leaves one entry.
		includedProjects.add(id);
		return this;
	}

	/** Returns all included projects. */
	public Set<String> getAllIncludedProjects() {
		// Returns a read-only view; adding projects must go through addIncludedProject.
		return new UnmodifiableSet<>(includedProjects);
	}

	/** Fluent builder method for setting the flag controlling whether to use a local crypto key */
	public BackupExportOptions setUseLocalCryptoKey(boolean useLocalCryptoKey) {
		this.useLocalCryptoKey = useLocalCryptoKey;
		return this;
	}

	/** Fluent builder method for setting the backup target. */
	public BackupExportOptions setBackupTarget(String backupTarget) {
		this.backupTarget = backupTarget;
		return this;
	}

	/** Getter for backup target. */
	public String getBackupTarget() {
		return backupTarget;
	}

	/**
	 * If exactly one project is included in the backup export, that project's identifier will be returned.
	 */
	public Optional<String> getSingleProjectId() {
		// A single project is reported only when no global data is exported and not all projects
		// are included; with global data or all projects it is empty even if the set holds one
		// entry.
		if (!isExportGlobalData() && !includeAllProjects && includedProjects.size() == 1) {
			// The set has exactly one element here, so any element is that project.
			return Optional.of(CollectionUtils.getAny(includedProjects));
		}
		return Optional.empty();
	}
}
