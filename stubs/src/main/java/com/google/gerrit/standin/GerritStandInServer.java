// Stands in for a Gerrit code review server on this machine: the REST API (projects, change queries,
// change details, changed files of a revision, posting reviews with votes and comments) and the Git
// repositories with their change refs over smart HTTP, answered from a folder. Reviews posted by
// clients are kept in the folder, and their votes show in the change's labels.
package com.google.gerrit.standin;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.FooterKey;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.io.DisabledOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.standin.common.StandInServerBase;
import com.sun.net.httpserver.HttpExchange;

/**
 * Serves the projects and changes kept in a folder:
 * <ul>
 * <li><code>git/&lt;project&gt;.git</code>: bare repositories; the patch sets of change N are the refs
 * <code>refs/changes/&lt;last two digits of N&gt;/N/&lt;patch set&gt;</code>; a revision is created when its
 * commit was committed;</li>
 * <li><code>changes/&lt;N&gt;.properties</code>: <code>project</code>, <code>branch</code> and <code>status</code>
 * (NEW, MERGED, ABANDONED) of change N; its Change-Id is the footer of its first patch set;</li>
 * <li><code>changes/&lt;N&gt;.reviews.json</code>: the reviews posted to change N (user, revision, labels,
 * message, comments);</li>
 * <li><code>users.properties</code> (optional): <code>user=HTTP password</code>.</li>
 * </ul>
 * The REST API is served below <code>/a/</code>; Git at <code>/&lt;project&gt;</code> and
 * <code>/a/&lt;project&gt;</code>. Answers carry Gerrit's <code>)]}'</code> prefix.
 */
public class GerritStandInServer extends StandInServerBase {

	/** Gerrit's format of timestamps (UTC). */
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.nnnnnnnnn")
			.withZone(ZoneOffset.UTC);

	/** A date in a query (<code>after:"2021-01-01 10:00:00.000 +0100"</code>), with '+' possibly read as space. */
	private static final Pattern QUERY_DATE = Pattern
			.compile("(after|before):\"(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}) ?([+\\- ])(\\d{4})\"");

	/** The footer of the Change-Id. */
	private static final FooterKey CHANGE_ID = new FooterKey("Change-Id");

	/** Creates a server on the loopback address (port 0 for a free one); {@link #start()} starts it. */
	public GerritStandInServer(File folder, int port) throws IOException {
		super(folder, port);
	}

	/** Starts the server: <code>GerritStandInServer &lt;folder&gt; &lt;port&gt;</code>. */
	public static void main(String[] args) throws IOException {
		run(args, "GerritStandInServer", GerritStandInServer::new);
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String user = authenticatedUser(exchange);
		if (user == null) {
			sendUnauthorized(exchange, "Gerrit Code Review", "Unauthorized\n");
			return;
		}
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8)
				.replaceFirst("^/", "");
		Matcher git = Pattern.compile("^(?:a/)?(.+?)(?:\\.git)?/(info/refs|git-upload-pack)$").matcher(path);
		if (git.matches()) {
			File repository = new File(folder, "git/" + git.group(1) + ".git");
			if (!serveGit(exchange, repository, git.group(2))) {
				sendText(exchange, 404, "Not Found");
			}
			return;
		}
		if (path.equals("a/projects/")) {
			ObjectNode projects = JSON.createObjectNode();
			for (String project : projects(new File(folder, "git"), "")) {
				projects.putObject(project).put("id", URLEncoder.encode(project, StandardCharsets.UTF_8));
			}
			sendJson(exchange, projects);
		} else if (path.equals("a/changes/")) {
			sendJson(exchange, queryChanges(query(exchange).getOrDefault("q", "")));
		} else if (path.startsWith("a/changes/")) {
			handleChange(exchange, path.substring("a/changes/".length()).split("/"), user);
		} else {
			sendText(exchange, 404, "Not Found");
		}
	}

	/** Handles the requests on one change. */
	private void handleChange(HttpExchange exchange, String[] parts, String user) throws IOException {
		ObjectNode change = findChange(parts[0]);
		if (change == null) {
			sendText(exchange, 404, "Not found: " + parts[0]);
			return;
		}
		if (parts.length == 1 || (parts.length == 2 && parts[1].equals("detail"))) {
			sendJson(exchange, change);
			return;
		}
		if (parts.length < 4 || !parts[1].equals("revisions")) {
			sendText(exchange, 404, "Not Found");
			return;
		}
		String revision = resolveRevision(change, parts[2]);
		if (revision == null) {
			sendText(exchange, 404, "Not found: " + parts[2]);
		} else if (parts[3].equals("review") && exchange.getRequestMethod().equals("POST")) {
			ObjectNode review = (ObjectNode) readJson(exchange);
			review.put("user", user).put("revision", revision);
			appendRecord(reviewsFile(change.get("_number").asInt()), review);
			ObjectNode answer = JSON.createObjectNode();
			answer.set("labels", review.path("labels"));
			sendJson(exchange, answer);
		} else if (parts[3].equals("files")) {
			sendJson(exchange, changedFiles(change.get("project").asText(), revision));
		} else {
			sendText(exchange, 404, "Not Found");
		}
	}

	/** Returns the changes matching the query (status:open, project:, after:, before:). */
	private ArrayNode queryChanges(String query) throws IOException {
		String project = null;
		Matcher projectMatcher = Pattern.compile("project:(\\S+)").matcher(query);
		if (projectMatcher.find()) {
			project = projectMatcher.group(1);
		}
		Instant after = Instant.MIN;
		Instant before = Instant.MAX;
		Matcher dateMatcher = QUERY_DATE.matcher(query);
		while (dateMatcher.find()) {
			String offset = dateMatcher.group(3).replace(' ', '+') + dateMatcher.group(4);
			Instant instant = ZonedDateTime.parse(dateMatcher.group(2) + " " + offset,
					DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z")).toInstant();
			if (dateMatcher.group(1).equals("after")) {
				after = instant;
			} else {
				before = instant;
			}
		}
		ArrayNode result = JSON.createArrayNode();
		File[] files = new File(folder, "changes").listFiles(file -> file.getName().matches("\\d+\\.properties"));
		for (File file : files == null ? new File[0] : files) {
			ObjectNode change = readChange(Integer.parseInt(file.getName().replace(".properties", "")));
			Instant updated = parseTimestamp(change.get("updated").asText());
			if ((project == null || project.equals(change.get("project").asText()))
					&& (!query.contains("status:open") || change.get("status").asText().equals("NEW"))
					&& updated.isAfter(after) && updated.isBefore(before)) {
				result.add(change);
			}
		}
		return result;
	}

	/** Finds a change by number, Change-Id or <code>project~branch~Change-Id</code>; null if unknown. */
	private ObjectNode findChange(String id) throws IOException {
		if (id.matches("\\d+")) {
			return new File(folder, "changes/" + id + ".properties").isFile() ? readChange(Integer.parseInt(id)) : null;
		}
		File[] files = new File(folder, "changes").listFiles(file -> file.getName().matches("\\d+\\.properties"));
		for (File file : files == null ? new File[0] : files) {
			ObjectNode change = readChange(Integer.parseInt(file.getName().replace(".properties", "")));
			if (id.equals(change.get("change_id").asText()) || id.equals(change.get("id").asText())) {
				return change;
			}
		}
		return null;
	}

	/** Builds the change info of change N from its properties, its patch set refs and the reviews posted to it. */
	private ObjectNode readChange(int number) throws IOException {
		Properties properties = loadProperties(new File(folder, "changes/" + number + ".properties"));
		String project = properties.getProperty("project");
		String branch = properties.getProperty("branch");
		ObjectNode change = JSON.createObjectNode();
		change.put("project", project).put("branch", branch).put("status", properties.getProperty("status", "NEW"))
				.put("_number", number);
		ObjectNode revisions = JSON.createObjectNode();
		String changeId = "";
		Instant created = Instant.MAX;
		Instant updated = Instant.MIN;
		String currentRevision = null;
		int currentPatchSet = 0;
		try (Repository repository = openRepository(project); RevWalk walk = new RevWalk(repository)) {
			String prefix = String.format("refs/changes/%02d/%d/", number % 100, number);
			for (Ref ref : repository.getRefDatabase().getRefsByPrefix(prefix)) {
				RevCommit commit = walk.parseCommit(ref.getObjectId());
				int patchSet = Integer.parseInt(ref.getName().substring(prefix.length()));
				Instant time = commit.getCommitterIdent().getWhen().toInstant();
				revisions.putObject(commit.name()).put("_number", patchSet).put("created", TIMESTAMP.format(time))
						.put("ref", ref.getName());
				if (time.isBefore(created)) {
					created = time;
					changeId = commit.getFooterLines(CHANGE_ID).stream().findFirst().orElse("");
				}
				updated = time.isAfter(updated) ? time : updated;
				if (patchSet > currentPatchSet) {
					currentPatchSet = patchSet;
					currentRevision = commit.name();
				}
			}
		}
		change.put("change_id", changeId).put("id", project + "~" + branch + "~" + changeId);
		change.put("created", TIMESTAMP.format(created)).put("updated", TIMESTAMP.format(updated));
		change.put("current_revision", currentRevision);
		change.set("revisions", revisions);
		change.set("labels", labels(number));
		return change;
	}

	/** Returns the labels of the change: the last vote of each label, as recommended (+) or disliked (-). */
	private ObjectNode labels(int number) throws IOException {
		ObjectNode labels = JSON.createObjectNode();
		for (JsonNode review : readRecords(reviewsFile(number))) {
			review.path("labels").fields().forEachRemaining(vote -> {
				ObjectNode label = labels.putObject(vote.getKey());
				int value = Integer.parseInt(vote.getValue().asText().replace("+", ""));
				label.put("value", String.valueOf(value));
				if (value != 0) {
					// The label's highest and lowest values give recommended or disliked here,
					// whereas Gerrit reports them as approved or rejected.
					label.putObject(value > 0 ? "recommended" : "disliked").put("username", review.get("user").asText());
				}
			});
		}
		return labels;
	}

	/** Resolves a revision id (commit, patch set number or "current") of the change; null if unknown. */
	private static String resolveRevision(ObjectNode change, String id) {
		if (id.equals("current")) {
			return change.get("current_revision").asText();
		}
		for (Map.Entry<String, JsonNode> revision : iterable(change.get("revisions"))) {
			if (revision.getKey().startsWith(id) || revision.getValue().get("_number").asText().equals(id)) {
				return revision.getKey();
			}
		}
		return null;
	}

	/** Lists the files changed by the revision against its first parent, plus the commit message. */
	private Map<String, ObjectNode> changedFiles(String project, String revision) throws IOException {
		Map<String, ObjectNode> files = new TreeMap<>();
		try (Repository repository = openRepository(project); RevWalk walk = new RevWalk(repository);
				DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
			formatter.setRepository(repository);
			RevCommit commit = walk.parseCommit(repository.resolve(revision));
			// Only the message lines are counted. Gerrit's /COMMIT_MSG also holds the parent,
			// author and committer header lines.
			files.put("/COMMIT_MSG", JSON.createObjectNode().put("status", "A")
					.put("lines_inserted", commit.getFullMessage().split("\n").length));
			RevCommit parent = commit.getParentCount() > 0 ? walk.parseCommit(commit.getParent(0)) : null;
			for (DiffEntry entry : formatter.scan(parent == null ? null : parent.getTree(), commit.getTree())) {
				int inserted = 0;
				int deleted = 0;
				for (Edit edit : formatter.toFileHeader(entry).toEditList()) {
					inserted += edit.getLengthB();
					deleted += edit.getLengthA();
				}
				String path = entry.getChangeType() == DiffEntry.ChangeType.DELETE ? entry.getOldPath() : entry.getNewPath();
				// No status is given for added or deleted files, while Gerrit marks them A and D
				// and leaves it out only for modified ones.
				files.put(path, JSON.createObjectNode().put("lines_inserted", inserted)
						.put("lines_deleted", deleted));
			}
		}
		return files;
	}

	/** Lists the project names of the repositories below the folder. */
	private static List<String> projects(File directory, String prefix) {
		List<String> projects = new ArrayList<>();
		File[] children = directory.listFiles(File::isDirectory);
		for (File child : children == null ? new File[0] : children) {
			if (child.getName().endsWith(".git")) {
				projects.add(prefix + child.getName().replaceFirst("\\.git$", ""));
			} else {
				projects.addAll(projects(child, prefix + child.getName() + "/"));
			}
		}
		return projects;
	}

	/** Opens the repository of the project. */
	private Repository openRepository(String project) throws IOException {
		return new FileRepositoryBuilder().setGitDir(new File(folder, "git/" + project + ".git")).setMustExist(true)
				.build();
	}

	/** The file with the reviews posted to change N. */
	private File reviewsFile(int number) {
		return new File(folder, "changes/" + number + ".reviews.json");
	}

	/** Parses a Gerrit timestamp. */
	private static Instant parseTimestamp(String timestamp) {
		return ZonedDateTime.parse(timestamp, TIMESTAMP).toInstant();
	}

	/** Iterates over the fields of a JSON object. */
	private static Iterable<Map.Entry<String, JsonNode>> iterable(JsonNode node) {
		return node::fields;
	}

	/** Sends JSON with Gerrit's prefix against script inclusion. */
	private static void sendJson(HttpExchange exchange, Object value) throws IOException {
		byte[] json = JSON.writeValueAsBytes(value);
		byte[] body = new byte[json.length + 5];
		System.arraycopy(")]}'\n".getBytes(StandardCharsets.UTF_8), 0, body, 0, 5);
		System.arraycopy(json, 0, body, 5, json.length);
		send(exchange, 200, "application/json; charset=UTF-8", body);
	}

	/** Sends a plain text answer, as Gerrit does for errors. */
	private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, "text/plain; charset=UTF-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
