// Stands in for an IBM Rational Team Concert (Jazz) server on this machine: its form login and the
// work item resource of its reportable REST API (rpt/repository/workitem), with the filter expressions
// and paging that clients use, answered in XML from work item revisions kept in a folder.
package com.ibm.team.standin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melnevo.standin.common.StandInServerBase;
import com.sun.net.httpserver.HttpExchange;

/**
 * Serves the work items kept in a folder as <code>workitems/&lt;id&gt;/&lt;revision&gt;.properties</code> (the
 * highest revision is the current state), with the keys <code>summary</code>, <code>description</code>,
 * <code>state</code>, <code>stateGroup</code>, <code>owner</code>, <code>creator</code>,
 * <code>creationDate</code>, <code>modified</code> (<code>yyyy-MM-dd'T'HH:mm:ss.SSSZ</code>),
 * <code>projectArea</code>, <code>teamArea</code>, <code>type</code>, <code>priority</code>, <code>severity</code>,
 * <code>tags</code> and <code>extension.&lt;display name&gt;</code> for custom attributes. With a
 * <code>users.properties</code> (<code>user=password</code>) requests need a session from the form login at
 * <code>&lt;base&gt;/authenticated/j_security_check</code>; without one they answer that authentication is required.
 */
public class RtcStandInServer extends StandInServerBase {

	/** The context path of the Jazz application. */
	private static final String CONTEXT = "/jazz";

	/** The header by which Jazz asks for a login. */
	private static final String AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg";

	/** Format of dates in work items and queries. */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** The query of the work item resource: filter and field selector. */
	private static final Pattern QUERY = Pattern.compile("(?s)workitem/workItem\\[(.*?)\\]/(itemHistory/)?(\\(.*\\))");

	/** The keys of a work item that are written as elements with a name (e.g. <code>&lt;state&gt;&lt;name&gt;</code>). */
	private static final List<String> NAMED = List.of("owner", "creator", "projectArea", "teamArea", "type",
			"priority", "severity");

	/** The keys of a work item that are written as plain elements. */
	private static final List<String> PLAIN = List.of("summary", "description", "creationDate", "modified", "tags");

	/** Ids of the sessions of logged-in users. */
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	/** Creates a server on the loopback address (port 0 for a free one); {@link #start()} starts it. */
	public RtcStandInServer(File folder, int port) throws IOException {
		super(folder, port);
	}

	/** Starts the server: <code>RtcStandInServer &lt;folder&gt; &lt;port&gt;</code>. */
	public static void main(String[] args) throws IOException {
		run(args, "RtcStandInServer", RtcStandInServer::new);
	}

	@Override
	public URI getUri() {
		return URI.create(getUrl() + CONTEXT);
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals(CONTEXT + "/authenticated/j_security_check") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = parseForm(readBody(exchange));
			Properties users = loadProperties(new File(folder, USERS_FILE));
			String password = users.getProperty(form.getOrDefault("j_username", ""));
			if (password != null && password.equals(form.get("j_password"))) {
				String session = UUID.randomUUID().toString();
				// Sessions here stay valid for the life of the process and never expire, unlike
				// the servlet sessions of a Jazz server, which time out.
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=" + CONTEXT);
				exchange.getResponseHeaders().set("Location", getUri() + "/authenticated/");
			} else {
				exchange.getResponseHeaders().set("Location", getUri() + "/auth/authfailed");
			}
			send(exchange, 302, "text/html", new byte[0]);
			return;
		}
		if (!isLoggedIn(exchange)) {
			exchange.getResponseHeaders().set(AUTH_HEADER, "authrequired");
			send(exchange, 200, "text/html", "<html>Login required</html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.equals(CONTEXT + "/authenticated/identity")) {
			send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals(CONTEXT + "/rpt/repository/workitem")) {
			handleWorkItems(exchange);
		} else {
			send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Whether the folder needs no login or the request carries the cookie of a session. */
	private boolean isLoggedIn(HttpExchange exchange) {
		if (!new File(folder, USERS_FILE).isFile()) {
			return true;
		}
		for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
			for (String cookie : cookies.split(";\\s*")) {
				if (cookie.startsWith("JSESSIONID=") && sessions.contains(cookie.substring("JSESSIONID=".length()))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Answers a query of work items (a page of current states) or of the history of one work item. */
	private void handleWorkItems(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		Matcher matcher = QUERY.matcher(query.getOrDefault("fields", ""));
		if (!matcher.matches()) {
			send(exchange, 400, "text/plain", "Invalid field selector".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String filter = matcher.group(1);
		List<String> extensions = new ArrayList<>();
		Matcher extensionMatcher = Pattern.compile("displayName='([^']*)'").matcher(matcher.group(3));
		while (extensionMatcher.find()) {
			extensions.add(extensionMatcher.group(1));
		}
		List<List<Properties>> matching = new ArrayList<>();
		File[] items = new File(folder, "workitems").listFiles(File::isDirectory);
		for (File item : items == null ? new File[0] : items) {
			List<Properties> revisions = revisions(item);
			if (!revisions.isEmpty() && new Filter(filter, revisions.get(revisions.size() - 1)).matches()) {
				matching.add(revisions);
			}
		}
		matching.sort(Comparator.comparing(revisions -> Long.parseLong(revisions.get(0).getProperty("id"))));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		if (matcher.group(2) != null) {
			xml.append("<workitem><workItem>");
			for (List<Properties> revisions : matching) {
				for (Properties revision : revisions) {
					appendWorkItem(xml, "itemHistory", revision, extensions);
				}
			}
			xml.append("</workItem></workitem>");
		} else {
			int start = Integer.parseInt(query.getOrDefault("startIndex", "0"));
			int size = Integer.parseInt(query.getOrDefault("size", "100"));
			String next = getUri() + "/rpt/repository/workitem?fields="
					+ URLEncoder.encode(query.get("fields"), StandardCharsets.UTF_8) + "&size=" + size + "&startIndex="
					+ (start + size);
			xml.append("<workitem href=\"").append(escape(next)).append("\">");
			for (int i = start; i < matching.size() && i < start + size; i++) {
				List<Properties> revisions = matching.get(i);
				appendWorkItem(xml, "workItem", revisions.get(revisions.size() - 1), extensions);
			}
			xml.append("</workitem>");
		}
		send(exchange, 200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Writes one work item (revision) as element of the given name. */
	private void appendWorkItem(StringBuilder xml, String element, Properties item, List<String> extensions) {
		xml.append('<').append(element).append(" href=\"").append(getUri())
				.append("/resource/itemName/com.ibm.team.workitem.WorkItem/").append(item.getProperty("id")).append("\">");
		xml.append("<id>").append(item.getProperty("id")).append("</id>");
		for (String key : PLAIN) {
			if (item.containsKey(key)) {
				xml.append('<').append(key).append('>').append(escape(item.getProperty(key))).append("</").append(key)
						.append('>');
			}
		}
		xml.append("<state><name>").append(escape(item.getProperty("state", ""))).append("</name><group>")
				.append(escape(item.getProperty("stateGroup", ""))).append("</group></state>");
		for (String key : NAMED) {
			if (item.containsKey(key)) {
				xml.append('<').append(key).append("><name>").append(escape(item.getProperty(key))).append("</name></")
						.append(key).append('>');
			}
		}
		for (String extension : extensions) {
			if (item.containsKey("extension." + extension)) {
				xml.append("<allExtensions><displayName>").append(escape(extension)).append("</displayName><displayValue>")
						.append(escape(item.getProperty("extension." + extension))).append("</displayValue></allExtensions>");
			}
		}
		xml.append("</").append(element).append('>');
	}

	/** Reads the revisions of a work item in order, each with its id. */
	private static List<Properties> revisions(File item) throws IOException {
		List<Properties> revisions = new ArrayList<>();
		File[] files = item.listFiles(file -> file.getName().matches("\\d+\\.properties"));
		List<File> sorted = new ArrayList<>(List.of(files == null ? new File[0] : files));
		sorted.sort(Comparator.comparingInt(file -> Integer.parseInt(file.getName().replace(".properties", ""))));
		for (File file : sorted) {
			Properties revision = loadProperties(file);
			revision.setProperty("id", item.getName());
			revisions.add(revision);
		}
		return revisions;
	}

	/** Escapes text for XML. */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Evaluates a filter of the reportable REST API on a work item: conditions <code>attribute/name='value'</code>,
	 * <code>id=1</code>, <code>modified&gt;date</code> (also <code>&lt;</code>), joined by <code>and</code> and
	 * <code>or</code>, grouped by parentheses.
	 */
	private static class Filter {

		/** The tokens: parentheses, words, operators and quoted values. */
		private final List<String> tokens = new ArrayList<>();

		/** The work item. */
		private final Properties item;

		/** Position of the next token. */
		private int position = 0;

		/** Constructor. */
		private Filter(String filter, Properties item) {
			Matcher matcher = Pattern.compile("'[^']*'|[()=<>]|[^\\s()=<>']+").matcher(filter);
			while (matcher.find()) {
				tokens.add(matcher.group());
			}
			this.item = item;
		}

		/** Whether the work item matches the whole filter. */
		private boolean matches() {
			boolean result = disjunction();
			if (position != tokens.size()) {
				throw new IllegalArgumentException("Unexpected " + tokens.get(position) + " in filter");
			}
			return result;
		}

		/** Parses terms joined by "or". */
		private boolean disjunction() {
			boolean result = conjunction();
			while (position < tokens.size() && tokens.get(position).equals("or")) {
				position++;
				result |= conjunction();
			}
			return result;
		}

		/** Parses terms joined by "and". */
		private boolean conjunction() {
			boolean result = term();
			while (position < tokens.size() && tokens.get(position).equals("and")) {
				position++;
				result &= term();
			}
			return result;
		}

		/** Parses a group in parentheses or a condition. */
		private boolean term() {
			if (tokens.get(position).equals("(")) {
				position++;
				boolean result = disjunction();
				position++;
				return result;
			}
			String attribute = tokens.get(position++);
			String operator = tokens.get(position++);
			String value = tokens.get(position++).replaceAll("^'|'$", "");
			String key = attribute.equals("state/group") ? "stateGroup" : attribute.replaceFirst("/name$", "");
			String actual = item.getProperty(key, "");
			if (key.equals("modified") || key.equals("creationDate")) {
				int comparison = OffsetDateTime.parse(actual, DATE).compareTo(OffsetDateTime.parse(value, DATE));
				return operator.equals(">") ? comparison > 0 : operator.equals("<") ? comparison < 0 : comparison == 0;
			}
			return operator.equals("=") && actual.equals(value);
		}
	}
}
