// Stands in for an Artifactory server on this machine: the list of repositories, AQL item searches
// (items.find with $and/$or of $eq, $match and $gt criteria) and downloads of files by path, answered
// from repositories kept as folders.
package org.jfrog.artifactory.standin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.standin.common.StandInServerBase;
import com.sun.net.httpserver.HttpExchange;

/**
 * Serves the repositories kept as sub-folders of a folder, below the context path <code>/artifactory/</code>: each
 * sub-folder is a repository, the files in it its items (created when last modified), the folders in it its folder
 * items. An optional <code>users.properties</code> (<code>user=password</code>) in the folder requires basic
 * authentication.
 */
public class ArtifactoryStandInServer extends StandInServerBase {

	/** The context path that Artifactory is served at. */
	private static final String CONTEXT = "/artifactory/";

	/** Artifactory's date format, with milliseconds and offset. */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
			.withZone(ZoneOffset.UTC);

	/** The query of an AQL request: its criteria and included fields. */
	private static final Pattern AQL = Pattern.compile("(?s)items\\.find\\((.*)\\)\\.include\\((.*)\\)\\s*");

	/** Creates a server on the loopback address (port 0 for a free one); {@link #start()} starts it. */
	public ArtifactoryStandInServer(File folder, int port) throws IOException {
		super(folder, port);
	}

	/** Starts the server: <code>ArtifactoryStandInServer &lt;folder&gt; &lt;port&gt;</code>. */
	public static void main(String[] args) throws IOException {
		run(args, "ArtifactoryStandInServer", ArtifactoryStandInServer::new);
	}

	@Override
	public URI getUri() {
		return URI.create(getUrl() + CONTEXT);
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		if (authenticatedUser(exchange) == null) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Artifactory Realm\"");
			sendError(exchange, 401, "Bad credentials");
			return;
		}
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
		if (!path.startsWith(CONTEXT)) {
			sendError(exchange, 404, "Not Found");
			return;
		}
		path = path.substring(CONTEXT.length());
		if (path.equals("api/repositories")) {
			ArrayNode repositories = JSON.createArrayNode();
			for (File repository : children(folder)) {
				if (repository.isDirectory()) {
					// Every repository is reported as LOCAL, with only key and type. Artifactory
					// reports each repository's real type, along with fields such as url and
					// packageType.
					repositories.addObject().put("key", repository.getName()).put("type", "LOCAL");
				}
			}
			sendJson(exchange, 200, repositories);
		} else if (path.equals("api/search/aql") && exchange.getRequestMethod().equals("POST")) {
			Matcher matcher = AQL.matcher(readBody(exchange));
			// A query here must be items.find(...) followed by one .include(...). Artifactory also
			// accepts items.find(...) alone, as well as .sort, .offset and .limit, all of which
			// get a 400 from this stub.
			if (!matcher.matches()) {
				sendError(exchange, 400, "Failed to parse query");
				return;
			}
			JsonNode criteria = JSON.readTree(matcher.group(1));
			List<String> include = new ArrayList<>();
			for (JsonNode field : JSON.readTree("[" + matcher.group(2) + "]")) {
				include.add(field.asText());
			}
			ArrayNode results = JSON.createArrayNode();
			for (File repository : children(folder)) {
				collectItems(repository, repository, criteria, include, results);
			}
			ObjectNode answer = JSON.createObjectNode();
			answer.set("results", results);
			answer.putObject("range").put("start_pos", 0).put("end_pos", results.size()).put("total", results.size());
			sendJson(exchange, 200, answer);
		} else {
			File file = new File(folder, path);
			if (!file.isFile() || path.contains("..") || path.startsWith(USERS_FILE)) {
				sendError(exchange, 404, "File not found.");
				return;
			}
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	/** Adds the items of the folder (itself included) that match the criteria to the results. */
	private static void collectItems(File repository, File item, JsonNode criteria, List<String> include,
			ArrayNode results) {
		if (!repository.isDirectory()) {
			return;
		}
		String relative = repository.toPath().relativize(item.toPath()).toString().replace(File.separatorChar, '/');
		ObjectNode data = JSON.createObjectNode();
		data.put("repo", repository.getName());
		data.put("path", relative.contains("/") ? relative.substring(0, relative.lastIndexOf('/')) : ".");
		data.put("name", relative.isEmpty() ? "." : relative.substring(relative.lastIndexOf('/') + 1));
		data.put("type", item.isDirectory() ? "folder" : "file");
		data.put("created", DATE.format(Instant.ofEpochMilli(item.lastModified())));
		if (matches(data, criteria)) {
			ObjectNode result = results.addObject();
			include.forEach(field -> result.set(field, data.get(field)));
		}
		for (File child : children(item)) {
			collectItems(repository, child, criteria, include, results);
		}
	}

	/** Whether the item matches the AQL criteria. */
	private static boolean matches(ObjectNode item, JsonNode criteria) {
		for (Map.Entry<String, JsonNode> criterion : (Iterable<Map.Entry<String, JsonNode>>) criteria::fields) {
			JsonNode value = criterion.getValue();
			boolean matches;
			if (criterion.getKey().equals("$and") || criterion.getKey().equals("$or")) {
				boolean and = criterion.getKey().equals("$and");
				matches = and;
				for (JsonNode part : value) {
					matches = and ? matches && matches(item, part) : matches || matches(item, part);
				}
			} else if (value.isObject()) {
				Map.Entry<String, JsonNode> operation = value.fields().next();
				matches = compare(criterion.getKey(), item.path(criterion.getKey()).asText(), operation.getKey(),
						operation.getValue().asText());
			} else {
				matches = item.path(criterion.getKey()).asText().equals(value.asText());
			}
			if (!matches) {
				return false;
			}
		}
		return true;
	}

	/** Compares the item's value of a field with the value of a criterion by the operator. */
	private static boolean compare(String field, String actual, String operator, String expected) {
		switch (operator) {
		case "$eq":
			return actual.equals(expected);
		case "$ne":
			return !actual.equals(expected);
		case "$match":
			return actual.matches(wildcardToRegex(expected));
		case "$gt":
			if (field.equals("created")) {
				return OffsetDateTime.parse(actual).isAfter(OffsetDateTime.parse(expected));
			}
			return actual.compareTo(expected) > 0;
		// Only $eq, $ne, $match and $gt are known here. Artifactory's AQL also has operators such
		// as $nmatch, $lt, $lte and $gte.
		default:
			throw new IllegalArgumentException("Unsupported AQL operator " + operator);
		}
	}

	/** Converts an AQL pattern with '*' and '?' to a regular expression. */
	private static String wildcardToRegex(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}

	/** Lists the children of a folder, without the users file. */
	private static List<File> children(File directory) {
		List<File> children = new ArrayList<>();
		File[] files = directory.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (!file.getName().equals(USERS_FILE)) {
				children.add(file);
			}
		}
		return children;
	}

	/** Sends an error in Artifactory's JSON form. */
	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		ObjectNode error = JSON.createObjectNode();
		error.putArray("errors").addObject().put("status", status).put("message", message);
		sendJson(exchange, status, error);
	}
}
