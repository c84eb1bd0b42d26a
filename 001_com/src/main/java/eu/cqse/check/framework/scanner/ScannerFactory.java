package eu.cqse.check.framework.scanner;

/**
 * Creates scanners for languages.
 */
public class ScannerFactory {

	/** Returns a new scanner for the given text in the given language; tokens get the origin id. */
	public static IScanner newScanner(ELanguage language, String text, String originId) {
		// Every language gets the same scanner class, and each call makes a fresh instance.
		return new GenericScanner(language, text, originId);
	}
}
