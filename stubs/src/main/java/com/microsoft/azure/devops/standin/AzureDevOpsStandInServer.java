// Stands in for an Azure DevOps server (or TFS with Git) on this machine: the REST API of Git
// repositories, pull requests (statuses, description, comment threads), service hook subscriptions and
// work items, and the Git repositories themselves over smart HTTP, all answered from a folder. What
// clients write (statuses, threads, descriptions, subscriptions) is kept in the folder to be read back.
package com.microsoft.azure.devops.standin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.standin.common.StandInServerBase;
import com.microsoft.tfs.core.standin.WorkItemStandIn;
import com.sun.net.httpserver.HttpExchange;

/**
 * Serves an organization (or collection) kept in a folder:
 * <ul>
 * <li><code>&lt;project&gt;/&lt;repository&gt;.git</code>: bare Git repositories, cloned at
 * <code>&lt;organization URL&gt;/&lt;project&gt;/_git/&lt;repository&gt;</code>;</li>
 * <li><code>&lt;project&gt;/&lt;repository&gt;.pullrequests/&lt;id&gt;.properties</code>: pull requests with
 * <code>title</code>, <code>description</code>, <code>source</code> and <code>target</code> (branch names) and
 * <code>status</code> (active, completed, abandoned); the source commit is read from the repository. Statuses and
 * comment threads written by clients go to <code>&lt;id&gt;.statuses.json</code> and
 * <code>&lt;id&gt;.threads.json</code> beside it; a description update rewrites the properties file;</li>
 * <li><code>subscriptions.json</code>: service hook subscriptions written by clients;</li>
 * <li><code>workitems/</code>: work items, see {@link WorkItemStandIn};</li>
 * <li><code>users.properties</code> (optional): <code>user=password</code> (password or personal access token).</li>
 * </ul>
 * Any path may come before the project, e.g. <code>/DefaultCollection/Project/_apis/...</code>.
 */
public class AzureDevOpsStandInServer extends StandInServerBase {

	/** Error of an unknown repository, as the server words it. */
	private static final String REPOSITORY_NOT_FOUND = "TF401019: The Git repository with name or identifier %s does not "
			+ "exist or you do not have permissions for the operation you are attempting.";

	/** The work item part. */
	private final WorkItemStandIn workItems;

	/** Creates a server on the loopback address (port 0 for a free one); {@link #start()} starts it. */
	public AzureDevOpsStandInServer(File folder, int port) throws IOException {
		super(folder, port);
		this.workItems = new WorkItemStandIn(folder);
	}

	/** Starts the server: <code>AzureDevOpsStandInServer &lt;folder&gt; &lt;port&gt;</code>. */
	public static void main(String[] args) throws IOException {
		run(args, "AzureDevOpsStandInServer", AzureDevOpsStandInServer::new);
	}

	@Override
	public URI getUri() {
		return URI.create(getUrl() + "/DefaultCollection");
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		// A personal access token must come with the user name it is listed under in
		// users.properties, whereas Azure DevOps accepts such a token with any user name.
		if (authenticatedUser(exchange) == null) {
			sendUnauthorized(exchange, "azure-devops", "Access Denied: the credentials are not valid.\n");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		if (workItems.handle(exchange, path)) {
			return;
		}
		List<String> segments = new ArrayList<>(Arrays.asList(path.replaceFirst("^/", "").split("/")));
		int gitIndex = segments.indexOf("_git");
		if (gitIndex > 0 && gitIndex + 1 < segments.size()) {
			File repository = repositoryFolder(segments.get(gitIndex - 1), segments.get(gitIndex + 1));
			String rest = String.join("/", segments.subList(gitIndex + 2, segments.size()));
			if (repository != null && serveGit(exchange, repository, rest)) {
				return;
			}
			// A push to git-receive-pack also ends in this 404, where Azure DevOps accepts it.
			sendError(exchange, 404, String.format(REPOSITORY_NOT_FOUND, segments.get(gitIndex + 1)));
			return;
		}
		int apiIndex = segments.indexOf("_apis");
		if (apiIndex < 0) {
			sendError(exchange, 404, "Unknown resource " + path);
			return;
		}
		List<String> api = segments.subList(apiIndex + 1, segments.size());
		String method = exchange.getRequestMethod();
		if (api.size() >= 2 && api.get(0).equals("hooks") && api.get(1).equals("subscriptions")) {
			handleSubscriptions(exchange, api, method);
			return;
		}
		if (apiIndex == 0 || api.size() < 3 || !api.get(0).equals("git")) {
			sendError(exchange, 404, "Unknown resource " + path);
			return;
		}
		String project = segments.get(apiIndex - 1);
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"
				+ String.join("/", segments.subList(0, apiIndex));
		if (api.get(1).equals("pullrequests")) {
			File pullRequest = findPullRequest(project, api.get(2));
			if (pullRequest == null) {
				sendError(exchange, 404, "TF401180: The requested pull request was not found.");
			} else {
				sendJson(exchange, 200, pullRequestJson(pullRequest));
			}
			return;
		}
		File repository = repositoryFolder(project, api.get(2));
		if (repository == null) {
			sendError(exchange, 404, String.format(REPOSITORY_NOT_FOUND, api.get(2)));
			return;
		}
		handleRepository(exchange, project, repository, base, api.subList(3, api.size()), method);
	}

	/** Handles the repository itself and its pull requests. */
	private void handleRepository(HttpExchange exchange, String project, File repository, String base,
			List<String> rest, String method) throws IOException {
		String name = repository.getName().replaceFirst("\\.git$", "");
		if (rest.isEmpty()) {
			ObjectNode json = JSON.createObjectNode();
			json.put("id", id(project + "/" + name)).put("name", name).put("remoteUrl", base + "/_git/" + name);
			json.putObject("project").put("id", id(project)).put("name", project);
			sendJson(exchange, 200, json);
			return;
		}
		File pullRequests = new File(repository.getParentFile(), name + ".pullrequests");
		if (rest.size() == 1 && rest.get(0).equalsIgnoreCase("pullrequests")) {
			ArrayNode active = JSON.createArrayNode();
			// The searchCriteria query parameters are ignored and only active pull requests are
			// listed, whereas Azure DevOps filters by status, branches and more as asked.
			for (File file : propertiesFiles(pullRequests)) {
				ObjectNode pullRequest = pullRequestJson(file);
				if (pullRequest.path("status").asText().equals("active")) {
					active.add(pullRequest);
				}
			}
			sendJson(exchange, 200, valueList(active));
			return;
		}
		File pullRequest = new File(pullRequests, rest.get(1) + ".properties");
		if (!pullRequest.isFile()) {
			sendError(exchange, 404, "TF401180: The requested pull request was not found.");
			return;
		}
		String id = rest.get(1);
		String last = rest.get(rest.size() - 1);
		if (rest.size() == 2 && method.equals("PATCH")) {
			Properties properties = loadProperties(pullRequest);
			properties.setProperty("description", readJson(exchange).path("description").asText());
			storeProperties(pullRequest, properties);
			sendJson(exchange, 200, pullRequestJson(pullRequest));
		} else if (rest.size() == 3 && last.equals("statuses") && method.equals("POST")) {
			File statuses = new File(pullRequests, id + ".statuses.json");
			ObjectNode status = (ObjectNode) readJson(exchange);
			status.put("id", readRecords(statuses).size() + 1);
			appendRecord(statuses, status);
			sendJson(exchange, 200, status);
		} else if (rest.size() == 3 && last.equals("threads")) {
			handleThreads(exchange, new File(pullRequests, id + ".threads.json"), method);
		} else if (rest.size() == 6 && rest.get(2).equals("threads") && method.equals("DELETE")) {
			deleteComment(exchange, new File(pullRequests, id + ".threads.json"), Integer.parseInt(rest.get(3)),
					Integer.parseInt(last));
		} else {
			sendError(exchange, 404, "Unknown resource " + exchange.getRequestURI().getPath());
		}
	}

	/** Lists the threads of a pull request or adds one, numbering it and its comments. */
	private static void handleThreads(HttpExchange exchange, File threadsFile, String method) throws IOException {
		ArrayNode threads = readRecords(threadsFile);
		if (!method.equals("POST")) {
			sendJson(exchange, 200, valueList(threads));
			return;
		}
		ObjectNode thread = (ObjectNode) readJson(exchange);
		thread.put("id", threads.size() + 1);
		thread.put("isDeleted", false);
		int commentId = 1;
		for (JsonNode comment : thread.withArray("comments")) {
			((ObjectNode) comment).put("id", commentId++);
			((ObjectNode) comment).put("isDeleted", false);
		}
		appendRecord(threadsFile, thread);
		sendJson(exchange, 200, thread);
	}

	/** Marks a comment as deleted, and its thread once all its comments are. */
	private static void deleteComment(HttpExchange exchange, File threadsFile, int threadId, int commentId)
			throws IOException {
		ArrayNode threads = readRecords(threadsFile);
		for (JsonNode thread : threads) {
			if (thread.path("id").asInt() != threadId) {
				continue;
			}
			boolean allDeleted = true;
			for (JsonNode comment : thread.path("comments")) {
				if (comment.path("id").asInt() == commentId) {
					((ObjectNode) comment).put("isDeleted", true);
				}
				allDeleted &= comment.path("isDeleted").asBoolean();
			}
			((ObjectNode) thread).put("isDeleted", allDeleted);
			writeJson(threadsFile, threads);
			send(exchange, 200, "application/json", new byte[0]);
			return;
		}
		sendError(exchange, 404, "The comment thread " + threadId + " does not exist.");
	}

	/** Lists, adds or replaces service hook subscriptions. */
	private void handleSubscriptions(HttpExchange exchange, List<String> api, String method) throws IOException {
		File file = new File(folder, "subscriptions.json");
		ArrayNode subscriptions = readRecords(file);
		if (method.equals("GET")) {
			sendJson(exchange, 200, valueList(subscriptions));
			return;
		}
		ObjectNode subscription = (ObjectNode) readJson(exchange);
		if (method.equals("PUT") && api.size() == 3) {
			for (int i = 0; i < subscriptions.size(); i++) {
				// A PUT with an id that no subscription has replaces nothing yet still answers
				// 200, where Azure DevOps answers an unknown subscription id with an error.
				if (subscriptions.get(i).path("id").asText().equals(api.get(2))) {
					subscription.put("id", api.get(2));
					subscriptions.set(i, subscription);
				}
			}
		} else {
			subscription.put("id", UUID.randomUUID().toString());
			subscriptions.add(subscription);
		}
		writeJson(file, subscriptions);
		sendJson(exchange, 200, subscription);
	}

	/** Builds the JSON of the pull request in the file, with the commit its source branch points to. */
	private static ObjectNode pullRequestJson(File file) throws IOException {
		Properties properties = loadProperties(file);
		String repositoryName = file.getParentFile().getName().replaceFirst("\\.pullrequests$", "");
		ObjectNode json = JSON.createObjectNode();
		json.put("pullRequestId", Integer.parseInt(file.getName().replace(".properties", "")));
		json.put("status", properties.getProperty("status", "active"));
		json.put("title", properties.getProperty("title", ""));
		json.put("description", properties.getProperty("description", ""));
		json.put("sourceRefName", "refs/heads/" + properties.getProperty("source"));
		json.put("targetRefName", "refs/heads/" + properties.getProperty("target"));
		File gitDir = new File(file.getParentFile().getParentFile(), repositoryName + ".git");
		try (Repository repository = new FileRepositoryBuilder().setGitDir(gitDir).setMustExist(true).build()) {
			ObjectId head = repository.resolve("refs/heads/" + properties.getProperty("source"));
			if (head != null) {
				json.putObject("lastMergeSourceCommit").put("commitId", head.name());
			}
		}
		json.putObject("repository").put("name", repositoryName);
		return json;
	}

	/** Finds the pull request with the given id in any repository of the project. */
	private File findPullRequest(String project, String id) {
		File[] repositories = new File(folder, project).listFiles(file -> file.getName().endsWith(".pullrequests"));
		if (repositories != null) {
			for (File pullRequests : repositories) {
				File file = new File(pullRequests, id + ".properties");
				if (file.isFile()) {
					return file;
				}
			}
		}
		return null;
	}

	/** Returns the repository folder of the project with the given name or id, or null if there is none. */
	private File repositoryFolder(String project, String nameOrId) {
		File[] repositories = new File(folder, project).listFiles(file -> file.getName().endsWith(".git"));
		if (repositories != null) {
			for (File repository : repositories) {
				String name = repository.getName().replaceFirst("\\.git$", "");
				if (name.equalsIgnoreCase(nameOrId) || id(project + "/" + name).equals(nameOrId)) {
					return repository;
				}
			}
		}
		return null;
	}

	/** Lists the pull request files of the folder. */
	private static List<File> propertiesFiles(File directory) {
		File[] files = directory.listFiles(file -> file.getName().endsWith(".properties"));
		return files == null ? new ArrayList<>() : Arrays.asList(files);
	}

	/** A stable id (UUID) derived from a name, as the server gives each project and repository an id. */
	private static String id(String name) {
		return UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** Wraps the values as the API's <code>{count, value}</code> list. */
	private static ObjectNode valueList(ArrayNode values) {
		ObjectNode list = JSON.createObjectNode();
		list.put("count", values.size());
		list.set("value", values);
		return list;
	}

	/** Sends an error in the server's JSON form. */
	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		ObjectNode error = JSON.createObjectNode();
		error.put("message", message);
		sendJson(exchange, status, error);
	}
}
