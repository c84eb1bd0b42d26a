package com.melnevo.index.architecture.external;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Stores the info of an architecture upload. This includes the username of the user, a commit message, the uniform
 * paths and architectures of the upload and the deleted architectures.
 */
@ExportToTypeScript
public class ArchitectureUploadInfo implements Serializable {

	/**
	 * Fixed so stored serialized instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = -4894162605958922168L;

	private static final String USERNAME_PROPERTY = "username";
	private static final String MESSAGE_PROPERTY = "message";
	private static final String UNIFORM_PATHS_PROPERTY = "uniformPaths";
	private static final String DELETED_ARCHITECTURES_PROPERTY = "deletedArchitectures";
	private static final String ARCHITECTURES_PROPERTY = "architectures";

	/**
	 * The JSON property names are shared by the fields and creator parameters. Renaming one
	 * constant changes the wire format for both.
	 */
	@JsonProperty(USERNAME_PROPERTY)
	private final String username;

	@JsonProperty(MESSAGE_PROPERTY)
	private final String message;

	@JsonProperty(UNIFORM_PATHS_PROPERTY)
	private final List<String> uniformPaths;

	@JsonProperty(DELETED_ARCHITECTURES_PROPERTY)
	private final List<String> deletedArchitectures;

	@JsonProperty(ARCHITECTURES_PROPERTY)
	private final List<String> architectures;

	/**
	 * The constructor for how Jackson creates an instance of this class, since the properties are final.
	 */
	@JsonCreator
	public ArchitectureUploadInfo(@JsonProperty(USERNAME_PROPERTY) String username,
								  @JsonProperty(MESSAGE_PROPERTY) String message, @JsonProperty(UNIFORM_PATHS_PROPERTY) List<String> uniformPaths,
								  @JsonProperty(ARCHITECTURES_PROPERTY) List<String> architectures,
								  @JsonProperty(DELETED_ARCHITECTURES_PROPERTY) List<String> deletedArchitectures) {
		// Uploads without username or message are rejected at deserialization time.
		CCSMAssert.isNotEmpty(username, "Username must not be empty");
		CCSMAssert.isNotEmpty(message, "Message must not be empty");

		this.username = username;
		this.message = message;

		// Paths and architectures are parallel lists: index i of one belongs to index i of the
		// other. Either being null fails here with an exception. deletedArchitectures is not
		// checked.
		CCSMAssert.isTrue(uniformPaths.size() == architectures.size(), "Expected same number of paths and architectures");

		this.uniformPaths = uniformPaths;
		this.architectures = architectures;
		this.deletedArchitectures = deletedArchitectures;
	}


	/**
	 * Returns the username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Returns the architectures.
	 */
	public List<String> getArchitectures() {
		return architectures;
	}

	/**
	 * Returns the uniformPaths.
	 */
	public List<String> getUniformPaths() {
		return uniformPaths;
	}

	/**
	 * Returns the message.
	 */
	public String getMessage() {
		return message;
	}

	public List<String> getDeletedArchitectures() {
		return deletedArchitectures;
	}
}
