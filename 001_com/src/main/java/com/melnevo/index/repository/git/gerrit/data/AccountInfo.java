package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Contains information about an account.
 */
public class AccountInfo {
	
	/** The internal account id */
	@JsonProperty("_account_id")
	public int accountId;

	/** The username of the account */
	@JsonProperty("username")
	public String username;

}
