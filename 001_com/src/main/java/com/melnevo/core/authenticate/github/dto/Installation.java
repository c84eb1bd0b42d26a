package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/** An installation of a GitHub app on an organization or user account. */
public class Installation {

	/** ID of the installation. */
	@JsonProperty("id")
	private long id;

	/** The account the app is installed on. */
	@JsonProperty("account")
	private Account account;

	/** @see #id */
	public Long getId() {
		// The primitive field is boxed, so this never returns null; a JSON without an id gives 0.
		return id;
	}

	/** Returns the login of the organization or user the app is installed on. */
	public String getAccountName() {
		// The account is null when the JSON has none.
		if (account == null) {
			return null;
		}
		return account.login;
	}

	/** An organization or user account. */
	private static class Account {

		/** Login name of the account. */
		@JsonProperty("login")
		private String login;
	}
}
