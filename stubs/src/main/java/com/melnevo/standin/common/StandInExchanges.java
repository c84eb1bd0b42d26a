// Shared part of the stand-ins of Azure DevOps, Gerrit, Artifactory, Jira and RTC in this module: the
// HTTP plumbing they have in common (loopback server, basic authentication from a users file, JSON
// bodies, records of what clients write) and the smart HTTP Git protocol, which JGit's UploadPack serves.
package com.melnevo.standin.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Helpers for the HTTP stand-ins: requests, answers, credentials, records and Git over HTTP. */
public final class StandInExchanges {

	/** Reads and writes JSON. */
	public static final ObjectMapper JSON = new ObjectMapper();

	/** Name of the optional file with <code>user=password</code> lines in a stand-in's folder. */
	public static final String USERS_FILE = "users.properties";

	/** Constructor. */
	private StandInExchanges() {
	}

	/** Creates a server on the loopback address (port 0 for a free one) that handles every path with the handler. */
	public static HttpServer createServer(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handler.handle(exchange);
			} catch (IOException | RuntimeException e) {
				send(exchange, 500, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		return server;
	}

	/**
	 * Returns the user named by the request's basic authentication if it matches the folder's users file, the empty
	 * string if the folder has no users file, and null if the credentials are missing or wrong.
	 */
	public static String authenticatedUser(File folder, HttpExchange exchange) throws IOException {
		File usersFile = new File(folder, USERS_FILE);
		if (!usersFile.isFile()) {
			return "";
		}
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String userAndPassword = new String(Base64.getDecoder().decode(header.substring(6).trim()),
				StandardCharsets.UTF_8);
		int colon = userAndPassword.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String user = userAndPassword.substring(0, colon);
		String password = loadProperties(usersFile).getProperty(user);
		if (password == null || !password.equals(userAndPassword.substring(colon + 1))) {
			return null;
		}
		return user;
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

	/** Parses the decoded query parameters of the request (the last value wins). */
	public static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> result = new LinkedHashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery == null) {
			return result;
		}
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return result;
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
	 * Serves the smart HTTP protocol of Git for fetching (upload-pack) from the given repository, if the path below
	 * the repository (e.g. "info/refs" or "git-upload-pack") is one of its endpoints. Returns false otherwise.
	 */
	public static boolean serveGit(HttpExchange exchange, File repositoryDir, String pathInRepository)
			throws IOException {
		boolean advertise = pathInRepository.equals("info/refs")
				&& "git-upload-pack".equals(query(exchange).get("service"));
		boolean upload = pathInRepository.equals("git-upload-pack") && exchange.getRequestMethod().equals("POST");
		if (!advertise && !upload) {
			return false;
		}
		if (!new File(repositoryDir, "objects").isDirectory()) {
			send(exchange, 404, "text/plain", "Repository not found\n".getBytes(StandardCharsets.UTF_8));
			return true;
		}
		try (Repository repository = new FileRepositoryBuilder().setGitDir(repositoryDir).setMustExist(true).build()) {
			UploadPack uploadPack = new UploadPack(repository);
			uploadPack.setBiDirectionalPipe(false);
			exchange.getResponseHeaders().set("Cache-Control", "no-cache");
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
		return true;
	}
}
