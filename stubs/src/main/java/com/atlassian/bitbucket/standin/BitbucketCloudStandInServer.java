// Stand-in of Bitbucket Cloud (its access-token endpoint, REST API 2.0 and Git over HTTP), which cannot
// be had here: it answers the calls of the project's Bitbucket Cloud client (installation tokens,
// repositories, permissions, pull requests, commits, build statuses) from the data in a folder, and
// records the build statuses it is sent.
package com.atlassian.bitbucket.standin;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.standin.common.GitHostingStandInServer;
import com.sun.net.httpserver.HttpExchange;

/**
 * Serves Bitbucket Cloud from a folder; the site (token endpoint <code>/site/oauth2/access_token</code>)
 * and the API (<code>/2.0/</code>) share the server's URL:
 * <ul>
 * <li><code>app.properties</code>: <code>key</code> of the app, the issuer of its JSON web tokens;</li>
 * <li><code>installations/&lt;client key&gt;.properties</code>: <code>workspace</code> the app is
 * installed on and <code>secret</code> shared with the installation (HS256 key of its tokens); the
 * installation reaches the repositories of its workspace;</li>
 * <li><code>repositories/&lt;workspace&gt;/&lt;slug&gt;</code>: the Git repositories, cloned from
 * <code>&lt;URL&gt;/&lt;workspace&gt;/&lt;slug&gt;.git</code> as <code>x-token-auth</code> with an access
 * token;</li>
 * <li><code>permissions.properties</code>: <code>&lt;workspace&gt;/&lt;slug&gt;=nickname,nickname</code>;</li>
 * <li><code>pullrequests/&lt;workspace&gt;/&lt;slug&gt;/&lt;id&gt;.properties</code>: <code>title</code>,
 * <code>description</code>, <code>source</code> and <code>destination</code> branch, <code>state</code>
 * (default OPEN).</li>
 * </ul>
 * Build statuses posted are recorded in <code>statuses/&lt;workspace&gt;/&lt;slug&gt;/&lt;commit&gt;.json</code>
 * and listed at <code>/2.0/repositories/&lt;workspace&gt;/&lt;slug&gt;/commit/&lt;commit&gt;/statuses</code>.
 */
public class BitbucketCloudStandInServer extends GitHostingStandInServer {

	/** Path of the token endpoint. */
	private static final String TOKEN_PATH = "/site/oauth2/access_token";

	/** Prefix of the REST API. */
	private static final String API = "/2.0/";

	/** Lifetime of access tokens in seconds. */
	private static final int TOKEN_LIFETIME_SECONDS = 3600;

	/** Length of the abbreviated commit hashes in pull requests. */
	private static final int SHORT_HASH_LENGTH = 12;

	/** The workspaces of the issued tokens. */
	private final Map<String, String> workspacesByToken = new ConcurrentHashMap<>();

	/** Expiry of the issued tokens. */
	private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();

	/** Constructor. */
	public BitbucketCloudStandInServer(File folder, int port) throws IOException {
		super(folder, port);
	}

	/** Starts the server: <code>BitbucketCloudStandInServer &lt;folder&gt; &lt;port&gt;</code>. */
	public static void main(String[] args) throws IOException {
		run(args, "BitbucketCloudStandInServer", BitbucketCloudStandInServer::new);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean mayReadRepository(String repositoryName, String user, String password) {
		String workspace = getTokenWorkspace(password);
		return workspace != null && repositoryName.startsWith(workspace + "/");
	}

	/** Returns the workspace of a valid access token, or null. */
	private String getTokenWorkspace(String token) {
		if (token == null || !workspacesByToken.containsKey(token)
				|| tokenExpiry.get(token) < System.currentTimeMillis()) {
			return null;
		}
		return workspacesByToken.get(token);
	}

	/** Answers with Bitbucket Cloud's error format. */
	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		ObjectNode body = JSON.createObjectNode().put("type", "error");
		body.putObject("error").put("message", message);
		sendJson(exchange, status, body);
	}

	/** {@inheritDoc} */
	@Override
	protected void handleApi(HttpExchange exchange, String path) throws IOException {
		if (path.equals(TOKEN_PATH) && exchange.getRequestMethod().equals("POST")) {
			issueToken(exchange);
			return;
		}
		String workspace = getTokenWorkspace(getToken(exchange, "Bearer"));
		if (!path.startsWith(API)) {
			sendError(exchange, 404, "Resource not found");
		} else if (workspace == null) {
			sendError(exchange, 401, "Access token expired or invalid.");
		} else {
			List<String> segments = Arrays.asList(path.substring(API.length()).split("/"));
			if (segments.size() == 2 && segments.get(0).equals("repositories")) {
				sendRepositories(exchange, segments.get(1), workspace);
			} else if (segments.size() == 5 && segments.get(0).equals("workspaces")
					&& segments.get(2).equals("permissions")) {
				sendPermissions(exchange, segments.get(1) + "/" + segments.get(4), workspace);
			} else if (segments.size() >= 4 && segments.get(0).equals("repositories")) {
				String repository = segments.get(1) + "/" + segments.get(2);
				if (!repositoryExists(repository) || !repository.startsWith(workspace + "/")) {
					sendError(exchange, 404, "Repository " + repository + " not found");
				} else {
					handleRepository(exchange, repository, segments.subList(3, segments.size()));
				}
			} else {
				sendError(exchange, 404, "Resource not found");
			}
		}
	}

	/** Issues an access token for a JSON web token signed with an installation's shared secret. */
	private void issueToken(HttpExchange exchange) throws IOException {
		String jwt = getToken(exchange, "JWT");
		String clientKey = null;
		try {
			clientKey = jwt == null ? null : JWT.decode(jwt).getSubject();
		} catch (JWTVerificationException e) {
			// answered as an invalid token below
		}
		Properties installation = readProperties("installations/" + clientKey + ".properties");
		if (clientKey == null || installation.getProperty("secret") == null
				|| !"urn:bitbucket:oauth2:jwt".equals(parseForm(readBody(exchange)).get("grant_type"))) {
			sendJson(exchange, 400, Map.of("error", "invalid_grant", "error_description", "Invalid JWT or grant"));
			return;
		}
		try {
			DecodedJWT verified = JWT.require(Algorithm.HMAC256(installation.getProperty("secret")))
					.withIssuer(readProperties("app.properties").getProperty("key")).build().verify(jwt);
			if (verified.getClaim("qsh").isMissing()) {
				throw new JWTVerificationException("No query string hash");
			}
		} catch (JWTVerificationException e) {
			sendJson(exchange, 401, Map.of("error", "unauthorized_client", "error_description", e.getMessage()));
			return;
		}
		String token = UUID.randomUUID().toString();
		workspacesByToken.put(token, installation.getProperty("workspace"));
		tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L);
		sendJson(exchange, 200, Map.of("access_token", token, "expires_in", TOKEN_LIFETIME_SECONDS,
				"token_type", "bearer", "scopes", "repository pullrequest"));
	}

	/** Lists the repositories of a workspace the token may read. */
	private void sendRepositories(HttpExchange exchange, String owner, String workspace) throws IOException {
		ArrayNode values = JSON.createArrayNode();
		if (owner.equals(workspace)) {
			for (String slug : listRepositories(owner)) {
				ObjectNode repository = values.addObject().put("slug", slug).put("name", slug)
						.put("full_name", owner + "/" + slug);
				repository.putObject("links").putArray("clone").addObject().put("name", "https")
						.put("href", getUrl() + "/" + owner + "/" + slug + ".git");
			}
		}
		// All repositories come in one page whose pagelen is their count, with no "next" link;
		// Bitbucket Cloud pages results at a requested page length.
		sendJson(exchange, 200, JSON.createObjectNode().put("pagelen", values.size()).set("values", values));
	}

	/** Lists the users with explicit permissions on a repository. */
	private void sendPermissions(HttpExchange exchange, String repository, String workspace) throws IOException {
		if (!repositoryExists(repository) || !repository.startsWith(workspace + "/")) {
			sendError(exchange, 404, "Repository " + repository + " not found");
			return;
		}
		ArrayNode values = JSON.createArrayNode();
		for (String nickname : readProperties("permissions.properties").getProperty(repository, "").split(",")) {
			if (!nickname.isEmpty()) {
				// Every listed user is given "write" in this stub, whereas Bitbucket Cloud reports
				// each user's actual permission.
				values.addObject().put("permission", "write").putObject("user").put("nickname", nickname);
			}
		}
		sendJson(exchange, 200, JSON.createObjectNode().set("values", values));
	}

	/** Answers the calls on a repository the token may read. */
	private void handleRepository(HttpExchange exchange, String repository, List<String> rest) throws IOException {
		String pullRequestsPath = "pullrequests/" + repository;
		if (rest.equals(List.of("pullrequests"))) {
			String state = query(exchange).getOrDefault("state", "OPEN");
			ArrayNode values = JSON.createArrayNode();
			for (int id : listNumbered(pullRequestsPath)) {
				JsonNode pullRequest = getPullRequest(repository, id);
				if (state.equals(pullRequest.get("state").asText())) {
					values.add(pullRequest);
				}
			}
			sendJson(exchange, 200, JSON.createObjectNode().set("values", values));
		} else if (rest.size() == 2 && rest.get(0).equals("pullrequests")
				&& new File(folder, pullRequestsPath + "/" + rest.get(1) + ".properties").isFile()) {
			sendJson(exchange, 200, getPullRequest(repository, Integer.parseInt(rest.get(1))));
		} else if (rest.size() == 2 && rest.get(0).equals("commit")) {
			try (Repository git = openRepository(repository)) {
				ObjectId commit = git.resolve(rest.get(1));
				if (commit == null) {
					sendError(exchange, 404, "Commit not found");
				} else {
					sendJson(exchange, 200, Map.of("hash", commit.name()));
				}
			}
		} else if (rest.size() == 4 && rest.get(0).equals("commit") && rest.get(2).equals("statuses")
				&& exchange.getRequestMethod().equals("POST")) {
			ObjectNode status = (ObjectNode) readJson(exchange);
			status.put("type", "build").put("commit", rest.get(1));
			appendRecord("statuses/" + repository + "/" + rest.get(1) + ".json", status);
			sendJson(exchange, 201, status);
		} else if (rest.size() == 3 && rest.get(0).equals("commit") && rest.get(2).equals("statuses")) {
			// All recorded statuses come in one response without paging fields, unlike Bitbucket
			// Cloud's paged lists.
			sendJson(exchange, 200, JSON.createObjectNode().set("values",
					readRecords("statuses/" + repository + "/" + rest.get(1) + ".json")));
		} else {
			sendError(exchange, 404, "Resource not found");
		}
	}

	/** Returns the JSON of a pull request, with abbreviated commit hashes as Bitbucket Cloud gives them. */
	private JsonNode getPullRequest(String repository, int id) throws IOException {
		Properties properties = readProperties("pullrequests/" + repository + "/" + id + ".properties");
		ObjectNode pullRequest = JSON.createObjectNode().put("id", id).put("title", properties.getProperty("title"))
				.put("description", properties.getProperty("description", ""))
				.put("state", properties.getProperty("state", "OPEN"));
		try (Repository git = openRepository(repository)) {
			for (String side : List.of("source", "destination")) {
				String branch = properties.getProperty(side);
				String commit = resolveBranch(git, branch);
				ObjectNode endpoint = pullRequest.putObject(side);
				endpoint.putObject("branch").put("name", branch);
				endpoint.putObject("repository").put("full_name", repository);
				if (commit != null) {
					endpoint.putObject("commit").put("hash", commit.substring(0, SHORT_HASH_LENGTH));
				}
			}
		}
		return pullRequest;
	}
}
