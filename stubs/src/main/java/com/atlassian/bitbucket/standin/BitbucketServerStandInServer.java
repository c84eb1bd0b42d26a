// Stand-in of a Bitbucket Server (REST API 1.0, build status API and Git over HTTP), which cannot be had
// here: it answers the calls of the project's Bitbucket Server client (repositories, web hooks, pull
// requests with their changes, diffs, comments and participants, build statuses) from the data in a
// folder, and records what it is sent.
package com.atlassian.bitbucket.standin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.standin.common.GitHostingStandInServer;
import com.sun.net.httpserver.HttpExchange;

/**
 * Serves a Bitbucket Server from a folder:
 * <ul>
 * <li><code>users.properties</code>: <code>user=password</code> for Basic authentication (REST and
 * Git);</li>
 * <li><code>server.properties</code>: <code>version</code> of the server;</li>
 * <li><code>repositories/&lt;project key&gt;/&lt;slug&gt;</code> (lower case): the Git repositories,
 * cloned from <code>&lt;URL&gt;/scm/&lt;key&gt;/&lt;slug&gt;.git</code>;</li>
 * <li><code>pull-requests/&lt;key&gt;/&lt;slug&gt;/&lt;id&gt;.properties</code>: <code>title</code>,
 * <code>description</code>, <code>from</code> and <code>to</code> branch, <code>state</code> (default
 * OPEN), <code>version</code> (default 0); commits, changes and diffs come from the branches.</li>
 * </ul>
 * Written: descriptions go back into the pull request's file (raising its version), comments to
 * <code>pull-requests/&lt;key&gt;/&lt;slug&gt;/&lt;id&gt;/comments.json</code>, reviews to
 * <code>.../&lt;id&gt;/participants.json</code>, web hooks to
 * <code>webhooks/&lt;key&gt;/&lt;slug&gt;.json</code> and build statuses to
 * <code>build-status/&lt;commit&gt;.json</code>. The build statuses are read back by GET of their commit, and a
 * pull request's reviewers are the users' last reviews.
 */
public class BitbucketServerStandInServer extends GitHostingStandInServer {

	/** Prefix of the REST API. */
	private static final String API = "/rest/api/1.0/";

	/** Prefix of the build status API. */
	private static final String BUILD_STATUS = "/rest/build-status/1.0/commits/";

	/** Header of a hunk of a unified diff. */
	private static final Pattern HUNK_HEADER = Pattern.compile("@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@.*");

	/** Constructor. */
	public BitbucketServerStandInServer(File folder, int port) throws IOException {
		super(folder, port);
	}

	/** Starts the server: <code>BitbucketServerStandInServer &lt;folder&gt; &lt;port&gt;</code>. */
	public static void main(String[] args) throws IOException {
		run(args, "BitbucketServerStandInServer", BitbucketServerStandInServer::new);
	}

	/** {@inheritDoc} */
	@Override
	protected String gitRepositoryName(String urlPath) {
		return urlPath.replaceFirst("^scm/", "").toLowerCase(Locale.ROOT);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean mayReadRepository(String repositoryName, String user, String password) {
		try {
			// Any user listed in users.properties with the matching password may read every
			// repository, since repositoryName is ignored; Bitbucket Server checks the user's
			// permissions on each repository.
			return password.equals(readProperties("users.properties").getProperty(user));
		} catch (IOException e) {
			return false;
		}
	}

	/** Answers with Bitbucket's error format. */
	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		ObjectNode body = JSON.createObjectNode();
		body.putArray("errors").addObject().put("message", message);
		sendJson(exchange, status, body);
	}

	/** Answers with one page holding all the values. */
	private static void sendPage(HttpExchange exchange, ArrayNode values, ObjectNode page) throws IOException {
		// All values go out in one page that starts at 0 and has isLastPage set to true, and any
		// start or limit query parameters are ignored; Bitbucket Server pages its results, 25 per
		// page by default, and gives nextPageStart while more remain.
		page.set("values", values);
		page.put("size", values.size()).put("isLastPage", true).put("start", 0);
		sendJson(exchange, 200, page);
	}

	/** {@inheritDoc} */
	@Override
	protected void handleApi(HttpExchange exchange, String path) throws IOException {
		String[] credentials = getBasicCredentials(exchange);
		if (credentials == null || !mayReadRepository(null, credentials[0], credentials[1])) {
			sendError(exchange, 401, "Authentication failed. Please check your credentials and try again.");
		} else if (path.equals(API + "application-properties")) {
			sendJson(exchange, 200, Map.of("version", readProperties("server.properties").getProperty("version")));
		} else if (path.startsWith(BUILD_STATUS) && exchange.getRequestMethod().equals("POST")) {
			appendRecord("build-status/" + path.substring(BUILD_STATUS.length()) + ".json", readJson(exchange));
			sendStatus(exchange, 204);
		} else if (path.startsWith(BUILD_STATUS)) {
			sendPage(exchange, readRecords("build-status/" + path.substring(BUILD_STATUS.length()) + ".json"),
					JSON.createObjectNode());
		} else if (path.startsWith(API + "projects/")) {
			List<String> segments = Arrays.asList(path.substring(API.length() + "projects/".length()).split("/"));
			String repository = segments.size() < 3 ? ""
					: (segments.get(0) + "/" + segments.get(2)).toLowerCase(Locale.ROOT);
			if (!segments.get(1).equals("repos") || !repositoryExists(repository)) {
				sendError(exchange, 404, "Repository " + repository + " does not exist.");
			} else {
				handleRepository(exchange, repository, segments.subList(3, segments.size()), credentials[0]);
			}
		} else {
			sendError(exchange, 404, "Not found");
		}
	}

	/** Answers the calls on an existing repository. */
	private void handleRepository(HttpExchange exchange, String repository, List<String> rest, String user)
			throws IOException {
		String method = exchange.getRequestMethod();
		if (rest.isEmpty()) {
			String slug = repository.split("/")[1];
			ObjectNode result = JSON.createObjectNode().put("slug", slug).put("name", slug);
			result.putObject("project").put("key", repository.split("/")[0].toUpperCase(Locale.ROOT));
			result.putObject("links").putArray("clone").addObject().put("name", "http").put("href",
					getUrl() + "/scm/" + repository + ".git");
			sendJson(exchange, 200, result);
		} else if (rest.get(0).equals("webhooks")) {
			handleWebHooks(exchange, repository, rest, method);
		} else if (rest.equals(List.of("pull-requests"))) {
			Map<String, String> query = query(exchange);
			String state = query.getOrDefault("state", "OPEN");
			ArrayNode values = JSON.createArrayNode();
			for (int id : listNumbered("pull-requests/" + repository)) {
				JsonNode pullRequest = getPullRequest(repository, id);
				if ((state.equals("ALL") || state.equals(pullRequest.get("state").asText())) && (query.get("at") == null
						|| query.get("at").equals(pullRequest.get("fromRef").get("id").asText()))) {
					values.add(pullRequest);
				}
			}
			sendPage(exchange, values, JSON.createObjectNode());
		} else if (rest.get(0).equals("pull-requests")
				&& new File(folder, "pull-requests/" + repository + "/" + rest.get(1) + ".properties").isFile()) {
			handlePullRequest(exchange, repository, Integer.parseInt(rest.get(1)), rest.subList(2, rest.size()), user);
		} else {
			sendError(exchange, 404, "Not found");
		}
	}

	/** Lists, creates or updates the web hooks of a repository. */
	private void handleWebHooks(HttpExchange exchange, String repository, List<String> rest, String method)
			throws IOException {
		String path = "webhooks/" + repository + ".json";
		ArrayNode hooks = readRecords(path);
		if (method.equals("GET")) {
			sendPage(exchange, hooks, JSON.createObjectNode());
			return;
		}
		ObjectNode hook = (ObjectNode) readJson(exchange);
		int id = method.equals("POST") ? hooks.size() + 1 : Integer.parseInt(rest.get(1));
		hook.put("id", id);
		if (method.equals("POST")) {
			hooks.add(hook);
		} else if (id >= 1 && id <= hooks.size()) {
			hooks.set(id - 1, hook);
		} else {
			sendError(exchange, 404, "Webhook " + id + " does not exist.");
			return;
		}
		writeRecords(path, hooks);
		sendJson(exchange, method.equals("POST") ? 201 : 200, hook);
	}

	/** Answers the calls on an existing pull request. */
	private void handlePullRequest(HttpExchange exchange, String repository, int id, List<String> rest, String user)
			throws IOException {
		String method = exchange.getRequestMethod();
		String path = "pull-requests/" + repository + "/" + id;
		if (rest.isEmpty() && method.equals("PUT")) {
			Properties properties = readProperties(path + ".properties");
			JsonNode update = readJson(exchange);
			int version = Integer.parseInt(properties.getProperty("version", "0"));
			if (update.path("version").asInt(-1) != version) {
				sendError(exchange, 409,
						"You are attempting to modify a pull request based on out-of-date information.");
				return;
			}
			// Only the description is taken from the update, so a new title or new reviewers in
			// the request body are dropped; Bitbucket Server applies those fields as well.
			properties.setProperty("description", update.path("description").asText(""));
			properties.setProperty("version", Integer.toString(version + 1));
			writeProperties(path + ".properties", properties);
			sendJson(exchange, 200, getPullRequest(repository, id));
		} else if (rest.isEmpty()) {
			sendJson(exchange, 200, getPullRequest(repository, id));
		} else if (rest.get(0).equals("participants") && method.equals("PUT")) {
			ObjectNode review = (ObjectNode) readJson(exchange);
			review.putObject("user").put("name", rest.get(1)).put("slug", rest.get(1));
			appendRecord(path + "/participants.json", review);
			sendJson(exchange, 200, review);
		} else if (rest.equals(List.of("comments")) && method.equals("POST")) {
			ObjectNode comment = (ObjectNode) readJson(exchange);
			comment.put("id", readRecords(path + "/comments.json").size() + 1).put("version", 0);
			comment.putObject("author").put("name", user);
			appendRecord(path + "/comments.json", comment);
			sendJson(exchange, 201, comment);
		} else if (rest.equals(List.of("comments"))) {
			String filePath = query(exchange).get("path");
			ArrayNode values = JSON.createArrayNode();
			for (JsonNode comment : readRecords(path + "/comments.json")) {
				if (!comment.path("deleted").asBoolean()
						&& (filePath == null || filePath.equals(comment.path("anchor").path("path").asText()))) {
					values.add(comment);
				}
			}
			sendPage(exchange, values, JSON.createObjectNode());
		} else if (rest.size() == 2 && rest.get(0).equals("comments") && method.equals("DELETE")) {
			deleteComment(exchange, path + "/comments.json", Integer.parseInt(rest.get(1)));
		} else if (rest.equals(List.of("changes")) || rest.equals(List.of("diff"))) {
			sendChangesOrDiff(exchange, repository, id, rest.get(0).equals("diff"));
		} else {
			sendError(exchange, 404, "Not found");
		}
	}

	/** Marks a comment as deleted if the request names its current version. */
	private void deleteComment(HttpExchange exchange, String commentsPath, int commentId) throws IOException {
		ArrayNode comments = readRecords(commentsPath);
		if (commentId < 1 || commentId > comments.size() || comments.get(commentId - 1).path("deleted").asBoolean()) {
			sendError(exchange, 404, "Comment " + commentId + " does not exist.");
		} else if (!query(exchange).getOrDefault("version", "")
				.equals(comments.get(commentId - 1).get("version").asText())) {
			sendError(exchange, 409, "You are attempting to modify a comment based on out-of-date information.");
		} else {
			((ObjectNode) comments.get(commentId - 1)).put("deleted", true);
			writeRecords(commentsPath, comments);
			sendStatus(exchange, 204);
		}
	}

	/** Returns the JSON of a pull request. */
	private JsonNode getPullRequest(String repository, int id) throws IOException {
		Properties properties = readProperties("pull-requests/" + repository + "/" + id + ".properties");
		ObjectNode pullRequest = JSON.createObjectNode().put("id", id)
				.put("version", Integer.parseInt(properties.getProperty("version", "0")))
				.put("title", properties.getProperty("title"))
				.put("description", properties.getProperty("description", ""))
				.put("state", properties.getProperty("state", "OPEN"));
		try (Repository git = openRepository(repository)) {
			for (String side : List.of("from", "to")) {
				String branch = properties.getProperty(side);
				ObjectNode ref = pullRequest.putObject(side + "Ref").put("id", "refs/heads/" + branch)
						.put("displayId", branch).put("latestCommit", resolveBranch(git, branch));
				ObjectNode repositoryNode = ref.putObject("repository").put("slug", repository.split("/")[1]);
				repositoryNode.putObject("project").put("key", repository.split("/")[0].toUpperCase(Locale.ROOT));
			}
		}
		Map<String, JsonNode> reviews = new LinkedHashMap<>();
		for (JsonNode review : readRecords("pull-requests/" + repository + "/" + id + "/participants.json")) {
			reviews.put(review.get("user").get("name").asText(), review);
		}
		pullRequest.putArray("reviewers").addAll(reviews.values());
		return pullRequest;
	}

	/**
	 * Answers the changed files of a pull request (from its source head to the merge base with the
	 * target) or their diffs in hunks and segments.
	 */
	private void sendChangesOrDiff(HttpExchange exchange, String repository, int id, boolean asDiff)
			throws IOException {
		JsonNode pullRequest = getPullRequest(repository, id);
		String head = pullRequest.get("fromRef").get("latestCommit").asText();
		ArrayNode values = JSON.createArrayNode();
		ObjectNode result = JSON.createObjectNode();
		try (Repository git = openRepository(repository)) {
			String base = getMergeBase(git, head, pullRequest.get("toRef").get("latestCommit").asText());
			result.put("fromHash", head).put("toHash", base);
			for (Map.Entry<DiffEntry, String> change : diff(git, base, head).entrySet()) {
				DiffEntry entry = change.getKey();
				ObjectNode value = values.addObject();
				if (entry.getChangeType() != DiffEntry.ChangeType.DELETE) {
					value.putObject(asDiff ? "destination" : "path").put("toString", entry.getNewPath());
				}
				if (entry.getChangeType() != DiffEntry.ChangeType.ADD) {
					value.putObject(asDiff ? "source" : "srcPath").put("toString", entry.getOldPath());
				}
				if (asDiff) {
					value.set("hunks", toHunks(change.getValue()));
				} else {
					value.put("type", entry.getChangeType().name());
				}
			}
		}
		if (asDiff) {
			result.set("diffs", values);
			sendJson(exchange, 200, result);
		} else {
			sendPage(exchange, values, result);
		}
	}

	/** Converts a unified diff to Bitbucket's hunks of segments of lines. */
	private static ArrayNode toHunks(String diff) {
		ArrayNode hunks = JSON.createArrayNode();
		ArrayNode segments = null;
		ObjectNode segment = null;
		int source = 0;
		int destination = 0;
		for (String line : diff.split("\n")) {
			Matcher matcher = HUNK_HEADER.matcher(line);
			if (matcher.matches()) {
				source = Integer.parseInt(matcher.group(1));
				destination = Integer.parseInt(matcher.group(3));
				segments = hunks.addObject().put("sourceLine", source)
						.put("sourceSpan", matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2)))
						.put("destinationLine", destination)
						.put("destinationSpan", matcher.group(4) == null ? 1 : Integer.parseInt(matcher.group(4)))
						.putArray("segments");
				segment = null;
				continue;
			}
			if (segments == null || line.isEmpty() || "+- ".indexOf(line.charAt(0)) < 0) {
				continue;
			}
			String type = line.charAt(0) == '+' ? "ADDED" : line.charAt(0) == '-' ? "REMOVED" : "CONTEXT";
			if (segment == null || !segment.get("type").asText().equals(type)) {
				segment = segments.addObject().put("type", type);
				segment.putArray("lines");
			}
			((ArrayNode) segment.get("lines")).addObject().put("source", source).put("destination", destination)
					.put("line", line.substring(1));
			if (!type.equals("ADDED")) {
				source++;
			}
			if (!type.equals("REMOVED")) {
				destination++;
			}
		}
		return hunks;
	}
}
