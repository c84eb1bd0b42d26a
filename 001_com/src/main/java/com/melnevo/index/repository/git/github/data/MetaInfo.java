/*
 * Holds the server version string that Jackson maps from the JSON field installed_version and
 * exposes through a read-only getter.
 */
package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** Meta infos about GitHub */
public class MetaInfo implements Serializable {

	@JsonProperty("installed_version") private String installedVersion;

	/** Getter */
	public String getInstalledVersion() {
		return installedVersion;
	}
}
