package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A small data class for holding aggregated information about partitions used in external analyses.
 */
@ExportToTypeScript
public class ExternalAnalysisPartitionInfo implements Serializable {

	/**
	 * Must stay unchanged while instances are serialized; changing it makes existing data
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the partition. **/
	@JsonProperty("name")
	private final String name;

	/** The number of commits in which this partition occurs. **/
	@JsonProperty("uploadCount")
	private int uploadCount;

	/** The number of commits in which this partition occurs and has reported errors. **/
	@JsonProperty("errorCount")
	private int errorCount;

	/**
	 * Jackson creates instances from the three named JSON properties; the counts are taken as
	 * given and not checked.
	 */
	@JsonCreator
	public ExternalAnalysisPartitionInfo(@JsonProperty("name") String name,
			@JsonProperty("uploadCount") int uploadCount, @JsonProperty("errorCount") int errorCount) {
		this.name = name;
		this.uploadCount = uploadCount;
		this.errorCount = errorCount;
	}

	public String getName() {
		return name;
	}

	public int getUploadCount() {
		return uploadCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

}
