// Replaces VersionControlClient of the TFS SDK for Java (com.microsoft.tfs.core), which no public
// registry serves. It queries a TFVC server over HTTP in the line format of
// com.microsoft.tfs.core.standin.TfvcProtocol, as served by TfvcStandInServer from a folder on this
// machine; the server address comes from the project's repository settings.
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.DownloadSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.core.standin.TfvcProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Client of the version control service of a TFVC server.
 */
public class VersionControlClient {

	private final String serverUri;
	private final String authorization;

	/**
	 * @param serverUri
	 *            the server (collection) address, e.g. "http://localhost:8081/tfs"
	 * @param credentials
	 *            sent with HTTP basic authentication, or null for none
	 */
	public VersionControlClient(URI serverUri, UsernamePasswordCredentials credentials) {
		// This stub is built from an address and credentials, while the SDK hands out its client
		// through TFSTeamProjectCollection.getVersionControlClient().
		final String uri = serverUri.toString();
		this.serverUri = uri.endsWith("/") ? uri : uri + "/";
		if (credentials == null) {
			this.authorization = null;
		} else {
			final String userAndPassword = credentials.getUsername() + ":" + credentials.getPassword();
			this.authorization = "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Queries the items matching each spec at a version.
	 *
	 * @return one item set per spec, in spec order
	 */
	public ItemSet[] getItems(ItemSpec[] itemSpecs, VersionSpec version, DeletedState deletedState, ItemType itemType, boolean includeDownloadInfo) {
		final ItemSet[] itemSets = new ItemSet[itemSpecs.length];
		for (int i = 0; i < itemSpecs.length; i++) {
			itemSets[i] = queryItems(itemSpecs[i], version, deletedState, itemType, includeDownloadInfo, false);
		}
		return itemSets;
	}

	/**
	 * Queries the items matching a spec at a version; download addresses are always included.
	 */
	public ItemSet getItems(ItemSpec itemSpec, VersionSpec version, DeletedState deletedState, ItemType itemType, GetItemsOptions options) {
		return queryItems(itemSpec, version, deletedState, itemType, true, options == GetItemsOptions.INCLUDE_BRANCH_INFO);
	}

	private ItemSet queryItems(ItemSpec itemSpec, VersionSpec version, DeletedState deletedState, ItemType itemType, boolean includeDownloadInfo, boolean includeBranchInfo) {
		final Map<String, String> query = new LinkedHashMap<>();
		query.put("path", itemSpec.getItem());
		query.put("recursion", itemSpec.getRecursionType().name());
		query.put("version", version.toString());
		query.put("deleted", deletedState.name());
		query.put("type", itemType.name());

		final List<Item> items = new ArrayList<>();
		for (final String[] fields : getLines("items", query)) {
			// fields: server path, type, changeset, deletion id, branch flag, download address
			items.add(new Item(fields[0], includeBranchInfo && Boolean.parseBoolean(fields[4]), includeDownloadInfo && !fields[5].isEmpty() ? fields[5] : null));
		}
		return new ItemSet(items.toArray(new Item[items.size()]));
	}

	/**
	 * Queries the changesets that touch a path.
	 *
	 * @param version
	 *            the version the path is looked at
	 * @param deletionID
	 *            0 for the path as it exists; the stand-in keeps no other
	 * @param user
	 *            owner the changesets must have, or null for any
	 * @param versionFrom
	 *            first changeset, or null for the first one
	 * @param versionTo
	 *            last changeset, or null for the latest one
	 * @param maxCount
	 *            most changesets returned, from the start of the sort order; 0 or less for all
	 * @param includeFileDetails
	 *            true to fill the changes of each changeset
	 * @param slotMode
	 *            ignored: items are followed by path, as the stand-in keeps no item identities
	 * @param generateDownloadURLs
	 *            true to give the changed files their download addresses
	 * @return the changesets, sorted by number as asked
	 */
	public Changeset[] queryHistory(String serverOrLocalPath, VersionSpec version, int deletionID, RecursionType recursion, String user, VersionSpec versionFrom, VersionSpec versionTo, int maxCount, boolean includeFileDetails, boolean slotMode, boolean generateDownloadURLs, boolean sortAscending) {
		if (deletionID != 0) {
			throw new TECoreException("Deleted items are not queried by deletion id here: " + deletionID);
		}
		final Map<String, String> query = new LinkedHashMap<>();
		query.put("path", serverOrLocalPath);
		query.put("recursion", recursion.name());
		query.put("version", version.toString());
		if (user != null) {
			query.put("user", user);
		}
		if (versionFrom != null) {
			query.put("from", versionFrom.toString());
		}
		if (versionTo != null) {
			query.put("to", versionTo.toString());
		}
		query.put("max", Integer.toString(maxCount));
		query.put("ascending", Boolean.toString(sortAscending));

		final List<Changeset> changesets = new ArrayList<>();
		for (final String[] fields : getLines("history", query)) {
			if (includeFileDetails) {
				changesets.add(readChangeset(Integer.parseInt(fields[0]), generateDownloadURLs));
			} else {
				changesets.add(toChangeset(fields, new Change[0]));
			}
		}
		return changesets.toArray(new Changeset[changesets.size()]);
	}

	/**
	 * @return the changeset with its changes, or null when there is none with that number
	 */
	public Changeset getChangeset(int changesetID) {
		return readChangeset(changesetID, true);
	}

	private Changeset readChangeset(int changesetID, boolean withDownloadURLs) {
		final Map<String, String> query = new LinkedHashMap<>();
		query.put("id", Integer.toString(changesetID));
		final List<String[]> lines = getLines("changeset", query);
		if (lines == null) {
			return null;
		}
		final List<Change> changes = new ArrayList<>();
		for (final String[] fields : lines.subList(1, lines.size())) {
			// fields: server path, type, branch flag, download address
			changes.add(new Change(new Item(fields[0], Boolean.parseBoolean(fields[2]), withDownloadURLs && !fields[3].isEmpty() ? fields[3] : null)));
		}
		return toChangeset(lines.get(0), changes.toArray(new Change[changes.size()]));
	}

	/** Builds a changeset from its line: number, owner, date in epoch milliseconds, comment. */
	private static Changeset toChangeset(String[] fields, Change[] changes) {
		final Calendar date = Calendar.getInstance();
		date.setTimeInMillis(Long.parseLong(fields[2]));
		return new Changeset(Integer.parseInt(fields[0]), fields[1], date, fields[3], changes);
	}

	/**
	 * Writes the content of a file version to the stream.
	 *
	 * @param autoGunzip
	 *            true to unpack content that the server sends gzip-compressed
	 */
	public void downloadFileToStream(DownloadSpec spec, OutputStream stream, boolean autoGunzip) {
		try {
			final HttpURLConnection connection = open(spec.getDownloadURL());
			checkStatus(connection);
			InputStream in = connection.getInputStream();
			if (autoGunzip && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			try (InputStream content = in) {
				content.transferTo(stream);
			}
		} catch (IOException e) {
			throw new TECoreException("Cannot download " + spec.getDownloadURL() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * @return the decoded lines of an answer, or null when the server has no such object
	 */
	private List<String[]> getLines(String operation, Map<String, String> query) {
		final StringBuilder url = new StringBuilder(operation).append('?');
		for (final Map.Entry<String, String> entry : query.entrySet()) {
			url.append(entry.getKey()).append('=').append(TfvcProtocol.encode(entry.getValue())).append('&');
		}
		try {
			final HttpURLConnection connection = open(url.substring(0, url.length() - 1));
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND && operation.equals("changeset")) {
				return null;
			}
			checkStatus(connection);
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(body);
			}
			final List<String[]> lines = new ArrayList<>();
			for (final String line : body.toString(StandardCharsets.UTF_8).split("\n")) {
				if (!line.isEmpty()) {
					lines.add(TfvcProtocol.fromLine(line));
				}
			}
			return lines;
		} catch (IOException e) {
			throw new TECoreException("Cannot reach the TFVC server at " + serverUri + ": " + e.getMessage(), e);
		}
	}

	private HttpURLConnection open(String relativeUrl) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(serverUri + relativeUrl).openConnection();
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
		return connection;
	}

	private void checkStatus(HttpURLConnection connection) throws IOException {
		final int status = connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			String message = connection.getResponseMessage();
			final InputStream error = connection.getErrorStream();
			if (error != null) {
				try (InputStream in = error) {
					message = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
				}
			}
			throw new TECoreException("TFVC server at " + serverUri + " answered " + status + ": " + message);
		}
	}
}
