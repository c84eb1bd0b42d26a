// Stands in for a Jira server on this machine: the REST API (version 2) for projects, fields, the
// user's permissions, JQL searches by project and update date, and reading and updating single issues,
// answered from issues kept as JSON files in a folder. Field updates are written into the issue and
// recorded, so that a try can read back what a client wrote.
package com.atlassian.jira.standin;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.standin.common.StandInServerBase;
import com.sun.net.httpserver.HttpExchange;

/**
 * Serves the issues kept in a folder:
 * <ul>
 * <li><code>projects.properties</code>: <code>KEY=Project name</code>;</li>
 * <li><code>issues/&lt;KEY-n&gt;.json</code>: each issue as Jira returns it (<code>fields</code> with
 * <code>updated</code> etc., <code>changelog</code>); a PUT of <code>{"fields": ...}</code> writes the fields into
 * it, sets <code>updated</code> and appends the update to <code>issues/&lt;KEY-n&gt;.updates.json</code>;</li>
 * <li><code>fields.json</code> (optional): the custom field definitions (<code>id</code>, <code>name</code>,
 * <code>custom</code>, <code>schema</code>); fields used by issues are listed as system fields besides;</li>
 * <li><code>permissions.properties</code> (optional): <code>user=PERMISSION,...</code> that the user holds;</li>
 * <li><code>users.properties</code> (optional): <code>user=password</code>.</li>
 * </ul>
 */
public class JiraStandInServer extends StandInServerBase {

	/** Jira's format of dates in issues. */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** A project condition of a JQL query. */
	private static final Pattern JQL_PROJECT = Pattern.compile("project = '((?:[^'\\\\]|\\\\.)*)'");

	/** An update date condition of a JQL query. */
	private static final Pattern JQL_UPDATED = Pattern.compile("updated >= (\\d{4}-\\d\\d-\\d\\d)");

	/** Creates a server on the loopback address (port 0 for a free one); {@link #start()} starts it. */
	public JiraStandInServer(File folder, int port) throws IOException {
		super(folder, port);
	}

	/** Starts the server: <code>JiraStandInServer &lt;folder&gt; &lt;port&gt;</code>. */
	public static void main(String[] args) throws IOException {
		run(args, "JiraStandInServer", JiraStandInServer::new);
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String user = authenticatedUser(exchange);
		if (user == null) {
			exchange.getResponseHeaders().set("X-Seraph-LoginReason", "AUTHENTICATED_FAILED");
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"protected-area\"");
			sendErrors(exchange, 401, "You are not authenticated. Authentication required to perform this operation.");
			return;
		}
		exchange.getResponseHeaders().set("X-AUSERNAME", URLEncoder.encode(user, StandardCharsets.UTF_8));
		String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
		Map<String, String> query = query(exchange);
		if (path.equals("rest/api/2/project")) {
			ArrayNode projects = JSON.createArrayNode();
			Properties names = loadProperties(new File(folder, "projects.properties"));
			names.stringPropertyNames().stream().sorted()
					.forEach(key -> projects.addObject().put("key", key).put("name", names.getProperty(key)));
			sendJson(exchange, 200, projects);
		} else if (path.equals("rest/api/2/field")) {
			sendJson(exchange, 200, fields());
		} else if (path.equals("rest/api/2/mypermissions")) {
			Set<String> held = new HashSet<>(Arrays.asList(
					loadProperties(new File(folder, "permissions.properties")).getProperty(user, "").split(",")));
			ObjectNode permissions = JSON.createObjectNode();
			ObjectNode map = permissions.putObject("permissions");
			for (String permission : exchange.getRequestURI().getQuery().split("&")) {
				if (permission.startsWith("permissions=")) {
					String key = permission.substring("permissions=".length());
					map.putObject(key).put("id", key).put("key", key).put("havePermission", held.contains(key));
				}
			}
			sendJson(exchange, 200, permissions);
		} else if (path.equals("rest/api/2/search")) {
			sendJson(exchange, 200, search(query));
		} else if (path.startsWith("rest/api/2/issue/")) {
			handleIssue(exchange, path.substring("rest/api/2/issue/".length()));
		} else {
			sendErrors(exchange, 404, "Unknown resource " + path);
		}
	}

	/** Reads or updates one issue. */
	private void handleIssue(HttpExchange exchange, String key) throws IOException {
		File file = new File(folder, "issues/" + key + ".json");
		if (key.contains("/") || !file.isFile()) {
			sendErrors(exchange, 404, "Issue Does Not Exist");
			return;
		}
		ObjectNode issue = readIssue(file);
		if (!exchange.getRequestMethod().equals("PUT")) {
			sendJson(exchange, 200, issue);
			return;
		}
		JsonNode update = readJson(exchange);
		ObjectNode fields = (ObjectNode) issue.get("fields");
		// Fields under fields are written as sent, without checks, and no changelog entry is
		// added. Jira also applies the update operations and records each change in the history.
		update.path("fields").fields().forEachRemaining(field -> fields.set(field.getKey(), field.getValue()));
		fields.put("updated", DATE.format(ZonedDateTime.now()));
		issue.remove("id");
		writeJson(file, issue);
		appendRecord(new File(folder, "issues/" + key + ".updates.json"), update);
		send(exchange, 204, "application/json", new byte[0]);
	}

	/** Answers a JQL search for issues of projects updated since a day, paged by startAt and maxResults. */
	private ObjectNode search(Map<String, String> query) throws IOException {
		// Only project and updated conditions are read from the JQL and the rest is ignored. Jira
		// applies the whole query and rejects one it cannot parse.
		String jql = query.getOrDefault("jql", "");
		Properties projectNames = loadProperties(new File(folder, "projects.properties"));
		Set<String> projects = new HashSet<>();
		Matcher projectMatcher = JQL_PROJECT.matcher(jql);
		while (projectMatcher.find()) {
			String project = projectMatcher.group(1).replace("\\'", "'").replace("\\\\", "\\");
			projects.add(project);
			projectNames.stringPropertyNames().stream().filter(key -> projectNames.getProperty(key).equals(project))
					.forEach(projects::add);
		}
		Matcher updatedMatcher = JQL_UPDATED.matcher(jql);
		LocalDate updatedSince = updatedMatcher.find() ? LocalDate.parse(updatedMatcher.group(1)) : null;

		List<ObjectNode> matching = new ArrayList<>();
		File[] files = new File(folder, "issues").listFiles(file -> file.getName().matches("[^.]+\\.json"));
		for (File file : files == null ? new File[0] : files) {
			ObjectNode issue = readIssue(file);
			String key = issue.get("key").asText();
			String updated = issue.path("fields").path("updated").asText();
			if ((projects.isEmpty() || projects.contains(key.substring(0, key.lastIndexOf('-'))))
					&& (updatedSince == null || !OffsetDateTime.parse(updated, DATE).toLocalDate().isBefore(updatedSince))) {
				matching.add(issue);
			}
		}
		matching.sort(Comparator.comparing(issue -> issue.get("key").asText()));

		int startAt = Integer.parseInt(query.getOrDefault("startAt", "0"));
		int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "50"));
		List<String> fields = query.containsKey("fields") ? Arrays.asList(query.get("fields").split(",")) : null;
		boolean changelog = query.getOrDefault("expand", "").contains("changelog");
		ObjectNode result = JSON.createObjectNode();
		result.put("startAt", startAt).put("maxResults", maxResults).put("total", matching.size());
		ArrayNode issues = result.putArray("issues");
		for (int i = startAt; i < matching.size() && i < startAt + maxResults; i++) {
			ObjectNode issue = matching.get(i);
			if (fields != null) {
				((ObjectNode) issue.get("fields")).retain(fields);
			}
			if (!changelog) {
				issue.remove("changelog");
			}
			issues.add(issue);
		}
		return result;
	}

	/** Lists the custom fields of fields.json and, as system fields, the other fields used by issues. */
	private ArrayNode fields() throws IOException {
		File file = new File(folder, "fields.json");
		ArrayNode fields = file.isFile() ? (ArrayNode) JSON.readTree(file)
				: JSON.createArrayNode();
		Set<String> known = new HashSet<>();
		fields.forEach(field -> known.add(field.path("id").asText()));
		File[] issues = new File(folder, "issues").listFiles(issue -> issue.getName().matches("[^.]+\\.json"));
		for (File issue : issues == null ? new File[0] : issues) {
			readIssue(issue).path("fields").fieldNames().forEachRemaining(name -> {
				if (known.add(name)) {
					fields.addObject().put("id", name).put("name", name).put("custom", false);
				}
			});
		}
		return fields;
	}

	/** Reads an issue, giving it the id Jira would (the number of its key). */
	private static ObjectNode readIssue(File file) throws IOException {
		ObjectNode issue = (ObjectNode) JSON.readTree(file);
		String key = issue.get("key").asText();
		// The id here is the number of the key. In Jira an issue's id is its own number,
		// independent of its key.
		issue.put("id", key.substring(key.lastIndexOf('-') + 1));
		return issue;
	}

	/** Sends errors in Jira's JSON form. */
	private static void sendErrors(HttpExchange exchange, int status, String message) throws IOException {
		ObjectNode errors = JSON.createObjectNode();
		errors.putArray("errorMessages").add(message);
		errors.putObject("errors");
		sendJson(exchange, status, errors);
	}
}
