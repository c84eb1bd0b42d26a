package eu.cqse.check.framework.preprocessor;

import java.util.List;

import eu.cqse.check.framework.scanner.IToken;

/**
 * A preprocessor transforms the tokens of a file (e.g. evaluates conditional compilation and
 * expands macros).
 */
public interface IPreprocessor {

	/** Returns the preprocessed tokens of the file with the given uniform path. */
	List<IToken> preprocess(String uniformPath, List<IToken> tokens);
}
