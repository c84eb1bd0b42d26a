package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.refactoring_detection.java.ThisKeywordInsertionDetector;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.typetracker.ITypeResolution;
import eu.cqse.check.framework.typetracker.TypedVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Base class for detecting refactorings in C-like languages. */
public abstract class CLikeMethodRefactoringDetectorStrategyBase extends MethodRefactoringDetectorStrategyBase {

	/**
	 * Expected right-hand sides of local variables introduced by the delta currently being
	 * checked, keyed by the variable. Filled before the children are compared and emptied again
	 * afterwards, so a candidate only applies within its own delta.
	 */
	protected Map<TypedVariable, List<IToken>> extractedVariablesCandidates = new HashMap<>();
	/**
	 * Candidates for which a use was actually matched against the extracted expression. Entries
	 * are never removed here, so they accumulate across deltas.
	 */
	protected Set<TypedVariable> actualExtractions = new HashSet<>();

	public CLikeMethodRefactoringDetectorStrategyBase(ELanguage rootLanguage, RenameDetector renameDetector) {
		super(rootLanguage, renameDetector);
		detectors.add(new NumberLiteralCasingChangeDetector());
		detectors.add(new ThisKeywordInsertionDetector());
	}

	@Override
	protected boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> delta) {
		return deltaEmptyAfterVariableExtraction(delta);
	}

	/**
	 * Replacing an expression by assigning it to a local variable only for the
	 * purpose to reference that variable in place of the now removed expression is
	 * the opposite of inlining a variable.
	 */
	private boolean deltaEmptyAfterVariableExtraction(Diff.Delta<ShallowEntity> delta) {
		PairList<ShallowEntity, ShallowEntity> modifiedStatements = new PairList<>();
		PairList<ShallowEntity, Boolean> addedStatements = new PairList<>();

		MethodRefactoringDetectionUtils.filterAddedAndModifiedLinesFromDelta(delta, addedStatements,
				modifiedStatements);

		Map<TypedVariable, List<IToken>> extractedVariablesInScope = getVariableExtractions(addedStatements);

		// Any added or removed statement that is not a local variable declaration means the delta
		// is more than an extraction.
		if (extractedVariablesInScope == null) {
			return false;
		}
		boolean isUnchanged = true;
		// Candidates must be registered before the modified pairs are compared, because that
		// comparison reaches detectVariableRename, which consults them.
		extractedVariablesCandidates.putAll(extractedVariablesInScope);

		for (Pair<ShallowEntity, ShallowEntity> pair : modifiedStatements) {
			if (!entitiesEqual(pair.getFirst(), pair.getSecond())) {
				isUnchanged = false;
				break;
			}
		}

		// Every extracted variable must have been used in place of its expression at least once,
		// otherwise the declaration alone is a real change.
		isUnchanged = isUnchanged && actualExtractions.containsAll(extractedVariablesInScope.keySet());
		for (TypedVariable extractedVariable : extractedVariablesInScope.keySet()) {
			extractedVariablesCandidates.remove(extractedVariable);
		}
		return isUnchanged;
	}

	/** Returns null when unable to parse the added/removed entries */
	private Map<TypedVariable, List<IToken>> getVariableExtractions(PairList<ShallowEntity, Boolean> addedOrRemovedEntries) {
		Map<TypedVariable, List<IToken>> extractedVariablesInScope = new HashMap<>();
		for (Pair<ShallowEntity, Boolean> addedOrRemovedEntry : addedOrRemovedEntries) {
			ShallowEntity entity = addedOrRemovedEntry.getFirst();

			// Returning null aborts the whole check on the first entry that is not a local
			// variable statement.
			if (entity.getType() != EShallowEntityType.STATEMENT || !entity.getSubtype().equals("local variable")) {
				return null;
			}

			List<IToken> extractedExpression = getAssignmentRightHandSide(entity);

			ITypeResolution typeResolution;
			Boolean removed = addedOrRemovedEntry.getSecond();
			// A removed declaration exists only in the old code, so it must be resolved against
			// the old type resolution, and an added one against the new.
			if (removed) {
				typeResolution = oldTypeResolution;
			} else {
				typeResolution = newTypeResolution;
			}
			TypedVariable extractedVariable = typeResolution.getTypeLookup(entity).getTypeInfo(entity.getName());
			extractedVariablesInScope.put(extractedVariable, extractedExpression);
		}
		return extractedVariablesInScope;
	}

	private static List<IToken> getAssignmentRightHandSide(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		int index = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
		if (index == TokenStreamUtils.NOT_FOUND) {
			// A declaration without initializer has no extracted expression, and it is stored as a
			// null candidate that never matches.
			return null;
		}
		// Drops the "=" and the last token, which for a statement is the terminating semicolon.
		// For "int i = a + b;" this yields "a + b".
		return tokens.subList(index + 1, tokens.size() - 1);
	}

	@Override
	protected boolean areOwnStartAndEndTokensEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
		// Braces are stripped so that adding or removing a block around a single statement does
		// not count as a change.
		List<IToken> oldOwnStartTokens = TokenStreamUtils.removeAtEnd(oldEntity.ownStartTokens(), ETokenType.LBRACE);
		List<IToken> newOwnStartTokens = TokenStreamUtils.removeAtEnd(newEntity.ownStartTokens(), ETokenType.LBRACE);

		List<IToken> oldOwnEndTokens = TokenStreamUtils.removeAtFront(oldEntity.ownEndTokens(), ETokenType.RBRACE);
		List<IToken> newOwnEndTokens = TokenStreamUtils.removeAtFront(newEntity.ownEndTokens(), ETokenType.RBRACE);

		return areStatementsEqual(oldEntity, oldOwnStartTokens, newEntity, newOwnStartTokens)
				&& areStatementsEqual(oldEntity, oldOwnEndTokens, newEntity, newOwnEndTokens);
	}

	/**
	 * In the case of extracted variables, we only know the extracted variables'
	 * typed variable by it's token text (eg: "i"), there is no position data for
	 * looking up this variable in the type lookup. Thus, we compare this token text
	 * and typed variable to extracted variable candidates.
	 */
	@Override
	protected ELocalRefactoringDetectionResult detectVariableRename(ParallelTokenListIterator tokenListIterator) {
		// Only renameable tokens on at least one side can be a variable reference.
		if (!getRenameableTokenTypes().contains(tokenListIterator.getOldTokenListIterator().getCurrentToken().getType())
				&& !getRenameableTokenTypes()
						.contains(tokenListIterator.getNewTokenListIterator().getCurrentToken().getType())) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}

		TypedVariable oldVariable = tokenListIterator.getOldTypeInfo(tokenListIterator.getOldTokenText());
		TypedVariable newVariable = tokenListIterator.getNewTypeInfo(tokenListIterator.getNewTokenText());

		// this scenario should only be triggered when the variable to be replaced, is
		// extracted in a previous statement
		if (extractedVariablesCandidates.get(oldVariable) != null) {
			if (tokenListIterator.newEquals(extractedVariablesCandidates.get(oldVariable))) {
				// The new side now stands on the last token of the expression; the caller's next()
				// steps past it and past the variable.
				actualExtractions.add(oldVariable);
				return ELocalRefactoringDetectionResult.REFACTORING;
			}
		}
		// Same check in the other direction, for an inlined variable, where the old side holds the
		// expression and the new side holds the variable.
		if (extractedVariablesCandidates.get(newVariable) != null) {
			if (tokenListIterator.oldEquals(extractedVariablesCandidates.get(newVariable))) {
				actualExtractions.add(newVariable);
				return ELocalRefactoringDetectionResult.REFACTORING;
			}
		}
		return super.detectVariableRename(tokenListIterator, oldVariable, newVariable);
	}

	@Override
	protected boolean isMethodInvocation(ParallelTokenListIterator parallelTokenListIterator) {
		// Both sides must have an identifier directly followed by "(" at the current position.
		return parallelTokenListIterator.bothMatchTypeSequence(0, ETokenType.IDENTIFIER, ETokenType.LPAREN);
	}

}
