// Shared part of the stand-ins of the code-hosting servers (GitHub, GitLab, Bitbucket Cloud and
// Bitbucket Server), which cannot be had here: on the stand-in server base, it serves the Git
// repositories of a folder over Git's smart HTTP protocol and offers the repository, JSON and file
// helpers the platform stand-ins answer their REST APIs with.
package com.melnevo.standin.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Base of the code-hosting stand-ins. The repositories are ordinary Git repositories (with work tree or
 * bare) in <code>repositories/&lt;name&gt;</code> of the folder, served at
 * <code>&lt;server URL&gt;/&lt;name&gt;.git</code>; every other request goes to
 * {@link #handleApi(HttpExchange, String)}.
 */
public abstract class GitHostingStandInServer extends StandInServerBase {

	/** Path of a Git request: repository name, then the Git service part. */
	private static final Pattern GIT_PATH = Pattern.compile("/(.+)\\.git/(info/refs|git-upload-pack)");

	/** Creates a server on the loopback address (port 0 for a free one); {@link #start()} starts it. */
	protected GitHostingStandInServer(File folder, int port) throws IOException {
		super(folder, port);
	}

	/** {@inheritDoc} */
	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		// Only fetching is served: a git-receive-pack path does not match, so a push goes to
		// handleApi, unlike a real Git host, which takes pushes at the same repository URL.
		Matcher matcher = GIT_PATH.matcher(exchange.getRequestURI().getPath());
		if (matcher.matches()) {
			serveGit(exchange, gitRepositoryName(matcher.group(1)), matcher.group(2));
		} else {
			handleApi(exchange, exchange.getRequestURI().getPath());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void sendFailure(HttpExchange exchange, Exception e) throws IOException {
		sendMessage(exchange, 500, e.toString());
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
		// A request without Basic credentials always gets 401 here, even for a repository anyone
		// may read, while real hosts let anonymous clients clone public repositories.
		if (credentials == null || !mayReadRepository(repositoryName, credentials[0], credentials[1])) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Git\"");
			sendMessage(exchange, 401, "Authentication failed");
			return;
		}
		if (!repositoryExists(repositoryName)) {
			sendMessage(exchange, 404, "Repository not found");
			return;
		}
		try (Repository repository = openRepository(repositoryName)) {
			uploadPack(exchange, repository, service.equals("info/refs"));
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

	/** Answers with the given status and JSON body, in the code-hosting servers' content type (with charset). */
	public static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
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
		return loadProperties(new File(folder, path));
	}

	/** Writes a properties file of the folder. */
	protected void writeProperties(String path, Properties properties) throws IOException {
		storeProperties(new File(folder, path), properties);
	}

	/** Reads a JSON array file of the folder; an absent file gives an empty array. */
	protected ArrayNode readRecords(String path) throws IOException {
		return readRecords(new File(folder, path));
	}

	/** Writes a JSON array file of the folder. */
	protected void writeRecords(String path, ArrayNode records) throws IOException {
		writeJson(new File(folder, path), records);
	}

	/** Appends one record to a JSON array file of the folder. */
	protected void appendRecord(String path, JsonNode record) throws IOException {
		appendRecord(new File(folder, path), record);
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
