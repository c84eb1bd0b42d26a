package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.typetracker.ITypeResolution;
import eu.cqse.check.framework.typetracker.ScopedTypeLookup;
import eu.cqse.check.framework.typetracker.TypeTrackerFactory;
import eu.cqse.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Common base functionality for {@link IMethodRefactoringDetectorStrategy}s.
 */
public abstract class MethodRefactoringDetectorStrategyBase implements IMethodRefactoringDetectorStrategy {

	protected ELanguage language;
	protected RenameDetector renameDetector;
	protected ITypeResolution oldTypeResolution;
	protected ITypeResolution newTypeResolution;
	protected List<ILocalRefactoringDetector> detectors = new ArrayList<>();

	protected MethodCallPatternMapping methodCallPatternMapping = new MethodCallPatternMapping();

	/** Creates a MethodRefactoringDetectorBase */
	public MethodRefactoringDetectorStrategyBase(ELanguage language, RenameDetector renameDetector) {
		this.language = language;
		this.renameDetector = renameDetector;
		// Detectors run in this order for every token position, and the first one that returns
		// anything other than NO_DECISION wins, so variable renames are tried before plain token
		// equality.
		detectors.add(this::detectVariableRename);
		detectors.add(this::detectUnchangedTokens);
		detectors.add(this::detectMethodRename);
		detectors.add(this::detectClassRename);
		// Ignored token types are checked last, so they only apply after every rename and equality
		// check has given no decision.
		detectors.add(new IgnoredTokenTypeDetector(getIgnoredTokenTypes()));
	}

	/** {@inheritDoc} */
	@Override
	public boolean containsRefactoringsOnly(MethodMatchRegion newMethod) {
		// Rename rules collected for an earlier method must not leak into this one, so the
		// per-method state is cleared before any comparison starts.
		renameDetector.reset();

		MethodMatchRegion oldMethod = (MethodMatchRegion) newMethod.getMatch();
		CCSMAssert.isNotNull(oldMethod);
		CCSMAssert.isNotNull(oldMethod.getContent());
		CCSMAssert.isNotNull(newMethod.getContent());

		ShallowEntity oldEntity = oldMethod.getContent().getEntity();
		ShallowEntity newEntity = newMethod.getContent().getEntity();

		CCSMAssert.isTrue(TypeTrackerFactory.supportsLanguage(language),
				"Type tracker needs to be implemented for " + language + " in order to use "
						+ "MethodRefactoringDetectorBase!");

		// The resolutions are stored in fields because areStatementsEqual looks up each entity's
		// scope in them. Both must be built before entitiesEqual runs.
		oldTypeResolution = TypeTrackerFactory.createTypeTracker(language)
				.createTypeResolution(Collections.singletonList(oldEntity), scopedTypeLookupOfParameters(oldMethod));
		newTypeResolution = TypeTrackerFactory.createTypeTracker(language)
				.createTypeResolution(Collections.singletonList(newEntity), scopedTypeLookupOfParameters(newMethod));

		// Parameters are paired by position, up to the shorter list, so that later uses of a
		// renamed parameter count as a refactoring. Extra parameters on either side are left
		// unpaired.
		initializeVariableRenamesWithParameters(oldMethod, newMethod);
		return entitiesEqual(oldEntity, newEntity);
	}

	private static ScopedTypeLookup scopedTypeLookupOfParameters(MethodMatchRegion method) {
		ScopedTypeLookup variableLookup = new ScopedTypeLookup();
		for (TypedVariable parameter : method.getParameters()) {
			variableLookup.putTypeInfo(parameter.getVariableName(), parameter);
		}
		return variableLookup;
	}

	private void initializeVariableRenamesWithParameters(MethodMatchRegion oldMethod, MethodMatchRegion newMethod) {
		// For example, with 3 old and 2 new parameters, only the first 2 pairs are registered.
		int minSize = Math.min(oldMethod.getParameters().size(), newMethod.getParameters().size());
		for (int i = 0; i < minSize; i++) {
			renameDetector.isValidVariableRenaming(oldMethod.getParameters().get(i), newMethod.getParameters().get(i));
		}
	}

	/**
	 * Checks all statements of the given entities, recursively.
	 */
	protected boolean entitiesEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
		// Every exit path below must call exitScope exactly once to balance this enterScope.
		// Otherwise variable renames from this scope would stay visible to sibling entities.
		renameDetector.enterScope();

		// If only one side has children, both are compared as flat token lists, so nesting
		// differences appear as token differences.
		if (oldEntity.hasChildren() && newEntity.hasChildren()) {
			List<ShallowEntity> oldChildren = oldEntity.getChildren();
			List<ShallowEntity> newChildren = newEntity.getChildren();

			if (!areOwnStartAndEndTokensEqual(oldEntity, newEntity)) {
				renameDetector.exitScope();
				return false;
			}

			// Children are aligned with this same method as the equality test, so the comparison
			// recurses and each child opens its own rename scope.
			Diff.Delta<ShallowEntity> delta = Diff.computeDelta(oldChildren, newChildren, this::entitiesEqual);
			if (delta.getSize() == 0) {
				renameDetector.exitScope();
				return true;
			} else {
				boolean result = childrenDeltaContainsRefactoringsOnly(delta);
				renameDetector.exitScope();
				return result;
			}
		} else {
			// Leaf entities are compared on all included tokens, not only their own start and end
			// tokens.
			boolean result = areStatementsEqual(oldEntity, oldEntity.includedTokens(), newEntity,newEntity.includedTokens());
			renameDetector.exitScope();
			return result;
		}
	}

	/**
	 * Returns whether the own start and end tokens of the two given entities are equal.
	 * <p>
	 * The own start tokens of a {@link ShallowEntity#ownStartTokens()} are defined as are those tokens of an entity
	 * which belong exclusively to it and not to one of its children.
	 * <p>
	 * If, for example, {@code oldEntity} has the body ({abc}) and {@code newEntity} the body ({}), then the own start
	 * and end tokens of both methods are "{}" and are therefore equivalent.
	 */
	protected boolean areOwnStartAndEndTokensEqual(ShallowEntity oldEntity, ShallowEntity newEntity) {
		return areStatementsEqual(oldEntity, oldEntity.ownStartTokens(), newEntity, newEntity.ownStartTokens()) &&
				areStatementsEqual(oldEntity, oldEntity.ownEndTokens(), newEntity, newEntity.ownEndTokens());
	}

	/**
	 * @see #entitiesEqual(ShallowEntity, ShallowEntity)
	 */
	protected abstract boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> childrenDelta);

	/**
	 * Returns true if the statements passed in are equal or if anu differences are due to refactorings.
	 * 
	 * The statement passed in should be marked with their type, thus that is not necessary to be done in each strategy.
	 */
	protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens, ShallowEntity newEntity,
			List<IToken> newTokens) {

		ParallelTokenListIterator parallelTokenListIterator = new ParallelTokenListIterator(oldTokens,
				oldTypeResolution.getTypeLookup(oldEntity), newTokens, newTypeResolution.getTypeLookup(newEntity));

		// The loop stops at the first position that no detector accepts as a refactoring. Any
		// tokens left over then make the result false.
		while (parallelTokenListIterator.hasMoreTokens() && !foundEssentialChange(parallelTokenListIterator)) {
			parallelTokenListIterator.next();
		}

		// Equality needs both lists to be fully consumed. A list that stops early, while the other
		// still has tokens, counts as a change.
		return parallelTokenListIterator.bothEndsReached();
	}

	private boolean foundEssentialChange(ParallelTokenListIterator parallelTokenListIterator) {
		for (ILocalRefactoringDetector detection : detectors) {
			// Positions are read again for each detector, because the rewind below must go back to
			// where this detector started.
			int oldStartPos = parallelTokenListIterator.getOldTokenListIterator().getTokenPos();
			int newStartPos = parallelTokenListIterator.getNewTokenListIterator().getTokenPos();

			ELocalRefactoringDetectionResult result = detection.process(parallelTokenListIterator);

			if (result == ELocalRefactoringDetectionResult.REAL_CHANGE) {
				return true;
			} else if (result == ELocalRefactoringDetectionResult.REFACTORING) {
				return false;
			}

			// Each detector must decide if it made progress (REFACTORING or REAL_CHANGE) OR not
			// (NO_DECISION).
			// If NO_DECISION is returned the detector MUST NOT change the position of the
			// iterators.
			// setTokenPos is only needed to make sweet sure, that the detectors are allowed to
			// incTokenPos
			parallelTokenListIterator.getOldTokenListIterator().setTokenPos(oldStartPos);
			parallelTokenListIterator.getNewTokenListIterator().setTokenPos(newStartPos);
		}

		// A position that no detector claims is treated as a real change.
		return true;
	}

	/** Compares token types of both programs. If the types are equal the token can be ignored */
	private ELocalRefactoringDetectionResult detectUnchangedTokens(ParallelTokenListIterator tokenListIterator) {
		if (tokenListIterator.tokenNameAndTypesEqual()) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		}

		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/**
	 * Returns which token types may be used for renaming detection. By default, identifier tokens are considered.
	 */
	protected EnumSet<ETokenType> getRenameableTokenTypes() {
		return EnumSet.of(ETokenType.IDENTIFIER);
	}

	/**
	 * Returns which token types shall be ignored for the refactoring detection. By default, none are ignored.
	 */
	protected EnumSet<ETokenType> getIgnoredTokenTypes() {
		return EnumSet.noneOf(ETokenType.class);
	}

	/**
	 * Checks if the current identifier token in old and new program is a rename of a variable
	 */
	protected ELocalRefactoringDetectionResult detectVariableRename(ParallelTokenListIterator tokenListIterator) {
		// The lookup may return null for tokens that are not known variables. The overload below
		// then gives no decision instead of a real change.
		TypedVariable oldVariable = tokenListIterator.getOldTypeInfo(tokenListIterator.getOldTokenText());
		TypedVariable newVariable = tokenListIterator.getNewTypeInfo(tokenListIterator.getNewTokenText());

		return detectVariableRename(tokenListIterator, oldVariable, newVariable);
	}

	/**
	 * Checks if the current identifier token in old and new program is a rename of the given variables.
	 */
	protected ELocalRefactoringDetectionResult detectVariableRename(ParallelTokenListIterator tokenListIterator,
			TypedVariable oldVariable, TypedVariable newVariable) {
		if (tokenListIterator.bothAreAnyOfType(getRenameableTokenTypes())) {
			if (oldVariable != null && newVariable != null) {
				// isValidVariableRenaming is given both variables, and a mapping that conflicts
				// with an earlier one is rejected as a real change.
				if (renameDetector.isValidVariableRenaming(oldVariable, newVariable)) {
					return ELocalRefactoringDetectionResult.REFACTORING;
				} else {
					return ELocalRefactoringDetectionResult.REAL_CHANGE;
				}
			}
		} else {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}
		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/**
	 * Checks if the current token in old and new program is a method invocation and if it qualifies as a refactoring.
	 */
	protected ELocalRefactoringDetectionResult detectMethodRename(ParallelTokenListIterator parallelTokenListIterator) {
		if (isMethodInvocation(parallelTokenListIterator)) {
			return detectMethodRename(parallelTokenListIterator.getOldTokenText(),
					parallelTokenListIterator.getNewTokenText());
		}

		return ELocalRefactoringDetectionResult.NO_DECISION;
	}

	/** Checks if the two method names given are valid method renamings according to {@link RenameDetector} */
	protected ELocalRefactoringDetectionResult detectMethodRename(String oldMethodName, String newMethodName) {
		// Without a known rule for the old name, the decision is left to later detectors rather
		// than treated as a change.
		if (!renameDetector.existsMethodRenamingRuleFor(oldMethodName)) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}

		if (renameDetector.isValidMethodRenaming(oldMethodName, newMethodName)) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		} else {
			return ELocalRefactoringDetectionResult.REAL_CHANGE;
		}
	}

	/**
	 * Returns whether the parallelTokenListIterator current looks at a method invocation and not something else.
	 */
	protected abstract boolean isMethodInvocation(ParallelTokenListIterator parallelTokenListIterator);

	/**
	 * Checks if the current token in old and new program is a class name and if it qualifies as a refactoring.
	 */
	protected ELocalRefactoringDetectionResult detectClassRename(ParallelTokenListIterator parallelTokenListIterator) {
		if (!parallelTokenListIterator.bothAreAnyOfType(getRenameableTokenTypes())) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}

		String oldClassName = parallelTokenListIterator.getOldTokenText();

		// As with methods, class names without a rename rule fall through to the remaining
		// detectors.
		if (!renameDetector.existsClassRenamingRuleFor(oldClassName)) {
			return ELocalRefactoringDetectionResult.NO_DECISION;
		}

		String newClassName = parallelTokenListIterator.getNewTokenText();
		if (renameDetector.isValidClassRenaming(oldClassName, newClassName)) {
			return ELocalRefactoringDetectionResult.REFACTORING;
		} else {
			return ELocalRefactoringDetectionResult.REAL_CHANGE;
		}
	}

	@Override
	public void addAllMatchedMethods(List<MethodMatchRegion> matchedMethods) {
		// Nothing to do here. Default implementation must be overwritten by subclasses, if they use the list
	}
}
