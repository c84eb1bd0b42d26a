// Stand-in of a GitLab server (REST API v4 and Git over HTTP), which cannot be had here: it answers the
// calls of the project's GitLab client (projects, hooks, merge requests, their changes and
// discussions) from the data in a folder, and records the hooks, descriptions and discussions it is
// sent.
package com.gitlab.standin;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Repository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.standin.common.GitHostingStandInServer;
import com.sun.net.httpserver.HttpExchange;

/**
 * Serves a GitLab server from a folder:
 * <ul>
 * <li><code>users.properties</code>: <code>user=access token</code>; requests authenticate with a token
 * in the <code>Private-Token</code> header, Git requests with any user and a token as password;</li>
 * <li><code>repositories/&lt;group&gt;/&lt;project&gt;</code>: the Git repositories (projects), cloned
 * from <code>&lt;URL&gt;/&lt;group&gt;/&lt;project&gt;.git</code>;</li>
 * <li><code>merge_requests/&lt;group&gt;/&lt;project&gt;/&lt;iid&gt;.properties</code>:
 * <code>title</code>, <code>description</code>, <code>source_branch</code>,
 * <code>target_branch</code>, <code>state</code> (default opened); commits and changes come from the
 * branches.</li>
 * </ul>
 * Written: descriptions go back into the merge request's file, discussions to
 * <code>merge_requests/&lt;group&gt;/&lt;project&gt;/&lt;iid&gt;/discussions.json</code>, hooks to
 * <code>hooks/&lt;group&gt;/&lt;project&gt;.json</code>.
 */
public class GitLabStandInServer extends GitHostingStandInServer {

	/** Prefix of the project calls of the REST API. */
	private static final String PROJECTS = "/api/v4/projects/";

	/** Constructor. */
	public GitLabStandInServer(File folder, int port) throws IOException {
		super(folder, port);
	}

	/** Starts the server: <code>GitLabStandInServer &lt;folder&gt; &lt;port&gt;</code>. */
	public static void main(String[] args) throws IOException {
		run(args, "GitLabStandInServer", GitLabStandInServer::new);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean mayReadRepository(String repositoryName, String user, String password) {
		return isToken(password);
	}

	/** Returns whether the token belongs to a user. */
	private boolean isToken(String token) {
		try {
			return token != null && readProperties("users.properties").containsValue(token);
		} catch (IOException e) {
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void handleApi(HttpExchange exchange, String path) throws IOException {
		String rawPath = exchange.getRequestURI().getRawPath();
		if (!rawPath.startsWith(PROJECTS)) {
			sendMessage(exchange, 404, "404 Not Found");
			return;
		}
		// Only the Private-Token header is read. GitLab also takes an Authorization Bearer token
		// or a private_token parameter.
		if (!isToken(exchange.getRequestHeaders().getFirst("Private-Token"))) {
			sendMessage(exchange, 401, "401 Unauthorized");
			return;
		}
		List<String> segments = Arrays.asList(rawPath.substring(PROJECTS.length()).split("/"));
		String project = URLDecoder.decode(segments.get(0), StandardCharsets.UTF_8);
		if (!repositoryExists(project)) {
			sendMessage(exchange, 404, "404 Project Not Found");
			return;
		}
		List<String> rest = segments.subList(1, segments.size());
		String method = exchange.getRequestMethod();
		if (rest.isEmpty()) {
			sendJson(exchange, 200, JSON.createObjectNode().put("id", getProjectId(project))
					.put("path_with_namespace", project).put("http_url_to_repo", getUrl() + "/" + project + ".git"));
		} else if (rest.get(0).equals("hooks")) {
			handleHooks(exchange, project, rest);
		} else if (rest.get(0).equals("merge_requests") && rest.size() == 1) {
			String state = query(exchange).get("state");
			ArrayNode result = JSON.createArrayNode();
			// Every merge request comes back in one answer, and GitLab's page and per_page are
			// ignored.
			for (int iid : listNumbered("merge_requests/" + project)) {
				JsonNode mergeRequest = getMergeRequest(project, iid, false);
				// The query's state is compared as it is, so state=all matches nothing here,
				// whereas GitLab then returns every state.
				if (state == null || state.equals(mergeRequest.get("state").asText())) {
					result.add(mergeRequest);
				}
			}
			sendJson(exchange, 200, result);
		} else if (rest.get(0).equals("merge_requests")
				&& new File(folder, mergeRequestPath(project, rest.get(1)) + ".properties").isFile()) {
			handleMergeRequest(exchange, project, Integer.parseInt(rest.get(1)), rest.subList(2, rest.size()), method);
		} else {
			sendMessage(exchange, 404, "404 Not Found");
		}
	}

	/** Returns the ID of a project. */
	private static int getProjectId(String project) {
		return project.hashCode() & 0x7fffffff;
	}

	/** Returns the path of a merge request's file, without extension. */
	private static String mergeRequestPath(String project, Object iid) {
		return "merge_requests/" + project + "/" + iid;
	}

	/** Lists, creates or updates the hooks of a project. */
	private void handleHooks(HttpExchange exchange, String project, List<String> rest) throws IOException {
		String path = "hooks/" + project + ".json";
		ArrayNode hooks = readRecords(path);
		String method = exchange.getRequestMethod();
		if (method.equals("GET")) {
			sendJson(exchange, 200, hooks);
			return;
		}
		ObjectNode hook = (ObjectNode) readJson(exchange);
		if (method.equals("POST")) {
			hook.put("id", hooks.size() + 1);
			hooks.add(hook);
		} else {
			int id = Integer.parseInt(rest.get(1));
			if (id < 1 || id > hooks.size()) {
				sendMessage(exchange, 404, "404 Not found");
				return;
			}
			hook.put("id", id);
			hooks.set(id - 1, hook);
		}
		writeRecords(path, hooks);
		sendJson(exchange, method.equals("POST") ? 201 : 200, hook);
	}

	/** Answers the calls on an existing merge request. */
	private void handleMergeRequest(HttpExchange exchange, String project, int iid, List<String> rest, String method)
			throws IOException {
		String discussionsPath = mergeRequestPath(project, iid) + "/discussions.json";
		if (rest.isEmpty() && method.equals("PUT")) {
			Properties properties = readProperties(mergeRequestPath(project, iid) + ".properties");
			// Only a form-encoded body is read, while GitLab also accepts JSON here.
			Map<String, String> form = parseForm(readBody(exchange));
			if (form.containsKey("description")) {
				properties.setProperty("description", form.get("description"));
			}
			writeProperties(mergeRequestPath(project, iid) + ".properties", properties);
			sendJson(exchange, 200, getMergeRequest(project, iid, false));
		} else if (rest.isEmpty() || rest.equals(List.of("changes"))) {
			sendJson(exchange, 200, getMergeRequest(project, iid, !rest.isEmpty()));
		} else if (rest.equals(List.of("discussions")) && method.equals("GET")) {
			sendJson(exchange, 200, readRecords(discussionsPath));
		} else if (rest.equals(List.of("discussions")) && method.equals("POST")) {
			ObjectNode note = (ObjectNode) readJson(exchange);
			ArrayNode discussions = readRecords(discussionsPath);
			note.put("id", discussions.size() + 1).put("updated_at", OffsetDateTime.now().toString())
					.put("resolved", false).remove("username");
			note.putObject("author").put("username", getUser(exchange));
			ObjectNode discussion = JSON.createObjectNode().put("id", UUID.randomUUID().toString().replace("-", ""));
			discussion.putArray("notes").add(note);
			discussions.add(discussion);
			writeRecords(discussionsPath, discussions);
			sendJson(exchange, 201, discussion);
		} else if (rest.size() == 2 && rest.get(0).equals("discussions") && method.equals("PUT")) {
			ArrayNode discussions = readRecords(discussionsPath);
			for (JsonNode discussion : discussions) {
				if (discussion.get("id").asText().equals(rest.get(1))) {
					for (JsonNode note : discussion.get("notes")) {
						((ObjectNode) note).put("resolved", Boolean.parseBoolean(query(exchange).get("resolved")));
					}
					writeRecords(discussionsPath, discussions);
					sendJson(exchange, 200, discussion);
					return;
				}
			}
			sendMessage(exchange, 404, "404 Not found");
		} else if (rest.size() == 2 && rest.get(0).equals("notes") && method.equals("DELETE")) {
			ArrayNode discussions = readRecords(discussionsPath);
			for (int i = 0; i < discussions.size(); i++) {
				if (discussions.get(i).get("notes").get(0).get("id").asText().equals(rest.get(1))) {
					discussions.remove(i);
					writeRecords(discussionsPath, discussions);
					sendStatus(exchange, 204);
					return;
				}
			}
			sendMessage(exchange, 404, "404 Not found");
		} else {
			sendMessage(exchange, 404, "404 Not Found");
		}
	}

	/** Returns the user of the request's token. */
	private String getUser(HttpExchange exchange) throws IOException {
		Properties users = readProperties("users.properties");
		String token = exchange.getRequestHeaders().getFirst("Private-Token");
		return users.stringPropertyNames().stream().filter(user -> users.getProperty(user).equals(token)).findFirst()
				.orElse(null);
	}

	/** Returns the JSON of a merge request, with its changes if asked for. */
	private JsonNode getMergeRequest(String project, int iid, boolean withChanges) throws IOException {
		Properties properties = readProperties(mergeRequestPath(project, iid) + ".properties");
		int projectId = getProjectId(project);
		ObjectNode mergeRequest = JSON.createObjectNode().put("id", projectId * 1000 + iid).put("iid", iid)
				.put("project_id", projectId).put("title", properties.getProperty("title"))
				.put("description", properties.getProperty("description", ""))
				.put("state", properties.getProperty("state", "opened")).put("source_project_id", projectId)
				.put("target_project_id", projectId).put("source_branch", properties.getProperty("source_branch"))
				.put("target_branch", properties.getProperty("target_branch"));
		try (Repository repository = openRepository(project)) {
			String head = resolveBranch(repository, properties.getProperty("source_branch"));
			String target = resolveBranch(repository, properties.getProperty("target_branch"));
			mergeRequest.put("sha", head);
			if (head == null || target == null) {
				return mergeRequest;
			}
			String base = getMergeBase(repository, head, target);
			mergeRequest.putObject("diff_refs").put("base_sha", base).put("start_sha", target).put("head_sha", head);
			if (withChanges) {
				ArrayNode changes = mergeRequest.putArray("changes");
				for (Map.Entry<DiffEntry, String> change : diff(repository, base, head).entrySet()) {
					DiffEntry entry = change.getKey();
					String oldPath = entry.getChangeType() == DiffEntry.ChangeType.ADD ? entry.getNewPath()
							: entry.getOldPath();
					String newPath = entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath()
							: entry.getNewPath();
					String diff = change.getValue();
					// GitLab's diff starts at the first hunk
					int hunk = diff.indexOf("@@");
					changes.addObject().put("old_path", oldPath).put("new_path", newPath)
							.put("diff", hunk < 0 ? "" : diff.substring(hunk))
							.put("new_file", entry.getChangeType() == DiffEntry.ChangeType.ADD)
							.put("deleted_file", entry.getChangeType() == DiffEntry.ChangeType.DELETE)
							.put("renamed_file", entry.getChangeType() == DiffEntry.ChangeType.RENAME);
				}
			}
		}
		return mergeRequest;
	}
}
