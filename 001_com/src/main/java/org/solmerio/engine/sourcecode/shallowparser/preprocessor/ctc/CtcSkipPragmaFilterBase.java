package org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base of filters for code that the CTC++ coverage tool skips: code between
 * "#pragma CTC SKIP" and "#pragma CTC ENDSKIP". The filter is a predicate that is run on all
 * entities (e.g. with ShallowEntityTraversalUtils.selectEntities); it collects the entities and
 * the pragmas, and selects the entities that contain a CTC pragma. The results are computed from
 * all visited entities, so they are complete only after the traversal.
 */
public abstract class CtcSkipPragmaFilterBase implements Predicate<ShallowEntity> {

	/** Matches the pragma that starts skipped code. */
	private static final Pattern SKIP_PRAGMA = Pattern.compile("#\\s*pragma\\s+CTC\\s+SKIP\\b.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Matches the pragma that ends skipped code. */
	private static final Pattern END_SKIP_PRAGMA = Pattern.compile("#\\s*pragma\\s+CTC\\s+ENDSKIP\\b.*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** The visited entities. */
	private final List<ShallowEntity> visitedEntities = new ArrayList<>();

	/** The pragma tokens seen, in visiting order. */
	private final List<IToken> pragmaTokens = new ArrayList<>();

	@Override
	public boolean test(ShallowEntity entity) {
		// Every entity is recorded, whatever test() returns.
		visitedEntities.add(entity);
		boolean hasPragma = false;
		for (IToken token : entity.ownStartTokens()) {
			if (isSkipPragma(token) || isEndSkipPragma(token)) {
				pragmaTokens.add(token);
				hasPragma = true;
			}
		}
		return hasPragma;
	}

	/** Returns the visited entities. */
	protected List<ShallowEntity> getVisitedEntities() {
		return visitedEntities;
	}

	/** Returns whether the entity starts within skipped code. */
	protected boolean isInSkippedRegion(ShallowEntity entity) {
		// Empty entities never count as skipped.
		if (entity.isEmpty()) {
			return false;
		}
		int offset = entity.getStartOffset();
		List<IToken> pragmas = new ArrayList<>(pragmaTokens);
		pragmas.sort((first, second) -> Integer.compare(first.getOffset(), second.getOffset()));
		boolean skipping = false;
		for (IToken pragma : pragmas) {
			// For example, with SKIP at offset 10 and ENDSKIP at 50, an entity at 30 is skipped
			// but one at 60 is not. A SKIP without an ENDSKIP skips everything after it.
			if (pragma.getOffset() > offset) {
				break;
			}
			skipping = isSkipPragma(pragma);
		}
		return skipping;
	}

	/** Returns whether the token is a "#pragma CTC SKIP". */
	private static boolean isSkipPragma(IToken token) {
		// "\b" keeps "SKIPPED" from matching. The pattern is case-insensitive and, with DOTALL,
		// allows trailing text across lines.
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE && SKIP_PRAGMA.matcher(token.getText()).matches();
	}

	/** Returns whether the token is a "#pragma CTC ENDSKIP". */
	private static boolean isEndSkipPragma(IToken token) {
		return token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE
				&& END_SKIP_PRAGMA.matcher(token.getText()).matches();
	}
}
