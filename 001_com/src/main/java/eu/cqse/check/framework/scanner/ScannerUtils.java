package eu.cqse.check.framework.scanner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for scanning texts into token lists.
 */
public class ScannerUtils {

	/**
	 * Reads all tokens from the scanner (excluding the final EOF token) into the token list. Scanner
	 * exceptions are collected in the exception list and scanning continues.
	 */
	public static void readTokens(IScanner scanner, List<IToken> tokens, List<ScannerException> exceptions)
			throws IOException {
		// The loop ends only when the scanner returns EOF. After a ScannerException the next token
		// is requested at once.
		while (true) {
			IToken token;
			try {
				token = scanner.getNextToken();
			} catch (ScannerException e) {
				exceptions.add(e);
				continue;
			}
			// The EOF token is never added to the list.
			if (token.getType() == ETokenType.EOF) {
				return;
			}
			tokens.add(token);
		}
	}

	/** Returns the tokens of the given text (without EOF); illegal input is skipped. */
	public static List<IToken> getTokens(String text, ELanguage language) {
		// Tokens get a null origin id.
		return getTokens(text, language, null);
	}

	/**
	 * Returns the tokens of the given text (without EOF); tokens get the origin id. Illegal input is
	 * skipped.
	 */
	public static List<IToken> getTokens(String text, ELanguage language, String originId) {
		List<IToken> tokens = new ArrayList<>();
		try {
			// Scanner exceptions are collected into a throwaway list, so illegal input simply
			// drops out of the result.
			readTokens(ScannerFactory.newScanner(language, text, originId), tokens, new ArrayList<>());
		} catch (IOException e) {
			// The IOException is rethrown unchecked, keeping the method signature free of checked
			// exceptions.
			throw new UncheckedIOException("Scanning a string must not fail with I/O errors", e);
		}
		return tokens;
	}
}
