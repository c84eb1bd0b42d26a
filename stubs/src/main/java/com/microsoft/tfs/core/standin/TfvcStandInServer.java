// Part of the replacement of the TFS SDK for Java (com.microsoft.tfs.core), which no public registry
// serves: a small stand-in of a TFVC server on this machine, answering the replacement client over
// HTTP from changesets and file contents kept in a folder on disk.
package com.microsoft.tfs.core.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves a TFVC repository kept in a folder:
 * <ul>
 * <li><code>changesets/&lt;number&gt;/changeset.properties</code>: <code>owner</code>,
 * <code>date</code> (ISO-8601 instant) and <code>comment</code> of the changeset;</li>
 * <li><code>changesets/&lt;number&gt;/changes.txt</code>: one change a line,
 * <code>&lt;add|edit|delete|branch&gt; &lt;file|folder&gt; &lt;server path&gt;</code>;</li>
 * <li><code>changesets/&lt;number&gt;/files/&lt;server path without "$/"&gt;</code>: the content of
 * each file added or edited in the changeset;</li>
 * <li><code>users.properties</code> (optional): <code>user=password</code> lines; when present,
 * requests must authenticate as one of them.</li>
 * </ul>
 * The state of the repository at a changeset is computed by replaying the changesets up to it.
 * Server paths compare ignoring case, as in TFVC. Work items (<code>workitems/</code>) are served at
 * <code>&lt;collection&gt;/_apis/wit/</code> by {@link WorkItemStandIn}.
 */
public class TfvcStandInServer {

	private static final String ROOT = "$/"; //$NON-NLS-1$

	private final File folder;
	private final HttpServer server;
	private final WorkItemStandIn workItems;

	/**
	 * Creates a server on the loopback address; {@link #start()} starts it.
	 *
	 * @param port
	 *            the port, or 0 for a free one
	 */
	public TfvcStandInServer(File folder, int port) throws IOException {
		this.folder = folder;
		this.workItems = new WorkItemStandIn(folder);
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
	}

	/**
	 * Starts the server: <code>TfvcStandInServer &lt;folder&gt; &lt;port&gt;</code>.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: TfvcStandInServer <repository folder> <port>");
			System.exit(2);
		}
		final TfvcStandInServer server = new TfvcStandInServer(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println("TFVC stand-in serving " + args[0] + " at " + server.getUri());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * @return the address clients connect to
	 */
	public URI getUri() {
		return URI.create("http://localhost:" + server.getAddress().getPort() + "/tfs");
	}

	/**
	 * Dispatches on the last path segment, so any collection path may come before it.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!isAuthorized(exchange)) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tfvc\"");
				send(exchange, 401, "Unauthorized\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			final String path = exchange.getRequestURI().getPath();
			if (workItems.handle(exchange, path)) {
				return;
			}
			// Unlike the SOAP and REST services of a TFVC server, the operation here is picked by
			// the last path segment alone, whatever the HTTP method, and answered as TfvcProtocol
			// lines.
			final String operation = path.substring(path.lastIndexOf('/') + 1);
			final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			switch (operation) {
			case "items":
				sendLines(exchange, queryItems(query));
				break;
			case "history":
				sendLines(exchange, queryHistory(query));
				break;
			case "changeset":
				final List<String> changeset = readChangeset(Integer.parseInt(query.get("id")));
				if (changeset == null) {
					send(exchange, 404, "No such changeset\n".getBytes(StandardCharsets.UTF_8));
				} else {
					sendLines(exchange, changeset);
				}
				break;
			case "content":
				final File content = contentFile(query.get("path"), Integer.parseInt(query.get("cs")));
				if (content == null || !content.isFile()) {
					send(exchange, 404, "No such content\n".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, Files.readAllBytes(content.toPath()));
				}
				break;
			default:
				send(exchange, 404, ("Unknown operation " + operation + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, (e + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	private boolean isAuthorized(HttpExchange exchange) throws IOException {
		final File usersFile = new File(folder, "users.properties");
		if (!usersFile.isFile()) {
			return true;
		}
		final String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		final String userAndPassword = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		final int colon = userAndPassword.indexOf(':');
		if (colon < 0) {
			return false;
		}
		final Properties users = loadProperties(usersFile);
		final String password = users.getProperty(userAndPassword.substring(0, colon));
		return password != null && password.equals(userAndPassword.substring(colon + 1));
	}

	/** Items matching one spec at a version: one line per item. */
	private List<String> queryItems(Map<String, String> query) throws IOException {
		final String path = normalize(query.get("path"));
		final String recursion = query.getOrDefault("recursion", "NONE");
		final String deleted = query.getOrDefault("deleted", "NON_DELETED");
		final String type = query.getOrDefault("type", "ANY");
		final int version = parseVersion(query.get("version"));

		final List<String> lines = new ArrayList<>();
		for (final ItemState item : replay(version).values()) {
			if (!matches(item.path, path, recursion)) {
				continue;
			}
			if ((deleted.equals("NON_DELETED") && item.deletionId != 0) || (deleted.equals("DELETED") && item.deletionId == 0)) {
				continue;
			}
			if ((type.equals("FILE") && item.folder) || (type.equals("FOLDER") && !item.folder)) {
				continue;
			}
			final String downloadUrl = item.folder ? "" : "content?path=" + TfvcProtocol.encode(item.path) + "&cs=" + item.contentChangeset;
			lines.add(TfvcProtocol.toLine(item.path, item.folder ? "folder" : "file", item.changeset, item.deletionId, item.branch, downloadUrl));
		}
		return lines;
	}

	/** Changesets touching a path: one line per changeset (number, owner, date, comment). */
	private List<String> queryHistory(Map<String, String> query) throws IOException {
		final String path = normalize(query.get("path"));
		final String recursion = query.getOrDefault("recursion", "FULL");
		final int version = parseVersion(query.get("version"));
		final int from = query.containsKey("from") ? parseVersion(query.get("from")) : 0;
		final int to = query.containsKey("to") ? parseVersion(query.get("to")) : Integer.MAX_VALUE;
		final int max = Integer.parseInt(query.getOrDefault("max", "0"));
		final boolean ascending = Boolean.parseBoolean(query.getOrDefault("ascending", "false"));
		final String user = query.get("user");

		final List<Integer> ids = new ArrayList<>();
		for (final int id : changesetIds()) {
			if (id < from || id > to || id > version) {
				continue;
			}
			if (user != null && !user.equalsIgnoreCase(changesetProperties(id).getProperty("owner", ""))) {
				continue;
			}
			for (final String[] change : readChanges(id)) {
				if (matches(normalize(change[2]), path, recursion)) {
					ids.add(id);
					break;
				}
			}
		}
		if (!ascending) {
			java.util.Collections.reverse(ids);
		}
		final List<String> lines = new ArrayList<>();
		for (final int id : ids) {
			if (max > 0 && lines.size() == max) {
				break;
			}
			lines.add(changesetLine(id));
		}
		return lines;
	}

	/**
	 * @return the changeset line followed by one line per change (server path, type, download
	 *         address), or null when there is no such changeset
	 */
	private List<String> readChangeset(int id) throws IOException {
		if (!new File(changesetFolder(id), "changes.txt").isFile()) {
			return null;
		}
		final List<String> lines = new ArrayList<>();
		lines.add(changesetLine(id));
		final Map<String, ItemState> state = replay(id);
		for (final String[] change : readChanges(id)) {
			final ItemState item = state.get(key(normalize(change[2])));
			final boolean file = change[1].equals("file");
			final String downloadUrl = file && !change[0].equals("delete") ? "content?path=" + TfvcProtocol.encode(item.path) + "&cs=" + id : "";
			lines.add(TfvcProtocol.toLine(item.path, change[1], item.branch, downloadUrl));
		}
		return lines;
	}

	private String changesetLine(int id) throws IOException {
		final Properties properties = changesetProperties(id);
		final String date = properties.getProperty("date");
		final long millis = date == null ? changesetFolder(id).lastModified() : Instant.parse(date).toEpochMilli();
		return TfvcProtocol.toLine(id, properties.getProperty("owner", ""), millis, properties.getProperty("comment", ""));
	}

	/**
	 * @return the file holding the content of a file as added or edited in a changeset, or null
	 *         for a path leaving the repository folder
	 */
	private File contentFile(String serverPath, int changeset) {
		final String path = normalize(serverPath);
		if (path.contains("/../") || path.endsWith("/..")) {
			return null;
		}
		return new File(new File(changesetFolder(changeset), "files"), path.substring(ROOT.length()));
	}

	/**
	 * Replays the changesets up to the given one.
	 *
	 * @return the items by lower-case server path, sorted
	 */
	private Map<String, ItemState> replay(int version) throws IOException {
		final Map<String, ItemState> items = new TreeMap<>();
		items.put(key(ROOT), new ItemState(ROOT, true, 0));
		for (final int id : changesetIds()) {
			if (id > version) {
				break;
			}
			for (final String[] change : readChanges(id)) {
				final String path = normalize(change[2]);
				final boolean folder = change[1].equals("folder");
				switch (change[0]) {
				case "add":
				case "edit":
				case "branch":
					addParents(items, path, id);
					ItemState item = items.get(key(path));
					if (item == null || item.deletionId != 0) {
						item = new ItemState(path, folder, id);
						items.put(key(path), item);
					}
					item.changeset = id;
					item.branch = item.branch || change[0].equals("branch");
					if (!folder) {
						item.contentChangeset = id;
					}
					break;
				case "delete":
					for (final ItemState existing : items.values()) {
						if (existing.deletionId == 0 && matches(existing.path, path, "FULL")) {
							existing.deletionId = id;
							existing.changeset = id;
						}
					}
					break;
				default:
					throw new IllegalStateException("Unknown change '" + change[0] + "' in changeset " + id);
				}
			}
		}
		return items;
	}

	/** Parent folders of an added item exist from the same changeset on. */
	private static void addParents(Map<String, ItemState> items, String path, int id) {
		final int slash = path.lastIndexOf('/');
		if (slash < ROOT.length()) {
			return;
		}
		final String parent = path.substring(0, slash);
		addParents(items, parent, id);
		final ItemState existing = items.get(key(parent));
		if (existing == null || existing.deletionId != 0) {
			items.put(key(parent), new ItemState(parent, true, id));
		}
	}

	private List<Integer> changesetIds() {
		final List<Integer> ids = new ArrayList<>();
		final String[] names = new File(folder, "changesets").list();
		if (names != null) {
			for (final String name : names) {
				if (name.matches("\\d+")) {
					ids.add(Integer.valueOf(name));
				}
			}
		}
		ids.sort(null);
		return ids;
	}

	private List<String[]> readChanges(int id) throws IOException {
		final List<String[]> changes = new ArrayList<>();
		for (final String line : Files.readAllLines(new File(changesetFolder(id), "changes.txt").toPath(), StandardCharsets.UTF_8)) {
			final String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			}
			final String[] parts = trimmed.split("\\s+", 3);
			if (parts.length != 3) {
				throw new IllegalStateException("Malformed change '" + line + "' in changeset " + id);
			}
			changes.add(parts);
		}
		return changes;
	}

	private Properties changesetProperties(int id) throws IOException {
		final File file = new File(changesetFolder(id), "changeset.properties");
		return file.isFile() ? loadProperties(file) : new Properties();
	}

	private File changesetFolder(int id) {
		return new File(new File(folder, "changesets"), Integer.toString(id));
	}

	/**
	 * @return the changeset number of a version: "C&lt;n&gt;", or "T" (or none) for the latest
	 */
	private static int parseVersion(String version) {
		if (version == null || version.equals("T")) {
			return Integer.MAX_VALUE;
		}
		if (version.startsWith("C")) {
			return Integer.parseInt(version.substring(1));
		}
		// Only changeset (C) and latest (T) versions are read here; a TFVC server also takes date,
		// label and workspace versions, which here throw, and handle answers them with 400.
		throw new IllegalArgumentException("Unsupported version " + version);
	}

	/**
	 * @return true when the item path is the query path, or below it as far as the recursion goes
	 */
	private static boolean matches(String itemPath, String queryPath, String recursion) {
		final String item = key(itemPath);
		final String query = key(queryPath);
		if (item.equals(query)) {
			return true;
		}
		final String prefix = query.endsWith("/") ? query : query + "/";
		if (!item.startsWith(prefix)) {
			return false;
		}
		switch (recursion) {
		case "FULL":
			return true;
		case "ONE_LEVEL":
			return item.indexOf('/', prefix.length()) < 0;
		default:
			return false;
		}
	}

	/**
	 * @return the server path starting with "$/", without trailing slash (but for the root)
	 */
	private static String normalize(String serverPath) {
		String path = serverPath.trim().replace('\\', '/');
		if (!path.startsWith(ROOT)) {
			throw new IllegalArgumentException("Not a server path: " + serverPath);
		}
		while (path.length() > ROOT.length() && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static String key(String path) {
		return path.toLowerCase(Locale.ROOT);
	}

	private static Properties loadProperties(File file) throws IOException {
		final Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return properties;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		final Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (final String pair : rawQuery.split("&")) {
				final int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void sendLines(HttpExchange exchange, List<String> lines) throws IOException {
		final StringBuilder sb = new StringBuilder();
		for (final String line : lines) {
			sb.append(line).append('\n');
		}
		send(exchange, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** State of an item while changesets are replayed. */
	private static final class ItemState {
		final String path;
		final boolean folder;
		boolean branch;
		int changeset;
		int contentChangeset;
		int deletionId;

		ItemState(String path, boolean folder, int changeset) {
			this.path = path;
			this.folder = folder;
			this.changeset = changeset;
		}
	}
}
