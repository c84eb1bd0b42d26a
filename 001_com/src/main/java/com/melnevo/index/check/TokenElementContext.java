package com.melnevo.index.check;

import eu.cqse.check.framework.core.phase.ECodeViewOption;
import eu.cqse.check.framework.core.phase.ITokenElementContext;
import eu.cqse.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.typetracker.ITypeResolution;
import eu.cqse.check.util.clang.ClangTranslationUnitWrapper;
import eu.cqse.check.util.clang.ClangUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * A {@link TokenElementContext} provides all information of the context of a {@link TokenElementInfo} that will be
 * needed for usage in an {@link IGlobalExtractionPhase} later. An IToken Element Context is created in a
 * {@link ExtractPhaseValuesForTokenElement} and can be used to collect all phase specific information from the source
 * code.
 */
public class TokenElementContext implements ITokenElementContext, AutoCloseable {

	// existing context informations
	/** The token element context for this result */
	private TokenElementInfo tokenElement = null;

	/** The {@link ITypeResolution} of the {@link TokenElementInfo} */
	private ITypeResolution typeResolution = null;

	private List<ShallowEntity> abstractSyntaxTree = null;

	private DocumentRootShallowEntity rootEntity = null;

	private List<ShallowEntity> unfilteredAbstractSyntaxTree = null;

	private ITypeResolution unfilteredTypeResolution = null;

	/** Root entity for the unfiltered AST. */
	private DocumentRootShallowEntity unfilteredRootEntity = null;

	/**
	 * Root entity for the filtered AST with preprocessor tokens; created lazily from the token element.
	 */
	private DocumentRootShallowEntity filteredPreprocessedRootEntity = null;

	private List<IToken> unfilteredTokens = new ArrayList<>();

	private ITypeResolution preprocessedFilteredTypeResolution;

	/**
	 * The filtered text.
	 */
	private String filteredText = null;

	/** Offset transformer (possibly identity transformation) */
	protected StringOffsetTransformer offsetTransformer;

	/** Offset converter on the full unfiltered text. */
	protected LineOffsetConverter unfilteredLineOffsetConverter;

	/** Offset converter on the full filtered text. */
	protected LineOffsetConverter filteredLineOffsetConverter;

	/** Clang related objects */
	private ClangTranslationUnitWrapper clangTranslationUnitWrapper;

	/**
	 * Reset this extended element context to empty values and create a new set of values.
	 */
	public void reset(TokenElementInfo tokenElement) {
		// The token element must be assigned before the derived state below is rebuilt from it.
		CCSMAssert.isNotNull(tokenElement);
		this.tokenElement = tokenElement;
		// Clears every cached tree, root entity and type resolution and releases the Clang
		// wrapper, so nothing from the previous element leaks into this one.
		dispose();

		// Replaces any tokens given earlier through setUnfilteredTokens; set those again after
		// each reset if needed.
		this.unfilteredTokens = tokenElement.getRawTokens();

		// The transformer must exist before the filtered text is computed, and the filtered
		// converter must come after it, so these three steps keep this order.
		offsetTransformer = new StringOffsetTransformer(tokenElement.getFilterDeletions());

		unfilteredLineOffsetConverter = new LineOffsetConverter(tokenElement.getText());
		filteredText = offsetTransformer.filterString(tokenElement.getText());
		filteredLineOffsetConverter = new LineOffsetConverter(filteredText);
	}

	@Override
	public void close() {
		// Only releases the cached per-element state; the token element, texts and converters
		// remain until the next reset.
		dispose();
	}

	/** Dispose resources bond by this instance */
	private void dispose() {
		this.abstractSyntaxTree = null;
		this.unfilteredAbstractSyntaxTree = null;
		this.rootEntity = null;
		this.unfilteredRootEntity = null;
		this.filteredPreprocessedRootEntity = null;
		this.typeResolution = null;
		this.unfilteredTypeResolution = null;
		this.preprocessedFilteredTypeResolution = null;
		// The Clang wrapper holds resources that need an explicit dispose, not just dropping the
		// reference.
		if (this.clangTranslationUnitWrapper != null) {
			this.clangTranslationUnitWrapper.dispose();
			this.clangTranslationUnitWrapper = null;
		}
	}

	public TokenElementInfo getTokenElement() {
		return tokenElement;
	}

	public ELanguage getLanguage() {
		return tokenElement.getLanguage();
	}

	public String getUniformPath() {
		return tokenElement.getUniformPath();
	}

	public boolean hasAbstractSyntaxTree(ECodeViewOption.ETextViewOption textViewOption) {
		switch (textViewOption) {
		case FILTERED_CONTENT:
			return abstractSyntaxTree != null;
		case UNFILTERED_CONTENT:
			// The unfiltered root entity is always set together with the unfiltered tree, so it
			// serves as the marker here.
			return unfilteredRootEntity != null;
		}

		CCSMAssert.fail("Unknown enum element: " + textViewOption.name());
		return false;
	}

	/**
	 * Set the abstract syntax tree filtered for the result element.
	 */
	public void setAbstractSyntaxTree(List<ShallowEntity> abstractSyntaxTree) {
		CCSMAssert.isNotNull(abstractSyntaxTree, "abstractSyntaxTree must not be null");
		this.abstractSyntaxTree = abstractSyntaxTree;
		// The root entity wraps the tree under the element name so it can serve as a single
		// document root.
		rootEntity = new DocumentRootShallowEntity(getElementName());
		rootEntity.setChildren(abstractSyntaxTree);
	}

	private String getElementName() {
		return UniformPathUtils.getElementName(tokenElement.getUniformPath());
	}

	/**
	 * Set the <b>unfiltered</b> AST as provided by the offering parser.
	 */
	public void setUnfilteredAbstractSyntaxTree(List<ShallowEntity> unfilteredAbstractSyntaxTree) {
		CCSMAssert.isNotNull(unfilteredAbstractSyntaxTree);
		this.unfilteredAbstractSyntaxTree = unfilteredAbstractSyntaxTree;
		unfilteredRootEntity = new DocumentRootShallowEntity(getElementName());
		unfilteredRootEntity.setChildren(unfilteredAbstractSyntaxTree);
	}

	/**
	 * Set the <b>unfiltered</b> tokens as given by the offering parser.
	 */
	public void setUnfilteredTokens(List<IToken> unfilteredTokens) {
		CCSMAssert.isNotNull(unfilteredTokens);
		// Copied, so later changes to the caller's list do not affect this context.
		this.unfilteredTokens = new ArrayList<>(unfilteredTokens);
	}

	public String getCheckName() {
		// Fixed name, used only to make assertion messages name the requester.
		return "phase";
	}

	public boolean hasTypeTracking() {
		return typeResolution != null;
	}

	/**
	 * Set the type resolution.
	 */
	public void setTypeResolution(ITypeResolution typeResolution) {
		CCSMAssert.isNotNull(typeResolution);
		this.typeResolution = typeResolution;
	}

	/** Set <b>unfiltered</b> type resolution. */
	public void setUnfilteredTypeResolution(ITypeResolution unfilteredTypeResolution) {
		CCSMAssert.isNotNull(unfilteredTypeResolution);
		this.unfilteredTypeResolution = unfilteredTypeResolution;
	}

	/** Set type resolution, which is filtered, but preprocessed. */
	public void setPreprocessedFilteredTypeResolution(ITypeResolution preprocessedFilteredTypeResolution) {
		CCSMAssert.isNotNull(preprocessedFilteredTypeResolution);
		this.preprocessedFilteredTypeResolution = preprocessedFilteredTypeResolution;
	}

	/**
	 * Get the tokens for the given view.
	 */
	public List<IToken> getTokens(ECodeViewOption view) {
		switch (view) {
		case UNFILTERED:
			CCSMAssert.isNotNull(unfilteredTokens, "Unfiltered tokens not set");
			// Returned read-only so callers cannot alter the context's token list.
			return CollectionUtils.asUnmodifiable(unfilteredTokens);
		case FILTERED:
			return tokenElement.getTokens();
		case FILTERED_PREPROCESSED:
			return tokenElement.getPreprocessedTokens();
		case UNFILTERED_PREPROCESSED:
			return calculateLocalPreprocessedTokens(unfilteredTokens);
		}

		// Reached only if a new enum constant is added without a case here.
		throw new AssertionError("Missing case for " + view);
	}

	/**
	 * Get the text for the given view.
	 */
	public String getTextContent(ECodeViewOption.ETextViewOption view) {
		switch (view) {
		case FILTERED_CONTENT:
			return this.filteredText;
		case UNFILTERED_CONTENT:
			return this.tokenElement.getText();
		}

		throw new AssertionError("Missing case for " + view);
	}

	public ShallowEntity getRootEntity(ECodeViewOption view) {
		switch (view) {
		case FILTERED:
			CCSMAssert.isNotNull(abstractSyntaxTree,
					"abstractSyntaxTree must not be null. Check that ECheckParameter.ABSTRACT_SYNTAX_TREE has been set as parameter for the check "
							+ getCheckName());
			CCSMAssert.isNotNull(rootEntity, "rootEntity must not be null");
			return rootEntity;
		case FILTERED_PREPROCESSED:
			return getFilteredPreprocessedRootEntity();
		case UNFILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(unfilteredRootEntity);
			return unfilteredRootEntity;
		// The plain UNFILTERED view has no root entity here and fails with an AssertionError.
		default:
			throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
		}
	}

	/** Return root entity for AST filtered with preprocessor tokens. */
	private ShallowEntity getFilteredPreprocessedRootEntity() {
		// Built lazily on first use and dropped by dispose, so it is rebuilt once per element.
		if (filteredPreprocessedRootEntity == null) {
			// Requires the token element to carry shallow entities with preprocessor tokens;
			// otherwise this assertion fails.
			CCSMAssert.isNotNull(tokenElement.getShallowEntitiesWithPreprocessorTokens());
			filteredPreprocessedRootEntity = new DocumentRootShallowEntity(getElementName());
			filteredPreprocessedRootEntity.setChildren(tokenElement.getShallowEntitiesWithPreprocessorTokens());
		}
		return filteredPreprocessedRootEntity;
	}

	/**
	 * Get the abstract syntax tree for the given view.
	 */
	public List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view) {
		switch (view) {
		case FILTERED:
			CCSMAssert.isNotNull(abstractSyntaxTree);
			return abstractSyntaxTree;
		case FILTERED_PREPROCESSED:
			return getFilteredPreprocessedRootEntity().getChildren();
		case UNFILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(unfilteredAbstractSyntaxTree);
			return unfilteredAbstractSyntaxTree;

		// As for root entities, the plain UNFILTERED view is not supported.
		default:
			throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
		}
	}

	/**
	 * Get the type resolution for the given view.
	 */
	public ITypeResolution getTypeResolution(ECodeViewOption view) {
		switch (view) {
		case FILTERED:
			CCSMAssert.isNotNull(typeResolution);
			return typeResolution;
		case FILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(preprocessedFilteredTypeResolution);
			return preprocessedFilteredTypeResolution;
		case UNFILTERED_PREPROCESSED:
			CCSMAssert.isNotNull(unfilteredTypeResolution);
			return unfilteredTypeResolution;
		default:
			throw new AssertionError("The ECodeViewOption " + view + " is not supported.");
		}
	}

	/**
	 * Ensure that the TokenElement has a {@link ClangTranslationUnitWrapper} and creates it, if necessary.
	 *
	 * @throws SolmeRioException
	 *             if creating the wrapper fails
	 */
	public void ensureClangTranslationUnitWrapperInitialized() throws SolmeRioException {
		// Created at most once per element and only for Clang-enabled languages; for other
		// languages it stays null and the getter below fails its assertion.
		if (clangTranslationUnitWrapper == null
				&& ClangUtils.CLANG_ENABLED_LANGUAGES.contains(tokenElement.getLanguage())) {
			clangTranslationUnitWrapper = ClangTranslationUnitWrapper.createForContext(this);
		}
	}

	/**
	 * @return the {@link ClangTranslationUnitWrapper} of this element context. Fails an assertion if the wrapper was
	 *         not initialized.
	 */
	public ClangTranslationUnitWrapper getClangTranslationUnitWrapper() {
		// Callers must call ensureClangTranslationUnitWrapperInitialized first, after each reset.
		CCSMAssert.isNotNull(clangTranslationUnitWrapper,
				"Clang not initialized for this instance. Maybe unsupported language for clang?");
		return clangTranslationUnitWrapper;
	}

}
