package org.solmerio.engine.index.configuration.model;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of connector descriptors that reach their server with stored external credentials,
 * referred to by the "Account" option.
 */
public abstract class CredentialsBasedConnectorDescriptorBase extends ConnectorDescriptorBase {

	/** Milliseconds to wait for the server when checking the connection. */
	private static final int CONNECTION_TIMEOUT_MILLIS = 10000;

	/** The credentials the connector uses. */
	@ConfigExposed(name = "Account", description = "The account credentials (URL, user name and password) used for the server.")
	protected AccountCredentials accountIdentifier;

	/** Constructor. */
	protected CredentialsBasedConnectorDescriptorBase(EIssueTracker issueTracker, EConnectorType connectorType,
			AccountCredentials accountIdentifier) {
		super(issueTracker, connectorType);
		this.accountIdentifier = accountIdentifier;
	}

	/** Returns the credentials the account option refers to. */
	protected ExternalCredentials getExternalCredentials() throws ConnectorValidationException {
		// Checked first because every later message names the account identifier.
		if (accountIdentifier == null) {
			throw new ConnectorValidationException("No account given.");
		}
		// Without a context there is no credentials provider to ask for the account.
		if (context == null) {
			throw new ConnectorValidationException("Connector was not initialized, cannot read account "
					+ accountIdentifier.getAccountIdentifier());
		}
		ExternalCredentials credentials;
		try {
			credentials = context.getExternalCredentialsProvider()
					.getExternalCredentials(accountIdentifier.getAccountIdentifier());
		} catch (StorageException e) {
			throw new ConnectorValidationException("Could not read account " + accountIdentifier.getAccountIdentifier()
					+ ": " + e.getMessage(), e);
		}
		// A null from the provider means no account has this identifier.
		if (credentials == null) {
			throw new ConnectorValidationException("Unknown account: " + accountIdentifier.getAccountIdentifier());
		}
		return credentials;
	}

	/** Returns the URL of the account, without trailing slash if {@link #shouldStripTrailingSlashFromUrl()}. */
	protected String getUrlFromCredentials() throws ConnectorValidationException {
		String url = getExternalCredentials().uri;
		if (url == null || url.isEmpty()) {
			throw new ConnectorValidationException("The account " + accountIdentifier.getAccountIdentifier()
					+ " has no URL.");
		}
		if (shouldStripTrailingSlashFromUrl() && url.endsWith("/")) {
			return url.substring(0, url.length() - 1);
		}
		return url;
	}

	/** Returns whether a trailing slash is removed from the account URL. */
	protected boolean shouldStripTrailingSlashFromUrl() {
		return false;
	}

	/** Checks that the server at the URL answers HTTP requests. */
	protected void validateHttpConnection(String url) throws ConnectorValidationException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read time out separately, so one check can take up to about twenty
			// seconds.
			connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
			connection.setReadTimeout(CONNECTION_TIMEOUT_MILLIS);
			// HEAD asks for no body. Any status code, even 401 or 500, counts as reachable; only a
			// failure to get a response fails the check.
			connection.setRequestMethod("HEAD");
			try {
				connection.getResponseCode();
			} finally {
				// Disconnects even when reading the response code throws.
				connection.disconnect();
			}
		} catch (IOException | ClassCastException e) {
			throw new ConnectorValidationException("Could not connect to " + url + ": " + e.getMessage(), e);
		}
	}

	/** Checks that the server accepts the account's user name and password. */
	protected abstract void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException;

	/** Validates the options, the connection to the server and the account. */
	@Override
	public void validate() throws ConnectorValidationException {
		// Order matters: base options first, then the URL, then reachability, and only then the
		// credentials. This way an unreachable server is reported as such, not as a rejected
		// login.
		super.validate();
		String url = getUrlFromCredentials();
		validateHttpConnection(url);
		// The credentials provider is asked a second time here; the first call was inside
		// getUrlFromCredentials.
		ExternalCredentials credentials = getExternalCredentials();
		validateAccountDetails(url, credentials.username, credentials.password);
	}
}
