package eu.cqse.check.framework.preprocessor.c;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

/** Preprocesses scanned C++ code with the local preprocessor. */
class CPreprocessorTest {

	/** A double slash in a string of a macro body starts no comment: the macro expands to the whole string. */
	@Test
	void urlInMacroStringIsExpandedWhole() {
		List<IToken> tokens = ScannerUtils.getTokens(
				"#define HOME \"http://example.com\" // home\nconst char *home = HOME;\n", ELanguage.CPP);
		List<String> texts = new CPreprocessor().preprocess("src/home.cpp", tokens).stream().map(IToken::getText)
				.toList();
		assertEquals(List.of("// home", "const", "char", "*", "home", "=", "\"http://example.com\"", ";"), texts);
	}
}
