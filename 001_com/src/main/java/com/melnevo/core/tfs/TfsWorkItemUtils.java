package com.melnevo.core.tfs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Utility methods for TFS work items: WIQL queries and links. */
public class TfsWorkItemUtils {

	/** Format of dates in WIQL queries (UTC, with time). */
	private static final DateTimeFormatter WIQL_DATE_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	/**
	 * Creates a WIQL query for the given fields of the work items changed after the
	 * given timestamp, ordered by their change date. Empty collections of projects,
	 * area paths or item types do not restrict the query.
	 *
	 * @param includeSubAreas whether work items in areas below the given area
	 *                        paths match, too.
	 */
	public static String createWiqlQueryString(long lastScanTimestamp, Collection<String> projects,
			Collection<String> areaPaths, boolean includeSubAreas, Collection<String> itemTypes,
			List<String> fields) {
		List<String> conditions = new ArrayList<>();
		// The comparison is strict and uses milliseconds in UTC. An item changed exactly at
		// lastScanTimestamp is not matched again.
		conditions.add("[System.ChangedDate] > " + quote(WIQL_DATE_FORMAT.format(Instant.ofEpochMilli(lastScanTimestamp))));
		addDisjunction(conditions, "[System.TeamProject] = ", projects);
		String areaOperator = "[System.AreaPath] = ";
		if (includeSubAreas) {
			areaOperator = "[System.AreaPath] UNDER ";
		}
		addDisjunction(conditions, areaOperator, areaPaths);
		addDisjunction(conditions, "[System.WorkItemType] = ", itemTypes);

		String selectedFields = fields.stream().map(field -> "[" + field + "]").collect(Collectors.joining(", "));
		// WIQL sorts ascending by default, so the oldest change comes first.
		return "SELECT " + selectedFields + " FROM WorkItems WHERE " + String.join(" AND ", conditions)
				+ " ORDER BY [System.ChangedDate]";
	}

	/** Adds a condition matching any of the values (if there are values). */
	private static void addDisjunction(List<String> conditions, String fieldAndOperator, Collection<String> values) {
		if (values == null || values.isEmpty()) {
			return;
		}
		// The values of one group are joined with OR and wrapped in parentheses so they bind
		// correctly against the AND between conditions. For example: ([System.TeamProject] = 'A'
		// OR [System.TeamProject] = 'B').
		conditions.add("(" + values.stream().map(value -> fieldAndOperator + quote(value))
				.collect(Collectors.joining(" OR ")) + ")");
	}

	/** Quotes a WIQL string literal. */
	private static String quote(String value) {
		// Single quotes are doubled inside the literal, so it's becomes 'it''s'.
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Returns the link to the web page of the work item with the given ID in the
	 * given project of the server (collection) with the given URL.
	 */
	public static String createWorkItemLink(String serverUrl, String id, String projectName) {
		String baseUrl = serverUrl;
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		String projectSegment = "";
		// Without a project name, the link points directly below the collection.
		if (projectName != null && !projectName.isEmpty()) {
			projectSegment = encodePathSegment(projectName) + "/";
		}
		return baseUrl + projectSegment + "_workitems/edit/" + id;
	}

	/** Percent-encodes a single path segment (e.g. spaces become %20). */
	private static String encodePathSegment(String segment) {
		// URLEncoder uses form encoding and turns a space into "+", which a URL path does not read
		// as a space.
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
