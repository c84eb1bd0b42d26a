package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Entry in the result of
 * {@link com.melnevo.index.repository.git.gerrit.IGerritRestApi#getChangedFiles(String, String)}.
 */
public class FileInfo {

	/** The name of the magic file containing the commit message */
	public static final String COMMIT_MSG = "/COMMIT_MSG";

	/**
	 * The name of the magic file containing the merge list for merge commit changes
	 * with auto-merge
	 */
	public static final String MERGE_LIST = "/MERGE_LIST";

	/** Number of inserted lines */
	@JsonProperty("lines_inserted")
	public Integer linesInserted;

	/** Number of deleted lines */
	@JsonProperty("lines_deleted")
	public Integer linesDeleted;

	/** Delta of added/removed bytes */
	@JsonProperty("size_delta")
	public Integer sizeDelta;

	/** Size in bytes */
	public Integer size;
}
