package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;

/** An access token of a GitHub app installation. */
public class InstallationToken {

	/** The token. */
	@JsonProperty("token")
	private String token;

	/** Expiry time, e.g. "2016-07-11T22:14:10Z". */
	@JsonProperty("expires_at")
	private String expiresAt;

	/** @see #token */
	public String getToken() {
		return token;
	}

	/** Returns the expiry time in milliseconds since the epoch. */
	public long getExpiresAtMillis() {
		// This throws DateTimeParseException for a malformed time and NullPointerException when
		// the JSON has no expiry.
		return OffsetDateTime.parse(expiresAt).toInstant().toEpochMilli();
	}
}
