package eu.cqse.check.framework.core.phase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import eu.cqse.check.framework.preprocessor.IPreprocessor;
import eu.cqse.check.framework.preprocessor.PreprocessorFactory;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.typetracker.ITypeResolution;

/**
 * Access to an element under analysis: its language, path, text, tokens, shallow entities and type
 * resolution in the different views.
 */
public interface ITokenElementContext {

	/** Returns the language of the element. */
	ELanguage getLanguage();

	/** Returns the uniform path of the element. */
	String getUniformPath();

	/** Returns the name of the requesting check (for messages). */
	String getCheckName();

	/** Returns the tokens of the given view. */
	List<IToken> getTokens(ECodeViewOption view);

	/** Returns the text of the given view. */
	String getTextContent(ECodeViewOption.ETextViewOption view);

	/** Returns the root entity (whose children are the top level entities) of the given view. */
	ShallowEntity getRootEntity(ECodeViewOption view);

	/** Returns the top level entities of the given view. */
	List<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption view);

	/** Returns the type resolution of the given view. */
	ITypeResolution getTypeResolution(ECodeViewOption view);

	/**
	 * Returns the given tokens of the element after local preprocessing (a copy of them for languages
	 * without preprocessor).
	 */
	default List<IToken> calculateLocalPreprocessedTokens(List<IToken> tokens) {
		// The local preprocessor sees only this element, without included files. A new one is
		// created on each call.
		Optional<IPreprocessor> preprocessor = PreprocessorFactory.createLocalPreprocessor(getLanguage());
		if (!preprocessor.isPresent()) {
			// A copy, so callers can modify the result without changing the given list.
			return new ArrayList<>(tokens);
		}
		// A copy is passed, so the preprocessor cannot change the caller's list.
		return preprocessor.get().preprocess(getUniformPath(), new ArrayList<>(tokens));
	}
}
