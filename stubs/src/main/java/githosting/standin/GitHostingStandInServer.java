// Shared part of the stand-ins of the code-hosting servers (GitHub, GitLab, Bitbucket Cloud and
// Bitbucket Server), which cannot be had here: an HTTP server on the loopback address that serves the
// Git repositories of a folder over Git's smart HTTP protocol (through JGit's upload pack) and offers
// the JSON and file helpers the platform stand-ins answer their REST APIs with.
package githosting.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.RefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the code-hosting stand-ins. The repositories are ordinary Git repositories (with work tree or
 * bare) in <code>repositories/&lt;name&gt;</code> of the folder, served at
 * <code>&lt;server URL&gt;/&lt;name&gt;.git</code>; every other request goes to
 * {@link #handleApi(HttpExchange, String)}.
 */
public abstract class GitHostingStandInServer {

	/** Reads and writes the JSON of the REST APIs. */
	protected static final ObjectMapper JSON = new ObjectMapper();

	/** Path of a Git request: repository name, then the Git service part. */
	private static final Pattern GIT_PATH = Pattern.compile("/(.+)\\.git/(info/refs|git-upload-pack)");

	/** The folder of the data. */
	protected final File folder;

	/** The HTTP server. */
	private final HttpServer server;

	/**
	 * Creates a server on the loopback address; {@link #start()} starts it.
	 *
	 * @param port
	 *            the port, or 0 for a free one
	 */
	protected GitHostingStandInServer(File folder, int port) throws IOException {
		this.folder = folder;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
	}

	/**
	 * Starts a stand-in from the command-line arguments <code>&lt;folder&gt; &lt;port&gt;</code> and
	 * prints its URL.
	 */
	protected static void run(String[] args, String name, Factory factory) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: " + name + "StandInServer <folder> <port>");
			System.exit(2);
		}
		GitHostingStandInServer server = factory.create(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println(name + " stand-in serving " + args[0] + " at " + server.getUrl());
	}

	/** Creates a stand-in for a folder and port. */
	@FunctionalInterface
	protected interface Factory {

		/** Creates a stand-in for a folder and port. */
		GitHostingStandInServer create(File folder, int port) throws IOException;
	}

	/** Starts the server. */
	public void start() {
		server.start();
	}

	/** Stops the server. */
	public void stop() {
		server.stop(0);
	}

	/** Returns the URL of the server, without trailing slash. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Answers one request; an unexpected failure is answered with 500. */
	private void handle(HttpExchange exchange) throws IOException {
		try {
			Matcher matcher = GIT_PATH.matcher(exchange.getRequestURI().getPath());
			if (matcher.matches()) {
				serveGit(exchange, gitRepositoryName(matcher.group(1)), matcher.group(2));
			} else {
				handleApi(exchange, exchange.getRequestURI().getPath());
			}
		} catch (IOException | RuntimeException e) {
			sendMessage(exchange, 500, e.toString());
		} finally {
			exchange.close();
		}
	}

	/** Answers a request of the REST API at the given (decoded) path. */
	protected abstract void handleApi(HttpExchange exchange, String path) throws IOException;

	/** Returns whether the user and password of a Git request may read the repository. */
	protected abstract boolean mayReadRepository(String repositoryName, String user, String password);

	/** Returns the repository name for the part of a Git URL before ".git". */
	protected String gitRepositoryName(String urlPath) {
		return urlPath;
	}

	/** Serves the refs or a pack of a repository, asking for credentials as a Git server does. */
	private void serveGit(HttpExchange exchange, String repositoryName, String service) throws IOException {
		String[] credentials = getBasicCredentials(exchange);
		if (credentials == null || !mayReadRepository(repositoryName, credentials[0], credentials[1])) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Git\"");
			sendMessage(exchange, 401, "Authentication failed");
			return;
		}
		if (!getRepositoryFolder(repositoryName).isDirectory()) {
			sendMessage(exchange, 404, "Repository not found");
			return;
		}
		try (Repository repository = openRepository(repositoryName)) {
			UploadPack uploadPack = new UploadPack(repository);
			uploadPack.setBiDirectionalPipe(false);
			if (service.equals("info/refs")) {
				exchange.getResponseHeaders().set("Content-Type", "application/x-git-upload-pack-advertisement");
				exchange.sendResponseHeaders(200, 0);
				PacketLineOut packetLineOut = new PacketLineOut(exchange.getResponseBody());
				packetLineOut.writeString("# service=git-upload-pack\n");
				packetLineOut.end();
				uploadPack.sendAdvertisedRefs(new RefAdvertiser.PacketLineOutRefAdvertiser(packetLineOut));
			} else {
				InputStream in = exchange.getRequestBody();
				if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
					in = new GZIPInputStream(in);
				}
				exchange.getResponseHeaders().set("Content-Type", "application/x-git-upload-pack-result");
				exchange.sendResponseHeaders(200, 0);
				uploadPack.upload(in, exchange.getResponseBody(), null);
			}
		}
	}

	/** Returns the folder of the named repository. */
	protected File getRepositoryFolder(String repositoryName) {
		return new File(folder, "repositories/" + repositoryName);
	}

	/** Returns whether the named repository exists. */
	protected boolean repositoryExists(String repositoryName) {
		return getRepositoryFolder(repositoryName).isDirectory();
	}

	/** Opens the named repository. */
	protected Repository openRepository(String repositoryName) throws IOException {
		File repositoryFolder = getRepositoryFolder(repositoryName);
		File gitFolder = new File(repositoryFolder, ".git");
		if (!gitFolder.isDirectory()) {
			gitFolder = repositoryFolder;
		}
		return new FileRepositoryBuilder().setGitDir(gitFolder).setMustExist(true).build();
	}

	/** Returns the names of the repositories directly in the given folder below "repositories". */
	protected List<String> listRepositories(String owner) {
		List<String> names = new ArrayList<>();
		File[] files = new File(folder, "repositories/" + owner).listFiles(File::isDirectory);
		if (files != null) {
			for (File file : files) {
				names.add(file.getName());
			}
		}
		names.sort(null);
		return names;
	}

	/** Returns the commit a branch points to, or null if there is no such branch. */
	protected static String resolveBranch(Repository repository, String branch) throws IOException {
		ObjectId id = repository.resolve("refs/heads/" + branch);
		return id == null ? null : id.name();
	}

	/** Returns the merge base of the two commits, or null if they have none. */
	protected static String getMergeBase(Repository repository, String commit1, String commit2) throws IOException {
		try (RevWalk walk = new RevWalk(repository)) {
			walk.setRevFilter(RevFilter.MERGE_BASE);
			walk.markStart(walk.parseCommit(repository.resolve(commit1)));
			walk.markStart(walk.parseCommit(repository.resolve(commit2)));
			RevCommit base = walk.next();
			return base == null ? null : base.name();
		}
	}

	/**
	 * Returns the changes from the old to the new commit, each with its unified diff (without the
	 * "diff --git" and index lines, starting at the "---" line).
	 */
	protected static Map<DiffEntry, String> diff(Repository repository, String oldCommit, String newCommit)
			throws IOException {
		Map<DiffEntry, String> result = new LinkedHashMap<>();
		try (RevWalk walk = new RevWalk(repository)) {
			RevCommit oldRevision = walk.parseCommit(repository.resolve(oldCommit));
			RevCommit newRevision = walk.parseCommit(repository.resolve(newCommit));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (DiffFormatter formatter = new DiffFormatter(out)) {
				formatter.setRepository(repository);
				for (DiffEntry entry : formatter.scan(oldRevision.getTree(), newRevision.getTree())) {
					out.reset();
					formatter.format(entry);
					String text = out.toString(StandardCharsets.UTF_8);
					int start = text.indexOf("\n---");
					int hunks = text.indexOf("\n@@");
					result.put(entry, hunks < 0 ? "" : text.substring(start < 0 ? hunks + 1 : start + 1));
				}
			}
		}
		return result;
	}

	/** Returns the user and password of the request's Basic authorization, or null. */
	protected static String[] getBasicCredentials(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.trim().startsWith("Basic ")) {
			return null;
		}
		String decoded = new String(Base64.getDecoder().decode(authorization.trim().substring(6).trim()),
				StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		return new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}

	/** Returns the token of the request's authorization with the given scheme (e.g. "Bearer"), or null. */
	protected static String getToken(HttpExchange exchange, String scheme) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.trim().startsWith(scheme + " ")) {
			return null;
		}
		return authorization.trim().substring(scheme.length() + 1).trim();
	}

	/** Returns the decoded parameters of the query of the request. */
	protected static Map<String, String> getQuery(HttpExchange exchange) {
		return parseForm(exchange.getRequestURI().getRawQuery());
	}

	/** Returns the decoded parameters of a form-encoded body or query. */
	protected static Map<String, String> parseForm(String form) {
		Map<String, String> parameters = new LinkedHashMap<>();
		if (form == null || form.isEmpty()) {
			return parameters;
		}
		for (String pair : form.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
					nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
		}
		return parameters;
	}

	/** Reads the body of the request as text. */
	protected static String readBody(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Reads the body of the request as JSON. */
	protected static JsonNode readJsonBody(HttpExchange exchange) throws IOException {
		return JSON.readTree(readBody(exchange));
	}

	/** Answers with the given status and JSON body. */
	protected static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = JSON.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers with the given status and no body. */
	protected static void sendStatus(HttpExchange exchange, int status) throws IOException {
		exchange.sendResponseHeaders(status, -1);
	}

	/** Answers with the given status and a JSON body <code>{"message": ...}</code>. */
	protected static void sendMessage(HttpExchange exchange, int status, String message) throws IOException {
		sendJson(exchange, status, Map.of("message", message));
	}

	/** Reads a properties file of the folder; an absent file gives empty properties. */
	protected Properties readProperties(String path) throws IOException {
		Properties properties = new Properties();
		File file = new File(folder, path);
		if (file.isFile()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				properties.load(in);
			}
		}
		return properties;
	}

	/** Writes a properties file of the folder. */
	protected void writeProperties(String path, Properties properties) throws IOException {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			properties.store(out, null);
		}
	}

	/** Reads a JSON array file of the folder; an absent file gives an empty array. */
	protected ArrayNode readRecords(String path) throws IOException {
		File file = new File(folder, path);
		if (!file.isFile()) {
			return JSON.createArrayNode();
		}
		return (ArrayNode) JSON.readTree(file);
	}

	/** Writes a JSON array file of the folder. */
	protected void writeRecords(String path, ArrayNode records) throws IOException {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		JSON.writerWithDefaultPrettyPrinter().writeValue(file, records);
	}

	/** Appends one record to a JSON array file of the folder. */
	protected synchronized void appendRecord(String path, JsonNode record) throws IOException {
		ArrayNode records = readRecords(path);
		records.add(record);
		writeRecords(path, records);
	}

	/** Returns the numbers of the files "&lt;number&gt;.properties" in the given folder, ascending. */
	protected List<Integer> listNumbered(String path) {
		List<Integer> numbers = new ArrayList<>();
		File[] files = new File(folder, path).listFiles((dir, name) -> name.matches("\\d+\\.properties"));
		if (files != null) {
			for (File file : files) {
				numbers.add(Integer.parseInt(file.getName().replace(".properties", "")));
			}
		}
		numbers.sort(null);
		return numbers;
	}
}
