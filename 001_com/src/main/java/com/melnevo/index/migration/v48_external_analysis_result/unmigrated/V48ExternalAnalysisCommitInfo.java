/*
 * Carries commit data for external analysis results. The commit descriptor is passed to the base
 * class constructor, while the user name, message, partition and file delta are kept in public,
 * non-final fields that any holder can reassign.
 */
package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;

import java.io.Serializable;

/**
 * Stores commit information associated with external analysis results.
 */
public class V48ExternalAnalysisCommitInfo extends MigrateV42CommitAssociatedObjectBase implements Serializable {

	private static final long serialVersionUID = 1L;

	public String username;

	public String message;

	public String partition;

	public V48KeyDelta fileDelta;

	/**
	 * Every argument is stored as given, with no null checks and no copies.
	 */
	public V48ExternalAnalysisCommitInfo(MigrateV42CommitDescriptor commit, String username, String message, String partition, V48KeyDelta fileDelta) {
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.fileDelta = fileDelta;
	}
}
