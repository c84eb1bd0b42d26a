/*
 * Static helpers that answer issue-metric requests by running a metric's stored query against the
 * project's issue history index. A uniform path must be an issue path, and its remainder after the
 * issue-metric prefix is resolved to an IssueMetricDescriptor. The descriptor's query then runs
 * either as a trend over a time range, giving timestamp/value pairs that become TrendEntry
 * objects, or as an ID selection at one timestamp, whose size becomes a single-value
 * MetricDirectoryEntry. Every query run gets the same three preprocessors, built fresh for the
 * current user. Query compilation and parsing errors become BadRequestException, except in
 * runIssueQueryNow, which passes them on.
 */
package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueMetricDescriptor;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Utility class for querying issue metrics.
 */
public class IssueMetricQueryUtils {
	
	/** Get history of an issue metric. */
	public static List<TrendEntry<Object[]>> getIssueMetricHistory(UniformPath uniformPath, long start, long end,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws StorageException, BadRequestException {
		// A non-issue path or an unknown metric fails here with BadRequestException before any
		// query runs.
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(uniformPath, projectStorageSystem);
		return convertIssueTrend(
				getIssueTrend(projectStorageSystem, globalStorageSystem, metricDescriptor.getQuery(), start, end, currentUser));

	}

	/** Convenience method to get {@link IssueMetricDescriptor} instance from a uniform path. */
	private static IssueMetricDescriptor getMetricDescriptorForPath(UniformPath uniformPath,
			SchemaAwareStorageSystem projectStorageSystem) throws BadRequestException, StorageException {
		if (!uniformPath.isIssuePath()) {
			throw new BadRequestException("Invalid issue metric path: " + uniformPath);
		}

		// The remainder after the prefix is the key under which the descriptor is stored in
		// IssueMetricIndex.
		String queryPath = StringUtils.stripPrefix(uniformPath.toString(),
				IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR);
		IssueMetricIndex issueMetricIndex = projectStorageSystem.openProjectIndex(IssueMetricIndex.class, null);
		IssueMetricDescriptor metricDescriptor = issueMetricIndex.getValue(queryPath);

		// A null result means no descriptor is stored under this key, which is reported as a bad
		// request and not as a storage error.
		if (metricDescriptor == null) {
			throw new BadRequestException("Unknown issue metric: " + uniformPath);
		}
		return metricDescriptor;
	}

	/** Gets the trend for the issue query. */
	public static PairList<Long, Double> getIssueTrend(SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, String queryString, long start, long end,
			User currentUser) throws StorageException, BadRequestException {

		// The range is cut at the present moment, so a future end such as next week becomes now
		// and the padding below never goes past the current time.
		end = Math.min(end, System.currentTimeMillis());

		IssueHistoryIndex issueHistoryIndex = projectStorageSystem
				.openProjectIndex(IssueHistoryIndex.class, null);
		try {
			PairList<Long, Double> trend = QueryEngine.selectTrend(issueHistoryIndex, queryString, start, end, getPreprocessors(globalStorageSystem, projectStorageSystem, currentUser));

			// if the query does not select anything through this end, there will be no "end" value
			// in the trend list (but we want one)
			int lastIndex = trend.size() - 1;
			// For example, a trend of (100, 4.0), (200, 5.0) with end 300 gets (300, 5.0)
			// appended, so the series reaches the range end with its last value. The isEmpty check
			// leaves an empty trend empty and keeps getFirst from being called with index -1.
			if (!trend.isEmpty() && trend.getFirst(lastIndex) < end) {
				trend.add(end, trend.getSecond(lastIndex));
			}
			return trend;
		} catch (QueryCompilationException | QueryParsingException e) {
			// Both kinds of query error come from the user-supplied query text, so they are mapped
			// to a bad request.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
	}

	/** Convert trend data received from query. */
	private static List<TrendEntry<Object[]>> convertIssueTrend(PairList<Long, Double> trend) {
		// Each pair becomes one entry whose value is a one-element array, so (200, 5.0) becomes a
		// TrendEntry at 200 holding [5.0].
		List<TrendEntry<Object[]>> result = new ArrayList<>();
		for (int i = 0; i < trend.size(); i++) {
			TrendEntry<Object[]> trendEntry = new TrendEntry<Object[]>(trend.getFirst(i),
					new Object[] { trend.getSecond(i) });
			result.add(trendEntry);
		}
		return result;
	}
	
	/** Get the issue metric at the point in time. */
	public static MetricDirectoryEntry getIssueMetricEntry(String uniformPath, long timestamp,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem,
			User currentUser) throws BadRequestException, StorageException {

		// The string path is converted only for validation and the descriptor lookup; the original
		// string is kept as the path of the returned entry.
		IssueMetricDescriptor metricDescriptor = getMetricDescriptorForPath(
				UniformPathCompatibilityUtil.convert(uniformPath), projectStorageSystem);

		try {
			return convertIssueValue(uniformPath, getIssueCount(metricDescriptor.getQuery(), timestamp, projectStorageSystem, globalStorageSystem, currentUser));
		} catch (QueryParsingException e) {
			throw new BadRequestException("Could not generate query: " + e.getMessage(), e);
		}
	}

	/** Convert retrieved issue value to a {@link MetricDirectoryEntry} */
	public static MetricDirectoryEntry convertIssueValue(String uniformPath, double issueCount) {
		// The entry has a single value slot, and slot 0 holds the issue count.
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, 1);
		entry.setValue(0, issueCount);
		return entry;
	}

	/** Get issue count for issue metric at timestamp */
	private static double getIssueCount(String query, long timestamp, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws BadRequestException, StorageException, QueryParsingException {
		try {
			// The metric value is the number of issue IDs the query selects at the timestamp,
			// widened to double.
			return runIssueQuery(query, timestamp, projectStorageSystem, globalStorageSystem, currentUser).size();
		} catch (QueryCompilationException e) {
			throw new BadRequestException("Could not process query. " + e.getMessage(), e);
		}
	}

	/** Run an issue query on the project's issue history for a given time. */
	private static List<String> runIssueQuery(String query, long timestamp, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException, QueryParsingException, QueryCompilationException {
		// The index is opened on each call, so every query reads the project's issue history at
		// the time of the call.
		IssueHistoryIndex issueHistoryIndex = projectStorageSystem
				.openProjectIndex(IssueHistoryIndex.class, null);
		return QueryEngine.selectIds(issueHistoryIndex, query, timestamp, getPreprocessors(globalStorageSystem, projectStorageSystem, currentUser));
	}

	/** Run an issue query with current timestamp. */
	public static List<String> runIssueQueryNow(String query, SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem, User currentUser)
			throws StorageException, QueryParsingException, QueryCompilationException {
		// Uses the current time, so the query sees the issue history as of now.
		return runIssueQuery(query, System.currentTimeMillis(), projectStorageSystem, globalStorageSystem, currentUser);
	}
	
	/** Get the list of preprocessors to use when selecting issues. */
	private static List<IQueryPreprocessor> getPreprocessors(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, User currentUser) {
		// A new list and new preprocessor instances are created on each call, tied to the given
		// user and storage systems, and handed to QueryEngine in this order: group expansion,
		// current user, baseline.
		List<IQueryPreprocessor> preprocessors = new ArrayList<>();
		preprocessors.add(new GroupExpansionPreprocessor(globalStorageSystem));
		preprocessors.add(new CurrentUserPreprocessor(currentUser));
		preprocessors.add(new BaselinePreprocessor(projectStorageSystem));
		return preprocessors;
	}

}
