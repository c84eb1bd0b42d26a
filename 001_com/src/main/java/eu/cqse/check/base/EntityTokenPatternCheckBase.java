package eu.cqse.check.base;

import java.util.List;

import eu.cqse.check.framework.core.CheckException;
import eu.cqse.check.framework.core.CheckImplementationBase;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.core.xpath.ShallowEntityPathSelector;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

/**
 * Base class of checks that select entities with a path expression and search the entities' own
 * start tokens (their head, e.g. a class declaration up to its body) for a token pattern.
 */
public abstract class EntityTokenPatternCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Uses the filtered code view, so filtered-out code is never searched.
		ShallowEntity root = context.getRootEntity(ECodeViewOption.FILTERED);
		for (ShallowEntity entity : ShallowEntityPathSelector.select(root, getXPathSelectionString())) {
			List<IToken> tokens = entity.ownStartTokens();
			// Entities without own start tokens are skipped, so processTokens never gets an empty
			// list.
			if (!tokens.isEmpty()) {
				processTokens(tokens);
			}
		}
	}

	/**
	 * Processes the start tokens of a selected entity. By default each match of the finding pattern
	 * gives a finding spanning the match.
	 */
	protected void processTokens(List<IToken> tokens) throws CheckException {
		for (TokenPatternMatch match : getFindingPattern().findAll(tokens)) {
			List<IToken> matchedTokens = match.getMatchedTokens();
			// A match without tokens gives no finding, as a finding needs a first and last token.
			if (!matchedTokens.isEmpty()) {
				// The finding spans from the first to the last matched token.
				createFinding(getFindingMessage(matchedTokens), matchedTokens.get(0),
						matchedTokens.get(matchedTokens.size() - 1));
			}
		}
	}

	/** Returns the path expression selecting the entities to inspect (e.g. "//TYPE"). */
	protected abstract String getXPathSelectionString();

	/** Returns the pattern whose matches are findings. */
	protected abstract TokenPattern getFindingPattern();

	/** Returns the finding message for the given (matched) tokens. */
	protected abstract String getFindingMessage(List<IToken> tokens);
}
