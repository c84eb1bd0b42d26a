/*
 * Rewrites a call to the baseline keyword inside a tokenized issue query into a date literal. The
 * name that follows the keyword is looked up in the project's baseline index, and the baseline's
 * timestamp is formatted as a date. The keyword and the surrounding replacement steps come from
 * ReplacePreprocessorBase. A name with no defined baseline stops parsing with a
 * QueryParsingException.
 */
package org.solmerio.engine.service.issue;

import java.util.List;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * {@link IQueryPreprocessor} that replaces calls to the baseline function
 * with their actual value, if that baseline is currently defined.
 */
public class BaselinePreprocessor extends ReplacePreprocessorBase {

	/** Keyword for baseline function. */
	private static final String BASELINE_KEYWORD = "baseline";

	/** Storage system for project index access. */
	private SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	public BaselinePreprocessor(SchemaAwareStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	protected String getKeyword() {
		return BASELINE_KEYWORD;
	}

	/** {@inheritDoc} */
	@Override
	protected int insertReplacement(int startIndex, List<QueryToken> tokens, List<QueryToken> newTokens)
			throws QueryParsingException, StorageException {
		// The baseline name is read from the token right after the keyword token at startIndex.
		String baselineName = extractParameterName(tokens, startIndex + 1);
		BaselineInfo baseline = getBaseline(baselineName);

		// A null lookup result means no baseline of that name exists, so the whole query is
		// rejected instead of keeping the unresolved call.
		if (baseline == null) {
			throw new QueryParsingException("Baseline \"" + baselineName + "\" is not defined.", tokens);
		}

		QueryToken originalToken = tokens.get(startIndex);
		// The literal reuses the keyword token's position, so later errors still point at the
		// original place in the query text.
		newTokens.add(new QueryToken(EQueryTokenType.LITERAL, DateUtils.formatTimestampToDate(baseline.getTimestamp()),
				originalToken.getPosition()));

		// The returned count is fixed and does not depend on the name or on the baseline that was
		// found.
		return 3;
	}

	/** Determine baseline with given name. */
	private BaselineInfo getBaseline(String baseline) throws StorageException {
		// The index is opened again on every replacement, so each lookup sees the project's
		// current baselines.
		BaselineIndex baselineIndex = projectStorageSystem.openProjectIndex(BaselineIndex.class, null);
		return baselineIndex.getValue(baseline);
	}

}
