// Stands in for the work item tracking REST API of a TFS / Azure DevOps server (_apis/wit): field
// definitions, WIQL queries, work items and their revisions, answered from work item revisions kept
// in a folder. Served by TfvcStandInServer and by the Azure DevOps stand-in.
package com.microsoft.tfs.core.standin;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.standin.common.StandInServerBase;
import com.sun.net.httpserver.HttpExchange;

/**
 * Work items kept in a folder: <code>workitems/&lt;id&gt;/&lt;revision&gt;.json</code>, each
 * <code>{"fields": {reference name: value}, "relations": [...]}</code>; the highest revision is the current state.
 * The optional <code>workitems/fields.properties</code> maps reference names to display names (e.g.
 * <code>System.Title=Title</code>); other fields found in the work items are listed under their reference name.
 */
public class WorkItemStandIn {

	/** Number of revisions in one page, as the real server pages them. */
	private static final int REVISION_PAGE_SIZE = 200;

	/** One condition of a WIQL query: field, operator and quoted value. */
	private static final Pattern WIQL_CONDITION = Pattern.compile("\\[([^\\]]+)\\]\\s+(=|>|UNDER)\\s+'((?:[^']|'')*)'");

	/** The folder with the work items. */
	private final File folder;

	/** Constructor for the folder holding <code>workitems/</code>. */
	public WorkItemStandIn(File folder) {
		this.folder = new File(folder, "workitems");
	}

	/** Answers a request whose path lies below <code>_apis/wit/</code>; returns false for other paths. */
	public boolean handle(HttpExchange exchange, String path) throws IOException {
		int index = path.indexOf("/_apis/wit/");
		if (index < 0) {
			return false;
		}
		String operation = path.substring(index + "/_apis/wit/".length());
		Map<String, String> query = StandInServerBase.query(exchange);
		if (operation.equals("fields")) {
			StandInServerBase.sendJson(exchange, 200, valueList(fieldDefinitions()));
		} else if (operation.equals("wiql") && exchange.getRequestMethod().equals("POST")) {
			String wiql = StandInServerBase.readJson(exchange).path("query").asText();
			ObjectNode result = StandInServerBase.JSON.createObjectNode();
			ArrayNode references = result.putArray("workItems");
			for (ObjectNode item : queryWorkItems(wiql)) {
				references.addObject().put("id", item.get("id").asLong());
			}
			StandInServerBase.sendJson(exchange, 200, result);
		} else if (operation.equals("workitems")) {
			boolean relations = "relations".equals(query.get("$expand"));
			List<String> fields = query.containsKey("fields") ? Arrays.asList(query.get("fields").split(",")) : null;
			ArrayNode items = StandInServerBase.JSON.createArrayNode();
			for (String id : query.getOrDefault("ids", "").split(",")) {
				List<ObjectNode> revisions = revisions(id.trim());
				if (revisions.isEmpty()) {
					sendNotFound(exchange, id);
					return true;
				}
				items.add(select(revisions.get(revisions.size() - 1), fields, relations));
			}
			StandInServerBase.sendJson(exchange, 200, valueList(items));
		} else if (operation.matches("workitems/\\d+/revisions")) {
			String id = operation.split("/")[1];
			List<ObjectNode> revisions = revisions(id);
			if (revisions.isEmpty()) {
				sendNotFound(exchange, id);
				return true;
			}
			// $top is ignored here, unlike the REST API, which caps the page with it.
			int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
			boolean relations = "relations".equals(query.get("$expand"));
			ArrayNode page = StandInServerBase.JSON.createArrayNode();
			for (int i = skip; i < revisions.size() && i < skip + REVISION_PAGE_SIZE; i++) {
				page.add(select(revisions.get(i), null, relations));
			}
			StandInServerBase.sendJson(exchange, 200, valueList(page));
		} else {
			return false;
		}
		return true;
	}

	/** Answers 404 for an unknown work item, as the server does. */
	private static void sendNotFound(HttpExchange exchange, String id) throws IOException {
		ObjectNode error = StandInServerBase.JSON.createObjectNode();
		error.put("message", "TF401232: Work item " + id + " does not exist, or you do not have permissions to read it.");
		error.put("typeKey", "WorkItemUnauthorizedAccessException");
		StandInServerBase.sendJson(exchange, 404, error);
	}

	/** Wraps the values as the API's <code>{count, value}</code> list. */
	private static ObjectNode valueList(ArrayNode values) {
		ObjectNode list = StandInServerBase.JSON.createObjectNode();
		list.put("count", values.size());
		list.set("value", values);
		return list;
	}

	/** Lists the fields named in fields.properties or used by any work item. */
	private ArrayNode fieldDefinitions() throws IOException {
		Map<String, String> names = new TreeMap<>();
		for (File item : listFiles(folder)) {
			for (ObjectNode revision : revisions(item.getName())) {
				revision.path("fields").fieldNames().forEachRemaining(field -> names.put(field, field));
			}
		}
		Properties displayNames = StandInServerBase.loadProperties(new File(folder, "fields.properties"));
		displayNames.stringPropertyNames().forEach(field -> names.put(field, displayNames.getProperty(field)));
		ArrayNode definitions = StandInServerBase.JSON.createArrayNode();
		names.forEach((referenceName, name) -> definitions.addObject().put("name", name).put("referenceName",
				referenceName));
		return definitions;
	}

	/** Returns the current states of the work items matching the WIQL query, ordered by their change date. */
	private List<ObjectNode> queryWorkItems(String wiql) throws IOException {
		String where = wiql.replaceFirst("(?s)^.*? WHERE ", "").replaceFirst("(?s) ORDER BY .*$", "");
		List<ObjectNode> result = new ArrayList<>();
		for (File item : listFiles(folder)) {
			List<ObjectNode> revisions = revisions(item.getName());
			if (!revisions.isEmpty() && matches(revisions.get(revisions.size() - 1), where)) {
				result.add(revisions.get(revisions.size() - 1));
			}
		}
		// ORDER BY is dropped, so results always come sorted by System.ChangedDate, unlike the
		// server, which honours ORDER BY.
		result.sort(Comparator.comparing(item -> changedDate(item)));
		return result;
	}

	/** Whether the work item matches the conjunction of disjunctions in the WHERE clause. */
	private static boolean matches(ObjectNode item, String where) {
		// Only a [field] followed by =, > or UNDER and a quoted value is read. Conditions within
		// one AND part count as OR, and a part with no such condition matches nothing. Server WIQL
		// also has other operators, parentheses and macros.
		for (String conjunct : where.split(" AND ")) {
			boolean anyMatches = false;
			Matcher matcher = WIQL_CONDITION.matcher(conjunct);
			while (matcher.find()) {
				String value = matcher.group(3).replace("''", "'");
				String actual = item.path("fields").path(matcher.group(1)).asText("");
				switch (matcher.group(2)) {
				case "=":
					anyMatches |= actual.equalsIgnoreCase(value);
					break;
				case "UNDER":
					anyMatches |= actual.equalsIgnoreCase(value) || actual.toLowerCase().startsWith(value.toLowerCase() + "\\");
					break;
				default:
					anyMatches |= !actual.isEmpty() && OffsetDateTime.parse(actual).isAfter(OffsetDateTime.parse(value));
				}
			}
			if (!anyMatches) {
				return false;
			}
		}
		return true;
	}

	/** The change date of the work item. */
	private static OffsetDateTime changedDate(ObjectNode item) {
		return OffsetDateTime.parse(item.path("fields").path("System.ChangedDate").asText());
	}

	/** Reads the revisions of the work item in order, each with its id and rev; empty if unknown. */
	private List<ObjectNode> revisions(String id) throws IOException {
		List<ObjectNode> revisions = new ArrayList<>();
		if (!id.matches("\\d+")) {
			return revisions;
		}
		List<File> files = listFiles(new File(folder, id));
		files.sort(Comparator.comparingInt(file -> Integer.parseInt(file.getName().replace(".json", ""))));
		for (File file : files) {
			ObjectNode revision = (ObjectNode) StandInServerBase.JSON.readTree(file);
			revision.put("id", Long.parseLong(id));
			revision.put("rev", Integer.parseInt(file.getName().replace(".json", "")));
			revisions.add(revision);
		}
		return revisions;
	}

	/** Copies the work item with only the given fields (all if null) and, if asked, its relations. */
	private static ObjectNode select(ObjectNode item, List<String> fields, boolean relations) {
		ObjectNode copy = StandInServerBase.JSON.createObjectNode();
		copy.put("id", item.get("id").asLong());
		copy.put("rev", item.get("rev").asInt());
		ObjectNode selectedFields = copy.putObject("fields");
		item.path("fields").fields().forEachRemaining(field -> {
			if (fields == null || fields.contains(field.getKey())) {
				selectedFields.set(field.getKey(), field.getValue());
			}
		});
		JsonNode itemRelations = item.get("relations");
		if (relations && itemRelations != null) {
			copy.set("relations", itemRelations);
		}
		return copy;
	}

	/** Lists the files of the folder (empty if missing), skipping fields.properties. */
	private static List<File> listFiles(File directory) {
		List<File> files = new ArrayList<>();
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				if (!child.getName().endsWith(".properties")) {
					files.add(child);
				}
			}
		}
		return files;
	}
}
