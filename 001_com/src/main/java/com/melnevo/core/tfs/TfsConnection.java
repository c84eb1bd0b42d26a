package com.melnevo.core.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.GetItemsOptions;
import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Connection to the version control (TFVC) of a TFS server. Closing the
 * connection releases the client; it must not be used afterwards.
 */
public class TfsConnection implements AutoCloseable {

	/** Root path of the version control. */
	private static final String ROOT_PATH = "$/";

	/** The client, null once the connection is closed. */
	private VersionControlClient versionControlClient;

	/** Constructor for the server (collection) at the given URI. */
	public TfsConnection(URI serverUri, UsernamePasswordCredentials credentials) {
		versionControlClient = new VersionControlClient(serverUri, credentials);
	}

	/** Constructor for the server and account of the given credentials. */
	public TfsConnection(ExternalCredentials credentials) throws RepositoryException {
		// parseUri runs before the delegating constructor, so an invalid URI fails with a
		// RepositoryException before any client is created.
		this(parseUri(credentials.uri), new UsernamePasswordCredentials(credentials.username, credentials.password));
	}

	private static URI parseUri(String uri) throws RepositoryException {
		try {
			return new URI(uri);
		} catch (URISyntaxException e) {
			// Converts the checked syntax error into the exception type this constructor declares.
			throw new RepositoryException("Invalid URI: " + uri);
		}
	}

	/**
	 * Returns the version control client.
	 *
	 * @throws IllegalStateException if the connection was closed.
	 */
	public VersionControlClient getVersionControlClient() {
		// close only clears the reference. This check makes later use fail with a clear message
		// instead of a NullPointerException.
		if (versionControlClient == null) {
			throw new IllegalStateException("The TFS connection is already closed.");
		}
		return versionControlClient;
	}

	/**
	 * Checks that the server can be reached with the credentials by reading the
	 * root of the version control.
	 */
	public static void validateAccess(VersionControlClient versionControlClient) throws ConnectorValidationException {
		try {
			// Only the root item is read, without recursion. The result is ignored, because only a
			// thrown exception signals failure.
			versionControlClient.getItems(new ItemSpec(ROOT_PATH, RecursionType.NONE), LatestVersionSpec.INSTANCE,
					DeletedState.NON_DELETED, ItemType.ANY, GetItemsOptions.NONE);
		} catch (TECoreException e) {
			throw new ConnectorValidationException("Could not access the TFS server: " + e.getMessage(), e);
		}
	}

	/**
	 * Checks that the given server path (e.g. "$/Project/src") exists in the latest
	 * version.
	 */
	public static void validatePathSuffix(VersionControlClient versionControlClient, String path)
			throws ConnectorValidationException {
		ItemSet itemSet;
		try {
			itemSet = versionControlClient.getItems(new ItemSpec(path, RecursionType.NONE),
					LatestVersionSpec.INSTANCE, DeletedState.NON_DELETED, ItemType.ANY, GetItemsOptions.NONE);
		} catch (TECoreException e) {
			throw new ConnectorValidationException("Could not read path " + path + ": " + e.getMessage(), e);
		}
		// The check does not rely on the call throwing for a missing path. A null set, null items
		// or no items all count as missing.
		if (itemSet == null || itemSet.getItems() == null || itemSet.getItems().length == 0) {
			throw new ConnectorValidationException("The path " + path + " does not exist on the TFS server.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// Only the reference is dropped, so later calls to getVersionControlClient throw. Calling
		// close twice has no further effect.
		versionControlClient = null;
	}
}
