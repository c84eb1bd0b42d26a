// Shared part of the stand-ins of the code-hosting servers (GitHub, GitLab, Bitbucket), Azure DevOps,
// Gerrit, Artifactory, Jira, RTC and TFS work items in this module: an HTTP server on the loopback
// address answering from a data folder, started from the command line or by a test, with the plumbing
// they have in common (credentials, JSON bodies, properties and records of what clients write) and the
// smart HTTP Git protocol, which JGit's UploadPack serves.
package com.melnevo.standin.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.RefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Base class of the stand-in servers: the data folder and the server, started and stopped, and their helpers. */
public abstract class StandInServerBase {

	/** Reads and writes JSON. */
	public static final ObjectMapper JSON = new ObjectMapper();

	/** Name of the optional file with <code>user=password</code> lines in a stand-in's folder. */
	public static final String USERS_FILE = "users.properties";

	/** The folder with the data. */
	protected final File folder;

	/** The HTTP server. */
	private final HttpServer server;

	/** Creates a server on the loopback address (port 0 for a free one); {@link #start()} starts it. */
	protected StandInServerBase(File folder, int port) throws IOException {
		this.folder = folder;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (IOException | RuntimeException e) {
				sendFailure(exchange, e);
			} finally {
				exchange.close();
			}
		});
	}

	/** Handles one request. */
	protected abstract void handle(HttpExchange exchange) throws IOException;

	/** Answers a request whose handling failed unexpectedly with 500. */
	protected void sendFailure(HttpExchange exchange, Exception e) throws IOException {
		send(exchange, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the base URL of the server (<code>http://127.0.0.1:port</code>, without trailing slash). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Returns the URL that clients are given (by default the base URL with a slash). */
	public URI getUri() {
		return URI.create(getUrl() + "/");
	}

	/** Starts the server. */
	public void start() {
		server.start();
	}

	/** Stops the server. */
	public void stop() {
		server.stop(0);
	}

	/** Creates a stand-in for a folder and port. */
	@FunctionalInterface
	protected interface Factory {

		/** Creates the stand-in. */
		StandInServerBase create(File folder, int port) throws IOException;
	}

	/** Starts the stand-in made by the factory from the arguments <code>&lt;folder&gt; &lt;port&gt;</code>. */
	protected static void run(String[] args, String name, Factory factory) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: " + name + " <folder> <port>");
			System.exit(2);
		}
		StandInServerBase server = factory.create(new File(args[0]), Integer.parseInt(args[1]));
		server.start();
		System.out.println(name + " serving " + args[0] + " at " + server.getUri());
	}

	/** Returns the user and password of the request's Basic authorization, or null. */
	public static String[] getBasicCredentials(HttpExchange exchange) {
		String authorization = getToken(exchange, "Basic");
		if (authorization == null) {
			return null;
		}
		String decoded = new String(Base64.getDecoder().decode(authorization), StandardCharsets.UTF_8);
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			return null;
		}
		return new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
	}

	/** Returns the token of the request's authorization with the given scheme (e.g. "Bearer"), or null. */
	public static String getToken(HttpExchange exchange, String scheme) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.trim().startsWith(scheme + " ")) {
			return null;
		}
		return authorization.trim().substring(scheme.length() + 1).trim();
	}

	/**
	 * Returns the user named by the request's basic authentication if it matches the folder's users file, the empty
	 * string if the folder has no users file, and null if the credentials are missing or wrong.
	 */
	protected String authenticatedUser(HttpExchange exchange) throws IOException {
		File usersFile = new File(folder, USERS_FILE);
		if (!usersFile.isFile()) {
			return "";
		}
		String[] credentials = getBasicCredentials(exchange);
		if (credentials == null || !credentials[1].equals(loadProperties(usersFile).getProperty(credentials[0]))) {
			return null;
		}
		return credentials[0];
	}

	/** Answers 401 with a basic authentication challenge of the given realm and the given body. */
	public static void sendUnauthorized(HttpExchange exchange, String realm, String body) throws IOException {
		exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
		send(exchange, 401, "text/plain", body.getBytes(StandardCharsets.UTF_8));
	}

	/** Loads a properties file (UTF-8); a missing file gives empty properties. */
	public static Properties loadProperties(File file) throws IOException {
		Properties properties = new Properties();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		return properties;
	}

	/** Stores a properties file (UTF-8), creating its folder. */
	public static void storeProperties(File file, Properties properties) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), null);
		}
	}

	/** Returns the decoded parameters of a form-encoded body or query (the last value wins). */
	public static Map<String, String> parseForm(String form) {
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

	/** Returns the decoded parameters of the query of the request. */
	public static Map<String, String> query(HttpExchange exchange) {
		return parseForm(exchange.getRequestURI().getRawQuery());
	}

	/** Reads the request body as text. */
	public static String readBody(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Reads the request body as JSON. */
	public static JsonNode readJson(HttpExchange exchange) throws IOException {
		return JSON.readTree(exchange.getRequestBody());
	}

	/** Sends the value as JSON with the given status. */
	public static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
		send(exchange, status, "application/json", JSON.writeValueAsBytes(value));
	}

	/** Sends the body with the given status and content type. */
	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
		if (body.length > 0 && !head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Reads a JSON array from the file (empty if the file is missing). */
	public static ArrayNode readRecords(File file) throws IOException {
		if (!file.isFile()) {
			return JSON.createArrayNode();
		}
		return (ArrayNode) JSON.readTree(file);
	}

	/** Appends the record to the JSON array kept in the file, so that a try can read back what a client wrote. */
	public static synchronized void appendRecord(File file, JsonNode record) throws IOException {
		ArrayNode records = readRecords(file);
		records.add(record);
		writeJson(file, records);
	}

	/** Writes the JSON value to the file, creating its folder. */
	public static void writeJson(File file, JsonNode value) throws IOException {
		file.getParentFile().mkdirs();
		JSON.writerWithDefaultPrettyPrinter().writeValue(file, value);
	}

	/**
	 * Serves the smart HTTP protocol of Git for fetching (upload-pack) from the given bare repository, if the path
	 * below the repository (e.g. "info/refs" or "git-upload-pack") is one of its endpoints. Returns false otherwise.
	 */
	public static boolean serveGit(HttpExchange exchange, File repositoryDir, String pathInRepository)
			throws IOException {
		boolean advertise = pathInRepository.equals("info/refs")
				&& "git-upload-pack".equals(query(exchange).get("service"));
		// Only fetching is served. A push to git-receive-pack gets false here, while the hosting
		// servers this stands in for accept pushes.
		boolean upload = pathInRepository.equals("git-upload-pack") && exchange.getRequestMethod().equals("POST");
		if (!advertise && !upload) {
			return false;
		}
		if (!new File(repositoryDir, "objects").isDirectory()) {
			send(exchange, 404, "text/plain", "Repository not found\n".getBytes(StandardCharsets.UTF_8));
			return true;
		}
		try (Repository repository = new FileRepositoryBuilder().setGitDir(repositoryDir).setMustExist(true).build()) {
			exchange.getResponseHeaders().set("Cache-Control", "no-cache");
			uploadPack(exchange, repository, advertise);
		}
		return true;
	}

	/** Answers with the advertised refs or with the pack the request asks for, through JGit's UploadPack. */
	protected static void uploadPack(HttpExchange exchange, Repository repository, boolean advertise)
			throws IOException {
		// No Git-Protocol header reaches UploadPack, so every client gets protocol version 0, even
		// one that asks for version 2, which those servers offer.
		UploadPack uploadPack = new UploadPack(repository);
		uploadPack.setBiDirectionalPipe(false);
		if (advertise) {
			exchange.getResponseHeaders().set("Content-Type", "application/x-git-upload-pack-advertisement");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				PacketLineOut packetOut = new PacketLineOut(out);
				packetOut.writeString("# service=git-upload-pack\n");
				packetOut.end();
				uploadPack.sendAdvertisedRefs(new RefAdvertiser.PacketLineOutRefAdvertiser(packetOut));
			}
		} else {
			InputStream in = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/x-git-upload-pack-result");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				uploadPack.upload(in, out, null);
			}
		}
	}
}
