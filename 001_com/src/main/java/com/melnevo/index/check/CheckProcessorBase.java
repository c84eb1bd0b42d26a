package com.melnevo.index.check;

import eu.cqse.check.framework.core.ECheckParameter;
import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.preprocessor.IPreprocessor;
import eu.cqse.check.framework.preprocessor.PreprocessorFactory;
import eu.cqse.check.framework.preprocessor.PreprocessorUtils;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.ShallowParserException;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.typetracker.ITypeResolution;
import eu.cqse.check.framework.typetracker.ITypeTracker;
import eu.cqse.check.framework.typetracker.TypeTrackerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;

public abstract class CheckProcessorBase extends ContentIndexInputProcessorBase {

	/**
	 * Ensures that the unfiltered abstract syntax tree is created and set on the given context if it is not already
	 * cached on the context.
	 */
	protected static void createUnfilteredAbstractSyntaxTree(TokenElementContext context) throws SolmeRioException {
		if (context.hasAbstractSyntaxTree(ECodeViewOption.ETextViewOption.UNFILTERED_CONTENT)) {
			return;
		}
		ELanguage elementLanguage = context.getLanguage();
		try {
			List<IToken> unfilteredTokens = context.getTokens(ECodeViewOption.UNFILTERED);
			Optional<IPreprocessor> preprocessor = PreprocessorFactory.createLocalPreprocessor(elementLanguage);

			List<IToken> preprocessedTokens = unfilteredTokens;
			if (preprocessor.isPresent()) {
				// The preprocessor receives a copy, so the token list held by the context is not
				// handed to it.
				preprocessedTokens = preprocessor.get().preprocess(context.getUniformPath(),
						new ArrayList<>(unfilteredTokens));
			}

			// clear tokens if the token number limit is exceeded
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens, context.getUniformPath());

			List<ShallowEntity> unfilteredAbstractSyntaxTree = ShallowParserFactory
					.createParser(elementLanguage)
					.parseTopLevel(preprocessedTokens);

			context.setUnfilteredAbstractSyntaxTree(unfilteredAbstractSyntaxTree);
		} catch (ShallowParserException e) {
			throw new SolmeRioException(e);
		}
	}

	/**
	 * Ensures that the filtered abstract syntax tree is created and set on the given context if it is not already
	 * cached on the context.
	 */
	protected static void createFilteredAbstractSyntaxTree(TokenElementContext context) {
		if (context.hasAbstractSyntaxTree(ECodeViewOption.ETextViewOption.FILTERED_CONTENT)) {
			return;
		}
		List<ShallowEntity> abstractSyntaxTree = context.getTokenElement().getShallowEntitiesWithoutPreprocessorTokens();
		// A null tree means the element was filtered completely. Nothing is set, so a later call
		// tries again.
		if (abstractSyntaxTree == null) {
			// this represent the fact that the element was filtered completely
			return;
		}

		context.setAbstractSyntaxTree(abstractSyntaxTree);
	}

	/**
	 * Creates the type resolutions and sets them on the given context, if the language supports type tracking.
	 */
	protected void createTypeTracking(TokenElementContext context) throws SolmeRioException {
		// Type resolution reads the trees, so both must exist before the tracker runs.
		createUnfilteredAbstractSyntaxTree(context);
		createFilteredAbstractSyntaxTree(context);
		ELanguage language = context.getTokenElement().getLanguage();
		if (!TypeTrackerFactory.supportsLanguage(language)) {
			return;
		}

		ITypeTracker tracker = TypeTrackerFactory.createTypeTracker(language);

		ITypeResolution typeResolution = tracker
				.createTypeResolution(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED));
		context.setTypeResolution(typeResolution);
		ITypeResolution unfilteredTypeResolution = tracker
				.createTypeResolution(context.getAbstractSyntaxTree(ECodeViewOption.UNFILTERED_PREPROCESSED));
		context.setUnfilteredTypeResolution(unfilteredTypeResolution);

		if (PreprocessorUtils.hasPreprocessor(context.getLanguage())) {
			context.setPreprocessedFilteredTypeResolution(
					tracker.createTypeResolution(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED)));
		} else {
			// Without a preprocessor, the preprocessed filtered view reuses the filtered
			// resolution instead of computing it a second time.
			context.setPreprocessedFilteredTypeResolution(typeResolution);
		}
	}

	/**
	 * Prepares the context. This makes sure that only touched data is instantiated.
	 */
	protected void prepareContext(TokenElementContext context, Set<ECheckParameter> requiredParameters)
			throws SolmeRioException {
		if (requiredParameters.contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
			createUnfilteredAbstractSyntaxTree(context);
			createFilteredAbstractSyntaxTree(context);
		}

		// The hasTypeTracking check avoids rebuilding resolutions for each check of the same
		// element. TYPE_RESOLUTION alone suffices because createTypeTracking builds the trees
		// itself.
		if (!context.hasTypeTracking() && requiredParameters.contains(ECheckParameter.TYPE_RESOLUTION)) {
			createTypeTracking(context);
		}

		if (requiredParameters.contains(ECheckParameter.CLANG)) {
			context.ensureClangTranslationUnitWrapperInitialized();
		}
	}

}
