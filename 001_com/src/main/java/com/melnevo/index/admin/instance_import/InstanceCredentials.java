package com.melnevo.index.admin.instance_import;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.engine.service.shared.client.ServerDetails;

/**
 * Credentials for accessing a Melnevo instance.
 */
public class InstanceCredentials implements Serializable {

	/**
	 * The JSON property names are shared by the field annotations and the creator parameters, so
	 * renaming one here renames both and keeps serialized credentials readable.
	 */
	private static final String MELNEVO_URL_PROPERTY = "melnevoUrl";
	private static final String USERNAME_PROPERTY = "username";
	private static final String API_TOKEN_PROPERTY = "apiToken";

	private static final long serialVersionUID = 1L;

	/** The host name (incl. protocol) and port of the Melnevo instance. */
	@JsonProperty(MELNEVO_URL_PROPERTY)
	private final String melnevoUrl;

	/** Username of a user that has access to the project in Melnevo. */
	@JsonProperty(USERNAME_PROPERTY)
	@Nullable
	private final String username;

	/**
	 * API Token of the user that can be generated from within Melnevo.
	 */
	@JsonProperty(API_TOKEN_PROPERTY)
	@Nullable
	private final String apiToken;

	/** Constructor */
	@JsonCreator
	public InstanceCredentials(@JsonProperty(MELNEVO_URL_PROPERTY) String melnevoUrl,
			@JsonProperty(USERNAME_PROPERTY) String username,
			@JsonProperty(API_TOKEN_PROPERTY) String apiToken
	) {
		// Username and token may be null; the constructor performs no validation, so callers must
		// handle absent credentials.
		this.melnevoUrl = melnevoUrl;
		this.username = username;
		this.apiToken = apiToken;
	}

	/** Returns the Melnevo URL including protocol and port. */
	public String getMelnevoUrl() {
		return melnevoUrl;
	}

	/** Returns the username associated with the API Token. */
	public String getUsername() {
		return username;
	}

	/** Returns the API Token of the user. */
	public String getApiToken() {
		return apiToken;
	}

	/** Returns a copy of the credentials with a masked token. */
	public static InstanceCredentials getWithoutToken(InstanceCredentials other) {
		// The token is replaced by a fixed mask rather than dropped, so the copy still carries a
		// non-null token value, but it can no longer authenticate.
		return new InstanceCredentials(
				other.melnevoUrl,
				other.username,
				"****"
		);
	}

	/** Returns the credentials as {@link ServerDetails}. */
	public ServerDetails toServerDetails() {
		// The real token is passed through here, so this must be called on unmasked credentials
		// for the server connection to work.
		return new ServerDetails(melnevoUrl, username, apiToken);
	}

}
