package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** All options necessary for starting a instance comparison computation. */
@ExportToTypeScript
public class InstanceComparisonComputationOptions implements Serializable {

	/**
	 * Changing this id or the field layout can make stored computations, which embed these
	 * options, unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private static final String REMOTE_INSTANCE_CREDENTIALS_PROPERTY = "remoteInstanceCredentials";

	private static final String LOCAL_SNAPSHOT_ID_PROPERTY = "localSnapshotId";

	private static final String REMOTE_SNAPSHOT_ID_PROPERTY = "remoteSnapshotId";

	/**
	 * Property name constants keep the field annotations and the creator parameters in step.
	 * Renaming one side alone would break Jackson mapping of stored or sent JSON.
	 */
	private static final String USERNAME_PROPERTY = "username";

	/** The credentials used to access the remote instance. */
	@JsonProperty(REMOTE_INSTANCE_CREDENTIALS_PROPERTY)
	private final InstanceCredentials remoteInstanceCredentials;

	/** The ID of the snapshot for which the contributions are to be compared on the local instance. */
	@JsonProperty(LOCAL_SNAPSHOT_ID_PROPERTY)
	private final String localSnapshotId;

	/** The ID of the snapshot on the target instance, whose contributions are to be compared to the contributions of the local instance. */
	@JsonProperty(REMOTE_SNAPSHOT_ID_PROPERTY)
	private final String remoteSnapshotId;

	/** The username from which the comparison was initiated. */
	@JsonProperty(USERNAME_PROPERTY)
	private final String username;

	/** Used by Jackson for deserialization. */
	@JsonCreator
	public InstanceComparisonComputationOptions(
			@JsonProperty(REMOTE_INSTANCE_CREDENTIALS_PROPERTY) InstanceCredentials remoteInstanceCredentials,
			@JsonProperty(LOCAL_SNAPSHOT_ID_PROPERTY) String localSnapshotId,
			@JsonProperty(REMOTE_SNAPSHOT_ID_PROPERTY) String remoteSnapshotId,
			@JsonProperty(USERNAME_PROPERTY) String username) {
		// Values are stored as given with no null checks. Jackson passes null for any property
		// missing from the JSON.
		this.remoteInstanceCredentials = remoteInstanceCredentials;
		this.localSnapshotId = localSnapshotId;
		this.remoteSnapshotId = remoteSnapshotId;
		this.username = username;
	}

	/** Getter for {@link #remoteInstanceCredentials}. */
	public InstanceCredentials getRemoteInstanceCredentials() {
		// The credentials are part of these options and so are stored and serialized along with
		// each computation.
		return remoteInstanceCredentials;
	}

	/** Getter for {@link #localSnapshotId}. */
	public String getLocalSnapshotId() {
		return localSnapshotId;
	}

	/** Getter for {@link #remoteSnapshotId}. */
	public String getRemoteSnapshotId() {
		return remoteSnapshotId;
	}

	/** Getter for {@link #username}. */
	public String getUsername() {
		return username;
	}
}
