package eu.cqse.check.framework.scanner;

import java.io.IOException;

/**
 * A scanner splits a text into tokens, one token per call.
 */
public interface IScanner {

	/**
	 * Returns the next token. At the end of the text a token of type {@link ETokenType#EOF} is
	 * returned. An illegal input raises a {@link ScannerException}; scanning may go on afterwards.
	 */
	IToken getNextToken() throws IOException, ScannerException;
}
