package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.IKeyedObject;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectHistory;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.parser.IQueryPredicate;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Runs queries (see {@link QueryParser} for the syntax) on the history of keyed objects.
 */
public class QueryEngine {

	/** Returns the sorted IDs of the objects that match the query as of the timestamp. */
	public static List<String> selectIds(IKeyedObjectHistory history, String query, long timestamp,
			List<IQueryPreprocessor> preprocessors)
			throws StorageException, QueryParsingException, QueryCompilationException {
		IQueryPredicate predicate = compile(query, preprocessors);
		return selectIds(history, predicate, timestamp);
	}

	/**
	 * Returns the number of matching objects at the start and at each change in the range (start
	 * and end inclusive), as pairs of timestamp and count.
	 */
	public static PairList<Long, Double> selectTrend(IKeyedObjectHistory history, String query, long start, long end,
			List<IQueryPreprocessor> preprocessors)
			throws StorageException, QueryParsingException, QueryCompilationException {
		IQueryPredicate predicate = compile(query, preprocessors);
		PairList<Long, Double> trend = new PairList<>();
		// The query is compiled first, so an invalid query fails even for an empty range.
		if (end < start) {
			return trend;
		}
		// The first point is the state at the start time, including versions from before the
		// range.
		trend.add(start, (double) selectIds(history, predicate, start).size());
		// The start is already counted, so changes are taken from start + 1. For example, start
		// 10, end 20 and changes at 10, 12 and 15 give points at 10, 12 and 15.
		for (long timestamp : history.getChangeTimestamps(start + 1, end)) {
			trend.add(timestamp, (double) selectIds(history, predicate, timestamp).size());
		}
		return trend;
	}

	/** Tokenizes, preprocesses and parses the query. */
	private static IQueryPredicate compile(String query, List<IQueryPreprocessor> preprocessors)
			throws QueryParsingException, QueryCompilationException, StorageException {
		List<QueryToken> tokens = QueryLexer.tokenize(query);
		// Preprocessors run in list order, and each one gets the tokens returned by the previous
		// one.
		for (IQueryPreprocessor preprocessor : preprocessors) {
			tokens = preprocessor.preprocess(tokens);
		}
		return QueryParser.parse(tokens);
	}

	private static List<String> selectIds(IKeyedObjectHistory history, IQueryPredicate predicate, long timestamp)
			throws StorageException {
		List<String> result = new ArrayList<>();
		for (IKeyedObject object : history.getObjectsAt(timestamp)) {
			if (predicate.matches(object)) {
				result.add(object.getId());
			}
		}
		// Sorting by natural string order makes the result independent of the order getObjectsAt
		// returns.
		result.sort(null);
		return result;
	}
}
