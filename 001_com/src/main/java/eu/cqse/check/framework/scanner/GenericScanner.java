package eu.cqse.check.framework.scanner;

import java.util.Locale;

/**
 * A table-driven scanner for C-like languages, ABAP and PL/SQL. The lexical rules of each language
 * come from its {@link ScannerSpec}. Whitespace is skipped; comments are returned as tokens.
 */
/* package */ class GenericScanner implements IScanner {

	/** The lexical rules. */
	private final ScannerSpec spec;

	/** The text. */
	private final String text;

	/** The origin id of the tokens. */
	private final String originId;

	/** The current position. */
	private int position = 0;

	/** The current 0-based line. */
	private int line = 0;

	/** Whether only whitespace was seen since the last line break. */
	private boolean atLineStart = true;

	/** The type of the last non-comment token, used to tell divisions from regex literals. */
	private ETokenType lastSignificantType = null;

	/** Constructor. */
	GenericScanner(ELanguage language, String text, String originId) {
		this.spec = ScannerSpec.forLanguage(language);
		this.text = text;
		this.originId = originId;
	}

	/** {@inheritDoc} */
	@Override
	public IToken getNextToken() throws ScannerException {
		skipWhitespace();
		if (position >= text.length()) {
			return createToken(ETokenType.EOF, position, position, line);
		}
		int start = position;
		int startLine = line;
		boolean lineStart = atLineStart;
		atLineStart = false;
		ETokenType type = scanToken(lineStart);
		IToken token = createToken(type, start, position, startLine);
		if (type.getTokenClass() != ETokenType.ETokenClass.COMMENT) {
			lastSignificantType = type;
		}
		if (type == ETokenType.ILLEGAL_CHARACTER && !spec.plainText) {
			throw new ScannerException("Illegal character '" + token.getText() + "' in line " + (startLine + 1), token);
		}
		if (type == ETokenType.UNTERMINATED_STRING_LITERAL) {
			throw new ScannerException("Unterminated literal in line " + (startLine + 1), token);
		}
		if (type == ETokenType.UNTERMINATED_COMMENT) {
			throw new ScannerException("Unterminated comment in line " + (startLine + 1), token);
		}
		return token;
	}

	/** Creates a token for the text between the given offsets. */
	private IToken createToken(ETokenType type, int start, int end, int startLine) {
		return new Token(type, text.substring(start, end), start, startLine, spec.getLanguage(), originId);
	}

	/** Skips whitespace and counts lines. */
	private void skipWhitespace() {
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\n') {
				line++;
				atLineStart = true;
			} else if (c == '\r') {
				if (position + 1 >= text.length() || text.charAt(position + 1) != '\n') {
					line++;
				}
				atLineStart = true;
			} else if (!Character.isWhitespace(c)) {
				return;
			}
			position++;
		}
	}

	/** Scans one token starting at the current position and returns its type. */
	private ETokenType scanToken(boolean lineStart) {
		char c = text.charAt(position);

		if (spec.abap) {
			ETokenType abapType = scanAbapSpecial(c, lineStart);
			if (abapType != null) {
				return abapType;
			}
		}
		if (spec.preprocessor && c == '#' && lineStart) {
			return scanPreprocessor();
		}
		if (spec.cComments && startsWith("/*")) {
			boolean documentation = startsWith("/**") && !startsWith("/**/");
			return scanBlockComment(documentation ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.TRADITIONAL_COMMENT);
		}
		if (spec.cComments && startsWith("//")) {
			if (spec.getLanguage() == ELanguage.CS && startsWith("///")) {
				scanToLineEnd();
				return ETokenType.DOCUMENTATION_COMMENT;
			}
			scanToLineEnd();
			return ETokenType.END_OF_LINE_COMMENT;
		}
		if (spec.sqlComments && startsWith("--")) {
			scanToLineEnd();
			return ETokenType.END_OF_LINE_COMMENT;
		}
		if (spec.sqlComments && startsWith("/*")) {
			return scanBlockComment(ETokenType.TRADITIONAL_COMMENT);
		}
		if (spec.hashComments && c == '#') {
			scanToLineEnd();
			return ETokenType.HASH_COMMENT;
		}
		if (spec.percentComments && c == '%') {
			scanToLineEnd();
			return ETokenType.END_OF_LINE_COMMENT;
		}
		if (spec.textBlocks && startsWith("\"\"\"")) {
			return scanTextBlock("\"\"\"");
		}
		if (spec.tripleQuoteStrings && (startsWith("\"\"\"") || startsWith("'''"))) {
			return scanTextBlock(text.substring(position, position + 3));
		}
		if (spec.csStrings && (startsWith("@\"") || startsWith("$@\"") || startsWith("@$\""))) {
			position += text.indexOf('"', position) - position + 1;
			return scanVerbatimString();
		}
		if (spec.csStrings && startsWith("$\"")) {
			position++;
			return scanQuoted('"', ETokenType.STRING_LITERAL, true);
		}
		if (spec.cppRawStrings && isCppRawStringStart()) {
			return scanCppRawString();
		}
		if (spec.cppRawStrings && isCppPrefixedString()) {
			while (text.charAt(position) != '"' && text.charAt(position) != '\'') {
				position++;
			}
			char quote = text.charAt(position);
			return scanQuoted(quote, quote == '"' ? ETokenType.STRING_LITERAL : ETokenType.CHARACTER_LITERAL, false);
		}
		if (spec.getLanguage() == ELanguage.PLSQL) {
			ETokenType plsqlType = scanPlsqlQuoting(c);
			if (plsqlType != null) {
				return plsqlType;
			}
		}
		if (c == '"' && spec.doubleQuoteStrings) {
			return scanQuoted('"', ETokenType.STRING_LITERAL, false);
		}
		if (c == '\'' && spec.singleQuoteIsChar) {
			return scanQuoted('\'', ETokenType.CHARACTER_LITERAL, false);
		}
		if ((c == '\'' || c == '.' && text.startsWith("'", position + 1)) && spec.getLanguage() == ELanguage.MATLAB
				&& isTranspose()) {
			position += c == '.' ? 2 : 1;
			return ETokenType.TRANSPOSE;
		}
		if (c == '\'' && spec.singleQuoteStrings) {
			return scanQuoted('\'', ETokenType.STRING_LITERAL, false);
		}
		if (c == '`' && spec.backTickStrings) {
			if (spec.javaScript) {
				return scanJavaScriptTemplate();
			}
			return scanQuoted('`', ETokenType.STRING_LITERAL, false);
		}
		if (Character.isDigit(c) || (c == '.' && position + 1 < text.length()
				&& Character.isDigit(text.charAt(position + 1)) && !spec.abap)) {
			return scanNumber();
		}
		if (isIdentifierStart(c)) {
			return scanWord();
		}
		if (spec.javaScript && c == '/' && regexAllowed()) {
			ETokenType regex = scanRegex();
			if (regex != null) {
				return regex;
			}
		}
		for (String operator : spec.getOperators()) {
			if (startsWith(operator)) {
				position += operator.length();
				return ScannerSpec.getOperatorType(operator);
			}
		}
		position++;
		if (Character.isHighSurrogate(c) && position < text.length()) {
			position++;
		}
		return ETokenType.ILLEGAL_CHARACTER;
	}

	/**
	 * Returns whether a quote (or ".'") here is Matlab's transpose: right after an identifier, a closing bracket or a
	 * transpose.
	 */
	private boolean isTranspose() {
		return (lastSignificantType == ETokenType.IDENTIFIER || lastSignificantType == ETokenType.RPAREN
				|| lastSignificantType == ETokenType.RBRACK || lastSignificantType == ETokenType.RBRACE
				|| lastSignificantType == ETokenType.TRANSPOSE) && !Character.isWhitespace(text.charAt(position - 1));
	}

	/** Handles ABAP comments, string templates, field symbols and namespaced names. */
	private ETokenType scanAbapSpecial(char c, boolean lineStart) {
		if (c == '*' && isAtColumnZero()) {
			scanToLineEnd();
			return ETokenType.END_OF_LINE_COMMENT;
		}
		if (c == '"') {
			scanToLineEnd();
			return ETokenType.END_OF_LINE_COMMENT;
		}
		if (c == '|') {
			return scanAbapTemplate();
		}
		if (c == '<') {
			int end = position + 1;
			while (end < text.length() && isIdentifierPart(text.charAt(end))) {
				end++;
			}
			if (end > position + 1 && end < text.length() && text.charAt(end) == '>'
					&& isIdentifierStart(text.charAt(position + 1))) {
				position = end + 1;
				return ETokenType.IDENTIFIER;
			}
		}
		if (c == '/' && position + 1 < text.length() && isIdentifierStart(text.charAt(position + 1))) {
			int second = text.indexOf('/', position + 1);
			if (second > position + 1 && isWord(position + 1, second) && second + 1 < text.length()
					&& isIdentifierStart(text.charAt(second + 1))) {
				position = second + 1;
				while (position < text.length() && isIdentifierPart(text.charAt(position))) {
					position++;
				}
				return ETokenType.IDENTIFIER;
			}
		}
		return null;
	}

	/** Returns whether the text between the offsets consists of identifier characters only. */
	private boolean isWord(int start, int end) {
		for (int i = start; i < end; i++) {
			if (!isIdentifierPart(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the current position is the first column of a line. */
	private boolean isAtColumnZero() {
		return position == 0 || text.charAt(position - 1) == '\n' || text.charAt(position - 1) == '\r';
	}

	/** Scans an ABAP string template |...| with embedded expressions in braces. */
	private ETokenType scanAbapTemplate() {
		position++;
		int depth = 0;
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\\' && position + 1 < text.length()) {
				position += 2;
				continue;
			}
			if (c == '\n') {
				line++;
			}
			position++;
			if (c == '{') {
				depth++;
			} else if (c == '}' && depth > 0) {
				depth--;
			} else if (c == '|' && depth == 0) {
				return ETokenType.STRING_LITERAL;
			}
		}
		return ETokenType.UNTERMINATED_STRING_LITERAL;
	}

	/**
	 * Handles PL/SQL quoted identifiers ("name") and alternative quoting (q'[...]'); returns null if
	 * neither starts here.
	 */
	private ETokenType scanPlsqlQuoting(char c) {
		if (c == '"') {
			int end = text.indexOf('"', position + 1);
			if (end < 0) {
				position = text.length();
				return ETokenType.UNTERMINATED_STRING_LITERAL;
			}
			countLines(position, end);
			position = end + 1;
			return ETokenType.IDENTIFIER;
		}
		if ((c == 'q' || c == 'Q' || c == 'n' || c == 'N') && position + 2 < text.length()) {
			int quoteIndex = position + 1;
			if ((c == 'n' || c == 'N') && (text.charAt(quoteIndex) == 'q' || text.charAt(quoteIndex) == 'Q')) {
				quoteIndex++;
			} else if (c == 'n' || c == 'N') {
				return null;
			}
			if (quoteIndex + 1 >= text.length() || text.charAt(quoteIndex) != '\'') {
				return null;
			}
			char open = text.charAt(quoteIndex + 1);
			char close = open;
			if (open == '[') {
				close = ']';
			} else if (open == '{') {
				close = '}';
			} else if (open == '(') {
				close = ')';
			} else if (open == '<') {
				close = '>';
			}
			int end = text.indexOf(String.valueOf(close) + "'", quoteIndex + 2);
			if (end < 0) {
				return null;
			}
			countLines(position, end);
			position = end + 2;
			return ETokenType.STRING_LITERAL;
		}
		return null;
	}

	/** Scans a preprocessor directive including continuation lines. */
	private ETokenType scanPreprocessor() {
		int start = position;
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\\' && position + 1 < text.length()
					&& (text.charAt(position + 1) == '\n' || text.charAt(position + 1) == '\r')) {
				position++;
				if (text.charAt(position) == '\r' && position + 1 < text.length() && text.charAt(position + 1) == '\n') {
					position++;
				}
				line++;
				position++;
				continue;
			}
			if (c == '\n' || c == '\r') {
				break;
			}
			if (c == '"' || c == '\'') {
				// a terminated literal may hold comment markers, e.g. a URL
				int literalStart = position;
				int literalLine = line;
				if (scanQuoted(c, ETokenType.STRING_LITERAL, false) == ETokenType.STRING_LITERAL) {
					continue;
				}
				position = literalStart;
				line = literalLine;
			}
			if (startsWith("/*")) {
				int end = text.indexOf("*/", position + 2);
				if (end < 0) {
					break;
				}
				countLines(position, end);
				position = end + 2;
				continue;
			}
			if (startsWith("//")) {
				break;
			}
			position++;
		}
		String directive = text.substring(start + 1, position).trim();
		if (directive.startsWith("include") || directive.startsWith("import")) {
			return ETokenType.PREPROCESSOR_INCLUDE;
		}
		return ETokenType.PREPROCESSOR_DIRECTIVE;
	}

	/** Counts the line breaks between the offsets. */
	private void countLines(int start, int end) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				line++;
			}
		}
	}

	/** Scans a block comment. */
	private ETokenType scanBlockComment(ETokenType type) {
		int end = text.indexOf("*/", position + 2);
		if (end < 0) {
			countLines(position, text.length());
			position = text.length();
			return ETokenType.UNTERMINATED_COMMENT;
		}
		countLines(position, end);
		position = end + 2;
		return type;
	}

	/** Moves the position to the end of the current line (excluding the line break). */
	private void scanToLineEnd() {
		while (position < text.length() && text.charAt(position) != '\n' && text.charAt(position) != '\r') {
			position++;
		}
	}

	/** Scans a literal delimited by the given quote, with backslash escapes except in ABAP, SQL and raw strings. */
	private ETokenType scanQuoted(char quote, ETokenType type, boolean interpolated) {
		position++;
		boolean backslashEscapes = !spec.abap && spec.getLanguage() != ELanguage.PLSQL && quote != '`';
		int depth = 0;
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\\' && backslashEscapes && position + 1 < text.length()) {
				countLines(position, position + 2);
				position += 2;
				continue;
			}
			if (c == '\n' || c == '\r') {
				if (spec.getLanguage() != ELanguage.PLSQL && quote != '`') {
					return ETokenType.UNTERMINATED_STRING_LITERAL;
				}
				if (c == '\n') {
					line++;
				}
			}
			position++;
			if (interpolated && c == '{') {
				if (position < text.length() && text.charAt(position) == '{') {
					position++;
				} else {
					depth++;
				}
			} else if (interpolated && c == '}' && depth > 0) {
				depth--;
			} else if (c == quote && depth == 0) {
				if (!backslashEscapes && position < text.length() && text.charAt(position) == quote) {
					// doubled quote is an escaped quote
					position++;
					continue;
				}
				return type;
			}
		}
		return ETokenType.UNTERMINATED_STRING_LITERAL;
	}

	/** Scans a C# verbatim string whose opening quote was consumed. */
	private ETokenType scanVerbatimString() {
		while (position < text.length()) {
			char c = text.charAt(position);
			position++;
			if (c == '\n') {
				line++;
			}
			if (c == '"') {
				if (position < text.length() && text.charAt(position) == '"') {
					position++;
					continue;
				}
				return ETokenType.STRING_LITERAL;
			}
		}
		return ETokenType.UNTERMINATED_STRING_LITERAL;
	}

	/** Scans a Java text block or a triple-quoted string, delimited by the given three quotes. */
	private ETokenType scanTextBlock(String delimiter) {
		int end = text.indexOf(delimiter, position + 3);
		while (end > 0 && text.charAt(end - 1) == '\\') {
			end = text.indexOf(delimiter, end + 1);
		}
		if (end < 0) {
			countLines(position, text.length());
			position = text.length();
			return ETokenType.UNTERMINATED_STRING_LITERAL;
		}
		countLines(position, end);
		position = end + 3;
		return ETokenType.STRING_LITERAL;
	}

	/** Returns whether a C++ raw string (R"delim(...)delim") starts here. */
	private boolean isCppRawStringStart() {
		return startsWith("R\"") || startsWith("LR\"") || startsWith("uR\"") || startsWith("UR\"")
				|| startsWith("u8R\"");
	}

	/** Returns whether a prefixed C++ string or character literal starts here. */
	private boolean isCppPrefixedString() {
		return startsWith("L\"") || startsWith("u\"") || startsWith("U\"") || startsWith("u8\"") || startsWith("L'")
				|| startsWith("u'") || startsWith("U'") || startsWith("u8'");
	}

	/** Scans a C++ raw string. */
	private ETokenType scanCppRawString() {
		int quote = text.indexOf('"', position);
		int paren = text.indexOf('(', quote);
		if (paren < 0) {
			position = quote + 1;
			return ETokenType.UNTERMINATED_STRING_LITERAL;
		}
		String delimiter = ")" + text.substring(quote + 1, paren) + "\"";
		int end = text.indexOf(delimiter, paren);
		if (end < 0) {
			countLines(position, text.length());
			position = text.length();
			return ETokenType.UNTERMINATED_STRING_LITERAL;
		}
		countLines(position, end);
		position = end + delimiter.length();
		return ETokenType.STRING_LITERAL;
	}

	/** Scans a JavaScript template literal with nested ${...} expressions. */
	private ETokenType scanJavaScriptTemplate() {
		position++;
		int depth = 0;
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\\' && position + 1 < text.length()) {
				countLines(position, position + 2);
				position += 2;
				continue;
			}
			if (c == '\n') {
				line++;
			}
			if (depth == 0 && c == '$' && position + 1 < text.length() && text.charAt(position + 1) == '{') {
				depth++;
				position += 2;
				continue;
			}
			position++;
			if (depth > 0 && c == '{') {
				depth++;
			} else if (depth > 0 && c == '}') {
				depth--;
			} else if (depth == 0 && c == '`') {
				return ETokenType.STRING_LITERAL;
			}
		}
		return ETokenType.UNTERMINATED_STRING_LITERAL;
	}

	/** Returns whether a slash at this point starts a regular expression literal (JavaScript). */
	private boolean regexAllowed() {
		if (startsWith("/=") && lastSignificantType == ETokenType.IDENTIFIER) {
			return false;
		}
		if (lastSignificantType == null) {
			return true;
		}
		switch (lastSignificantType.getTokenClass()) {
		case IDENTIFIER:
		case LITERAL:
			return false;
		case KEYWORD:
			return lastSignificantType != ETokenType.THIS && lastSignificantType != ETokenType.SUPER;
		default:
			return lastSignificantType != ETokenType.RPAREN && lastSignificantType != ETokenType.RBRACK
					&& lastSignificantType != ETokenType.RBRACE && lastSignificantType != ETokenType.PLUSPLUS
					&& lastSignificantType != ETokenType.MINUSMINUS;
		}
	}

	/** Scans a regular expression literal; returns null (position unchanged) if none is found. */
	private ETokenType scanRegex() {
		int i = position + 1;
		boolean inClass = false;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				return null;
			}
			if (c == '\\') {
				i += 2;
				continue;
			}
			if (c == '[') {
				inClass = true;
			} else if (c == ']') {
				inClass = false;
			} else if (c == '/' && !inClass) {
				i++;
				while (i < text.length() && Character.isLetter(text.charAt(i))) {
					i++;
				}
				position = i;
				return ETokenType.STRING_LITERAL;
			}
			i++;
		}
		return null;
	}

	/** Scans a numeric literal. */
	private ETokenType scanNumber() {
		boolean floating = false;
		if (startsWith("0x") || startsWith("0X") || startsWith("0b") || startsWith("0B")) {
			position += 2;
			while (position < text.length()
					&& (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_'
							|| text.charAt(position) == '\'')) {
				position++;
			}
			return ETokenType.INTEGER_LITERAL;
		}
		while (position < text.length()) {
			char c = text.charAt(position);
			if (Character.isDigit(c) || c == '_' || (c == '\'' && spec.getLanguage() == ELanguage.CPP
					&& position + 1 < text.length() && Character.isDigit(text.charAt(position + 1)))) {
				position++;
			} else if (c == '.' && !spec.abap && position + 1 < text.length()
					&& Character.isDigit(text.charAt(position + 1))) {
				floating = true;
				position++;
			} else if (c == '.' && !spec.abap && !floating && spec.getLanguage() != ELanguage.PLSQL
					&& (position + 1 >= text.length() || !isIdentifierStart(text.charAt(position + 1)))
					&& (position + 1 >= text.length() || text.charAt(position + 1) != '.')) {
				floating = true;
				position++;
			} else if ((c == 'e' || c == 'E') && !spec.abap && position + 1 < text.length()
					&& (Character.isDigit(text.charAt(position + 1)) || ((text.charAt(position + 1) == '+'
							|| text.charAt(position + 1) == '-') && position + 2 < text.length()
							&& Character.isDigit(text.charAt(position + 2))))) {
				floating = true;
				position += 2;
			} else {
				break;
			}
		}
		// type suffixes such as L, f, d, u, m
		while (position < text.length() && Character.isLetter(text.charAt(position)) && !spec.abap) {
			char suffix = Character.toLowerCase(text.charAt(position));
			if (suffix == 'f' || suffix == 'd' || suffix == 'm') {
				floating = true;
			}
			position++;
		}
		if (floating) {
			return ETokenType.FLOATING_POINT_LITERAL;
		}
		return ETokenType.INTEGER_LITERAL;
	}

	/** Scans an identifier, keyword or word literal. */
	private ETokenType scanWord() {
		int start = position;
		while (position < text.length() && isIdentifierPart(text.charAt(position))) {
			position++;
		}
		if (spec.abap) {
			ETokenType hyphenated = scanAbapHyphenatedKeyword(start);
			if (hyphenated != null) {
				return hyphenated;
			}
		}
		String word = text.substring(start, position);
		if (spec.getLanguage() == ELanguage.CS && start > 0 && text.charAt(start - 1) == '@') {
			return ETokenType.IDENTIFIER;
		}
		ETokenType literal = spec.getLiteralWordType(word);
		if (literal != null) {
			return literal;
		}
		ETokenType keyword = spec.getKeywordType(word);
		if (keyword != null && !isMemberAccess(start)
				&& (!spec.isContextualKeyword(word) || isFollowedByIdentifier())) {
			return keyword;
		}
		return ETokenType.IDENTIFIER;
	}

	/** Returns whether the next non-whitespace character after the position starts an identifier. */
	private boolean isFollowedByIdentifier() {
		int i = position;
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i < text.length() && isIdentifierStart(text.charAt(i));
	}

	/**
	 * Returns whether the word at the given offset follows a member access (such as "a.get" in Java),
	 * where contextual keywords are plain identifiers.
	 */
	private boolean isMemberAccess(int start) {
		if (spec.abap || spec.getLanguage() == ELanguage.PLSQL || start == 0) {
			return false;
		}
		int i = start - 1;
		while (i >= 0 && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
			i--;
		}
		if (i < 0 || text.charAt(i) != '.') {
			return false;
		}
		// "..." (spread) or a number before the dot does not make a member access
		return i == 0 || text.charAt(i - 1) != '.';
	}

	/** Recognizes ABAP keywords that contain hyphens, such as FIELD-SYMBOLS. */
	private ETokenType scanAbapHyphenatedKeyword(int start) {
		int end = position;
		while (end < text.length() && text.charAt(end) == '-' && end + 1 < text.length()
				&& isIdentifierStart(text.charAt(end + 1))) {
			int wordEnd = end + 1;
			while (wordEnd < text.length() && isIdentifierPart(text.charAt(wordEnd))) {
				wordEnd++;
			}
			end = wordEnd;
			String candidate = text.substring(start, end).toLowerCase(Locale.ROOT);
			ETokenType type = spec.getKeywordType(candidate);
			if (type != null) {
				position = end;
				return type;
			}
		}
		return null;
	}

	/** Returns whether the character may start an identifier. */
	private boolean isIdentifierStart(char c) {
		return Character.isLetter(c) || spec.extraIdentifierChars.indexOf(c) >= 0;
	}

	/** Returns whether the character may be part of an identifier. */
	private boolean isIdentifierPart(char c) {
		return Character.isLetterOrDigit(c) || spec.extraIdentifierChars.indexOf(c) >= 0;
	}

	/** Returns whether the text continues with the given string at the current position. */
	private boolean startsWith(String prefix) {
		return text.startsWith(prefix, position);
	}
}
