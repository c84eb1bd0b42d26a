// Stand-in of a GitHub Enterprise server (REST API v3 at /api/v3 and Git over HTTP), which cannot be
// had here: it answers the calls of the project's GitHub app client, of the egit GitHub client
// (collaborators, pull requests, issues) and of the project's check-run and meta services from the
// data in a folder, and records the check runs it is sent.
package com.github.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jgit.lib.Repository;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.standin.common.GitHostingStandInServer;
import com.sun.net.httpserver.HttpExchange;

/**
 * Serves a GitHub Enterprise server from a folder:
 * <ul>
 * <li><code>app.properties</code>: <code>id</code> of the GitHub app; <code>app-public-key.pem</code>:
 * the app's RSA public key (X.509 PEM), which the app's tokens (RS256) must verify with;</li>
 * <li><code>installations.properties</code>: <code>&lt;installation id&gt;=&lt;account&gt;</code>; an
 * installation reaches all repositories of its account;</li>
 * <li><code>repositories/&lt;owner&gt;/&lt;name&gt;</code>: the Git repositories, cloned from
 * <code>&lt;URL&gt;/&lt;owner&gt;/&lt;name&gt;.git</code> as <code>x-access-token</code> with an
 * installation token;</li>
 * <li><code>collaborators.properties</code>: <code>&lt;owner&gt;/&lt;name&gt;=user,user</code>;</li>
 * <li><code>users.properties</code>: <code>user=password</code> for Basic authentication;</li>
 * <li><code>server.properties</code>: <code>version</code> of the server;</li>
 * <li><code>pulls/&lt;owner&gt;/&lt;name&gt;/&lt;number&gt;.properties</code>: <code>title</code>,
 * <code>body</code>, <code>head</code> and <code>base</code> branch, <code>state</code> (default
 * open); the head and base commits are those of the branches;</li>
 * <li><code>issues/&lt;owner&gt;/&lt;name&gt;/&lt;number&gt;.properties</code>: <code>title</code>,
 * <code>body</code>, <code>state</code>, <code>user</code>, <code>assignee</code> and the instants
 * <code>created_at</code>, <code>updated_at</code>, <code>closed_at</code>.</li>
 * </ul>
 * Check runs posted are recorded in <code>check-runs/&lt;owner&gt;/&lt;name&gt;.json</code> and listed per
 * commit at <code>/repos/&lt;owner&gt;/&lt;name&gt;/commits/&lt;sha&gt;/check-runs</code>.
 */
public class GitHubStandInServer extends GitHostingStandInServer {

	/** Prefix of the REST API of GitHub Enterprise. */
	private static final String API = "/api/v3";

	/** Lifetime of installation tokens. */
	private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000;

	/** The installation IDs of the issued tokens. */
	private final Map<String, Long> installationsByToken = new ConcurrentHashMap<>();

	/** Expiry of the issued tokens. */
	private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();

	/** Constructor. */
	public GitHubStandInServer(File folder, int port) throws IOException {
		super(folder, port);
	}

	/** Starts the server: <code>GitHubStandInServer &lt;folder&gt; &lt;port&gt;</code>. */
	public static void main(String[] args) throws IOException {
		run(args, "GitHubStandInServer", GitHubStandInServer::new);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean mayReadRepository(String repositoryName, String user, String password) {
		String account = getTokenAccount(password);
		return account != null && repositoryName.startsWith(account + "/");
	}

	/** Returns the account of the installation a valid token was issued for, or null. */
	private String getTokenAccount(String token) {
		Long installation = token == null ? null : installationsByToken.get(token);
		if (installation == null || tokenExpiry.get(token) < System.currentTimeMillis()) {
			return null;
		}
		try {
			return readProperties("installations.properties").getProperty(installation.toString());
		} catch (IOException e) {
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void handleApi(HttpExchange exchange, String path) throws IOException {
		if (!path.startsWith(API + "/")) {
			sendMessage(exchange, 404, "Not Found");
			return;
		}
		List<String> segments = Arrays.asList(path.substring(API.length() + 1).split("/"));
		if (segments.get(0).equals("app")) {
			handleApp(exchange, segments);
			return;
		}
		Caller caller = authenticate(exchange);
		if (caller == null) {
			sendMessage(exchange, 401, "Bad credentials");
		} else if (segments.equals(List.of("installation", "repositories")) && caller.account != null) {
			sendInstallationRepositories(exchange, caller.account);
		} else if (segments.equals(List.of("meta"))) {
			sendJson(exchange, 200,
					Map.of("installed_version", readProperties("server.properties").getProperty("version")));
		} else if (segments.size() >= 4 && segments.get(0).equals("repos")) {
			String repository = segments.get(1) + "/" + segments.get(2);
			if (!repositoryExists(repository) || !caller.mayRead(repository)) {
				sendMessage(exchange, 404, "Not Found");
			} else {
				handleRepository(exchange, repository, segments.subList(3, segments.size()));
			}
		} else {
			sendMessage(exchange, 404, "Not Found");
		}
	}

	/** Answers the calls authenticated as the app itself: installations and their tokens. */
	private void handleApp(HttpExchange exchange, List<String> segments) throws IOException {
		if (!isAppToken(getToken(exchange, "Bearer"))) {
			sendMessage(exchange, 401, "A JSON web token could not be decoded");
			return;
		}
		Properties installations = readProperties("installations.properties");
		if (segments.equals(List.of("app", "installations"))) {
			ArrayNode result = JSON.createArrayNode();
			for (String id : installations.stringPropertyNames()) {
				ObjectNode installation = result.addObject().put("id", Long.parseLong(id));
				installation.putObject("account").put("login", installations.getProperty(id));
			}
			sendJson(exchange, 200, result);
		} else if (segments.size() == 4 && segments.get(3).equals("access_tokens")
				&& installations.containsKey(segments.get(2)) && exchange.getRequestMethod().equals("POST")) {
			String token = "ghs_" + UUID.randomUUID().toString().replace("-", "");
			long expiry = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
			installationsByToken.put(token, Long.parseLong(segments.get(2)));
			tokenExpiry.put(token, expiry);
			sendJson(exchange, 201, Map.of("token", token, "expires_at", Instant.ofEpochMilli(expiry).toString()));
		} else {
			sendMessage(exchange, 404, "Not Found");
		}
	}

	/** Returns whether the token is signed by the app's key and names the app as issuer. */
	private boolean isAppToken(String token) throws IOException {
		if (token == null) {
			return false;
		}
		try {
			String pem = new String(Files.readAllBytes(new File(folder, "app-public-key.pem").toPath()),
					StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
			// A token without exp or iat claims passes this check, while GitHub requires both.
			// java-jwt only checks an expiry that is present.
			JWT.require(Algorithm.RSA256(key, null)).withIssuer(readProperties("app.properties").getProperty("id"))
					.build().verify(token);
			return true;
		} catch (JWTVerificationException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Returns the caller of a request by installation token or Basic credentials, or null. */
	private Caller authenticate(HttpExchange exchange) throws IOException {
		String token = getToken(exchange, "token");
		if (token == null) {
			token = getToken(exchange, "Bearer");
		}
		if (token != null) {
			String account = getTokenAccount(token);
			return account == null ? null : new Caller(account, null);
		}
		String[] credentials = getBasicCredentials(exchange);
		if (credentials != null
				&& credentials[1].equals(readProperties("users.properties").getProperty(credentials[0]))) {
			return new Caller(null, credentials[0]);
		}
		return null;
	}

	/** Lists the repositories of the installation's account. */
	private void sendInstallationRepositories(HttpExchange exchange, String account) throws IOException {
		ObjectNode result = JSON.createObjectNode();
		ArrayNode repositories = result.putArray("repositories");
		for (String name : listRepositories(account)) {
			// The id is the full name's hash with the sign bit cleared, not a number GitHub
			// assigns, so it stays the same across restarts.
			repositories.addObject().put("id", (account + "/" + name).hashCode() & 0x7fffffff).put("name", name)
					.put("full_name", account + "/" + name)
					.put("clone_url", getUrl() + "/" + account + "/" + name + ".git");
		}
		result.put("total_count", repositories.size());
		sendJson(exchange, 200, result);
	}

	/** Answers the calls on a repository the caller may read. */
	private void handleRepository(HttpExchange exchange, String repository, List<String> rest) throws IOException {
		String method = exchange.getRequestMethod();
		if (rest.size() == 2 && rest.get(0).equals("collaborators")) {
			List<String> collaborators = Arrays
					.asList(readProperties("collaborators.properties").getProperty(repository, "").split(","));
			if (collaborators.contains(rest.get(1))) {
				sendStatus(exchange, 204);
			} else {
				sendMessage(exchange, 404, "Not Found");
			}
		} else if (rest.get(0).equals("pulls")) {
			sendNumbered(exchange, repository, "pulls", rest, this::toPullRequest);
		} else if (rest.get(0).equals("issues")) {
			sendNumbered(exchange, repository, "issues", rest, this::toIssue);
		} else if (rest.equals(List.of("check-runs")) && method.equals("POST")) {
			JsonNode checkRun = readJson(exchange);
			((ObjectNode) checkRun).put("id", readRecords(checkRunsPath(repository)).size() + 1);
			appendRecord(checkRunsPath(repository), checkRun);
			sendJson(exchange, 201, checkRun);
		} else if (rest.size() == 3 && rest.get(0).equals("commits") && rest.get(2).equals("check-runs")) {
			ArrayNode checkRuns = JSON.createArrayNode();
			for (JsonNode checkRun : readRecords(checkRunsPath(repository))) {
				if (rest.get(1).equals(checkRun.path("head_sha").asText())) {
					checkRuns.add(checkRun);
				}
			}
			sendJson(exchange, 200, Map.of("total_count", checkRuns.size(), "check_runs", checkRuns));
		} else {
			sendMessage(exchange, 404, "Not Found");
		}
	}

	/** Returns the path of the check-run records of a repository. */
	private static String checkRunsPath(String repository) {
		return "check-runs/" + repository + ".json";
	}

	/**
	 * Answers a list of pull requests or issues (filtered by the query's <code>state</code> and, for
	 * issues, <code>since</code>) or a single one by number.
	 */
	private void sendNumbered(HttpExchange exchange, String repository, String kind, List<String> rest,
			Converter converter) throws IOException {
		String folderPath = kind + "/" + repository;
		if (rest.size() == 2) {
			File file = new File(folder, folderPath + "/" + rest.get(1) + ".properties");
			if (!file.isFile()) {
				sendMessage(exchange, 404, "Not Found");
				return;
			}
			sendJson(exchange, 200, converter.convert(repository, Integer.parseInt(rest.get(1)),
					readProperties(folderPath + "/" + rest.get(1) + ".properties")));
			return;
		}
		// Every match comes back in one answer, and page and per_page are ignored, whereas GitHub
		// pages its lists.
		Map<String, String> query = query(exchange);
		String state = query.getOrDefault("state", "open");
		Instant since = query.containsKey("since") ? OffsetDateTime.parse(query.get("since")).toInstant()
				: Instant.EPOCH;
		List<JsonNode> result = new ArrayList<>();
		for (int number : listNumbered(folderPath)) {
			Properties properties = readProperties(folderPath + "/" + number + ".properties");
			String updated = properties.getProperty("updated_at");
			if ((state.equals("all") || state.equals(properties.getProperty("state", "open")))
					&& (updated == null || !Instant.parse(updated).isBefore(since))) {
				result.add(converter.convert(repository, number, properties));
			}
		}
		sendJson(exchange, 200, result);
	}

	/** Converts the properties of a pull request or issue to its JSON. */
	@FunctionalInterface
	private interface Converter {

		/** Converts the properties of a pull request or issue to its JSON. */
		JsonNode convert(String repository, int number, Properties properties) throws IOException;
	}

	/** Returns the JSON of a pull request. */
	private JsonNode toPullRequest(String repository, int number, Properties properties) throws IOException {
		ObjectNode pullRequest = JSON.createObjectNode().put("number", number)
				.put("state", properties.getProperty("state", "open")).put("title", properties.getProperty("title"))
				.put("body", properties.getProperty("body", ""));
		try (Repository git = openRepository(repository)) {
			for (String side : List.of("head", "base")) {
				String branch = properties.getProperty(side);
				ObjectNode ref = pullRequest.putObject(side).put("ref", branch).put("sha", resolveBranch(git, branch));
				ObjectNode repo = ref.putObject("repo").put("name", repository.split("/")[1]);
				repo.putObject("owner").put("login", repository.split("/")[0]);
			}
		}
		return pullRequest;
	}

	/** Returns the JSON of an issue. */
	private JsonNode toIssue(String repository, int number, Properties properties) {
		ObjectNode issue = JSON.createObjectNode().put("number", number).put("title", properties.getProperty("title"))
				.put("body", properties.getProperty("body", "")).put("state", properties.getProperty("state", "open"));
		for (String user : List.of("user", "assignee")) {
			if (properties.getProperty(user) != null) {
				issue.putObject(user).put("login", properties.getProperty(user));
			}
		}
		for (String date : List.of("created_at", "updated_at", "closed_at")) {
			if (properties.getProperty(date) != null) {
				issue.put(date, Instant.parse(properties.getProperty(date)).toString());
			}
		}
		return issue;
	}

	/** The caller of a request: an installation (by its account) or a user. */
	private class Caller {

		/** The account of the installation, or null for a user. */
		private final String account;

		/** The user, or null for an installation. */
		private final String user;

		/** Constructor. */
		private Caller(String account, String user) {
			this.account = account;
			this.user = user;
		}

		/** Returns whether the caller may read the repository. */
		private boolean mayRead(String repository) throws IOException {
			if (account != null) {
				return repository.startsWith(account + "/");
			}
			return Arrays.asList(readProperties("collaborators.properties").getProperty(repository, "").split(","))
					.contains(user);
		}
	}
}
