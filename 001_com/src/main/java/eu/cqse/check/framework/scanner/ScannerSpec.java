package eu.cqse.check.framework.scanner;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Describes the lexical rules of a language for the {@link GenericScanner}: keywords, comment
 * styles, string delimiters and language specifics.
 */
/* package */ class ScannerSpec {

	/** The specifications per language. */
	private static final Map<ELanguage, ScannerSpec> SPECS = new EnumMap<>(ELanguage.class);

	/** Operators and delimiters common to C-like languages, longest first per prefix. */
	private static final String[] C_LIKE_OPERATORS = { ">>>=", "<<=", ">>=", ">>>", "===", "!==", "...", "->*", "??=",
			"&&=", "||=", "**=", "<=>", "==", "!=", "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=", "%=",
			"&=", "|=", "^=", "<<", ">>", "->", "::", "=>", "??", "?.", ".*", "**", "(", ")", "{", "}", "[", "]", ";",
			",", ".", ":", "=", "<", ">", "+", "-", "*", "/", "%", "&", "|", "^", "!", "~", "?", "@", "#", "$", "\\" };

	/** Operators of ABAP. */
	private static final String[] ABAP_OPERATORS = { "?=", "=>", "->", "<>", "<=", ">=", "+=", "-=", "*=", "/=", "**",
			"&&", "(", ")", "[", "]", ".", ",", ":", "=", "<", ">", "+", "-", "*", "/", "&", "~", "@", "#", "{", "}",
			"!", "?", "|" };

	/** Operators of PL/SQL. */
	private static final String[] PLSQL_OPERATORS = { ":=", "=>", "..", "||", "<>", "!=", "~=", "^=", "<=", ">=", "**",
			"<<", ">>", "(", ")", ";", ",", ".", ":", "=", "<", ">", "+", "-", "*", "/", "%", "@", "&", "[", "]", "{",
			"}", "|", "?", "!", "^", "$", "#", "\\" };

	/** Maps operator texts to token types. */
	private static final Map<String, ETokenType> OPERATOR_TYPES = new HashMap<>();

	static {
		// Each entry pairs an operator text with the name of an ETokenType constant. Several texts
		// share a type: "~=" and "!=" both give NOTEQ, "*=" and "**=" give MULTEQ, and "|=" and
		// "||=" give OREQ.
		String[][] operators = { { ">>>=", "URSHIFTEQ" }, { "<<=", "LSHIFTEQ" }, { ">>=", "RSHIFTEQ" },
				{ ">>>", "URSHIFT" }, { "===", "EQEQEQ" }, { "!==", "NOTEQEQ" }, { "...", "ELLIPSIS" },
				{ "->*", "ARROWSTAR" }, { "??=", "QUESTIONQUESTIONEQ" }, { "&&=", "AMPERSAND_AMPERSAND_EQ" },
				{ "||=", "OREQ" }, { "**=", "MULTEQ" }, { "<=>", "SPACESHIP" }, { "==", "EQEQ" }, { "!=", "NOTEQ" },
				{ "~=", "NOTEQ" }, { "^=", "XOREQ" }, { "<>", "NEQ" }, { "<=", "LTEQ" }, { ">=", "GTEQ" },
				{ "&&", "ANDAND" }, { "||", "OROR" }, { "++", "PLUSPLUS" }, { "--", "MINUSMINUS" }, { "+=", "PLUSEQ" },
				{ "-=", "MINUSEQ" }, { "*=", "MULTEQ" }, { "/=", "DIVEQ" }, { "%=", "MODEQ" }, { "&=", "ANDEQ" },
				{ "|=", "OREQ" }, { "<<", "LSHIFT" }, { ">>", "RSHIFT" }, { "->", "ARROW" }, { "::", "SCOPE" },
				{ "=>", "EQGT" }, { "??", "QUESTIONQUESTION" }, { "?.", "QUESTIONDOT" }, { ".*", "DOTSTAR" },
				{ "**", "MULTMULT" }, { ":=", "ASSIGNMENT" }, { "..", "DOUBLE_DOT" }, { "?=", "EQ" },
				{ "(", "LPAREN" }, { ")", "RPAREN" }, { "{", "LBRACE" }, { "}", "RBRACE" }, { "[", "LBRACK" },
				{ "]", "RBRACK" }, { ";", "SEMICOLON" }, { ",", "COMMA" }, { ".", "DOT" }, { ":", "COLON" },
				{ "=", "EQ" }, { "<", "LT" }, { ">", "GT" }, { "+", "PLUS" }, { "-", "MINUS" }, { "*", "MULT" },
				{ "/", "DIV" }, { "%", "MOD" }, { "&", "AND" }, { "|", "OR" }, { "^", "XOR" }, { "!", "NOT" },
				{ "~", "COMP" }, { "?", "QUESTION" }, { "@", "AT_OPERATOR" }, { "#", "HASH" }, { "$", "DOLLAR" },
				{ "\\", "BACKSLASH" } };
		for (String[] operator : operators) {
			// valueOf throws IllegalArgumentException for a name with no constant. This happens
			// during static initialization, so the class then fails to load.
			OPERATOR_TYPES.put(operator[0], ETokenType.valueOf(operator[1]));
		}
	}

	/** Keywords of Java. */
	private static final String JAVA_KEYWORDS = "abstract assert boolean break byte case catch char class const continue "
			+ "default do double else enum extends final finally float for goto if implements import instanceof int "
			+ "interface long native new package private protected public return short static strictfp super switch "
			+ "synchronized this throw throws transient try void volatile while var record yield";

	/** Keywords of C#. */
	private static final String CS_KEYWORDS = "abstract as base bool break byte case catch char checked class const "
			+ "continue decimal default delegate do double else enum event explicit extern finally fixed float for "
			+ "foreach goto if implicit in int interface internal is lock long namespace new object operator out "
			+ "override params private protected public readonly ref return sbyte sealed short sizeof stackalloc "
			+ "static string struct switch this throw try typeof uint ulong unchecked unsafe ushort using virtual void "
			+ "volatile while var get set value async await partial where yield dynamic global nameof when record "
			+ "init select from orderby group by into join on equals let";

	/** Keywords of C and C++. */
	private static final String CPP_KEYWORDS = "alignas alignof asm auto bool break case catch char char16_t char32_t "
			+ "class const constexpr const_cast continue decltype default delete do double dynamic_cast else enum "
			+ "explicit export extern float for friend goto if inline int long mutable namespace new noexcept "
			+ "operator private protected public register reinterpret_cast return short signed sizeof static "
			+ "static_assert static_cast struct switch template this thread_local throw try typedef typeid typename "
			+ "union unsigned using virtual void volatile wchar_t while override final";

	/** Keywords of JavaScript and TypeScript. */
	private static final String JS_KEYWORDS = "break case catch class const continue debugger default delete do else "
			+ "export extends finally for function if import in instanceof new return super switch this throw try "
			+ "typeof var void while with yield let static enum await async implements package protected interface "
			+ "private public any boolean constructor declare get module number set string symbol type of as "
			+ "namespace readonly abstract keyof";

	/** Keywords of PHP. */
	private static final String PHP_KEYWORDS = "abstract as break case catch class clone const continue declare default "
			+ "do echo else elseif enum extends final finally fn for foreach function global goto if implements "
			+ "include instanceof insteadof interface match namespace new print private protected public readonly "
			+ "require return static switch throw trait try use var while yield";

	/** Keywords of Gosu beyond those of Java. */
	private static final String GOSU_KEYWORDS = " construct function internal override property uses";

	/** Keywords of Matlab. */
	private static final String MATLAB_KEYWORDS = "break case catch classdef continue else elseif end enumeration "
			+ "events for function global if methods otherwise parfor persistent properties return spmd switch try "
			+ "while";

	/** Keywords of OScript. */
	private static final String OSCRIPT_KEYWORDS = "and break case continue default else elseif end for function goto "
			+ "if in inherits not or override package private public repeat return switch to until while";

	/** Keywords of ABAP (with '-' written as '_'). */
	private static final String ABAP_KEYWORDS = "abstract aliases and append as assign assigned at begin between "
			+ "bound by call case catch changing check class class_data class_methods clear close collect commit "
			+ "concatenate condense constants continue create cursor data dataset default deferred definition delete "
			+ "describe do else elseif end endcase endclass enddo endexec endform endfunction endif endinterface "
			+ "endloop endmethod endmodule endselect endtry endwhile end_of_selection eq events exceptions exec "
			+ "exit exporting fetch field_symbols filter final find first for form free friends from function ge "
			+ "generate gt handler if implementation importing in include inheriting initial initialization insert "
			+ "interface interfaces into is le like lines load local loop lt message method methods modify module "
			+ "move ne new next not object of on open optional or others parameters perform pool private program "
			+ "protected public raise raising read redefinition ref refresh replace report returning rollback search "
			+ "section select select_options shift sort split sql start_of_selection statics submit subroutine table "
			+ "tables testing times to transaction translate try type types unassign up update using value when "
			+ "where while with write structure cleanup endat endprovide provide define end_of_definition endon "
			+ "selection_screen top_of_page load_of_program end_of_page enhancement endenhancement endwith";

	/** Keywords of PL/SQL. */
	private static final String PLSQL_KEYWORDS = "and as begin between body bulk by case close collect commit "
			+ "constant create cursor declare default delete else elsif end exception execute exit fetch for forall "
			+ "from function if immediate in insert into is like loop not nocopy null of on open or out package "
			+ "pragma procedure raise record replace return rollback savepoint select set subtype table then to "
			+ "trigger type update using values when where while with";

	/** The language. */
	private final ELanguage language;

	/** The keywords (lower case when the language is case insensitive). */
	private final Set<String> keywords = new HashSet<>();

	/** Keywords that are only keywords when followed by an identifier. */
	private final Set<String> contextualKeywords = new HashSet<>();

	/** The operators, ordered longest first. */
	private final String[] operators;

	/** Whether the language has C block and line comments. */
	boolean cComments = true;

	/** Whether '#' starts a line comment. */
	boolean hashComments = false;

	/** Whether '%' starts a line comment (Matlab). */
	boolean percentComments = false;

	/** Whether "--" starts a line comment (SQL). */
	boolean sqlComments = false;

	/** Whether '#' at line start starts a preprocessor directive (C, C++, C#). */
	boolean preprocessor = false;

	/** Whether single quotes delimit character literals (rather than strings). */
	boolean singleQuoteIsChar = false;

	/** Whether single quotes delimit strings. */
	boolean singleQuoteStrings = false;

	/** Whether double quotes delimit strings. */
	boolean doubleQuoteStrings = true;

	/** Whether back ticks delimit (template) strings. */
	boolean backTickStrings = false;

	/** Whether the language is ABAP (special comment and literal rules). */
	boolean abap = false;

	/** Whether the language is JavaScript/TypeScript (regular expression literals). */
	boolean javaScript = false;

	/** Whether C# verbatim and interpolated strings are recognized. */
	boolean csStrings = false;

	/** Whether C++ raw strings are recognized. */
	boolean cppRawStrings = false;

	/** Whether Java text blocks are recognized. */
	boolean textBlocks = false;

	/** Whether triple-quoted strings (with three double or single quotes) are recognized (Python). */
	boolean tripleQuoteStrings = false;

	/**
	 * Whether the text is no code (plain text): no comments or literals are recognized and illegal
	 * characters raise no errors.
	 */
	boolean plainText = false;

	/** Whether identifiers may contain '$' and '#' (PL/SQL) or '$' (Java, JS, PHP). */
	String extraIdentifierChars = "_";

	private ScannerSpec(ELanguage language, String keywordList, String[] operators) {
		// This must be set before the keyword loop, because normalize reads it.
		this.language = language;
		// The array is kept as given, not copied. All specs using C_LIKE_OPERATORS share one
		// array, and getOperators hands out that same array.
		this.operators = operators;
		// A list with leading whitespace, or an empty list, yields empty strings from split. For
		// example, "".split("\\s+") gives [""], so empty words are skipped and an empty list
		// leaves no keywords.
		for (String keyword : keywordList.split("\\s+")) {
			if (!keyword.isEmpty()) {
				keywords.add(normalize(keyword));
			}
		}
	}

	/** Returns the language. */
	ELanguage getLanguage() {
		return language;
	}

	/** Returns the operators, longest first. */
	String[] getOperators() {
		return operators;
	}

	/** Normalizes keyword text according to the case sensitivity of the language. */
	String normalize(String text) {
		// Case-sensitive languages compare text as written.
		if (language.isCaseSensitive()) {
			return text;
		}
		// Locale.ROOT keeps the lower-casing independent of the default locale; under a Turkish
		// locale, for example, "I" would not become "i".
		return text.toLowerCase(Locale.ROOT);
	}

	/** Returns the keyword type of the given word or null if it is no keyword. */
	ETokenType getKeywordType(String word) {
		// A '-' becomes '_', so ABAP "CLASS-DATA" normalizes to "class_data", matches the keyword
		// list and yields type CLASS_DATA.
		String normalized = normalize(word).replace('-', '_');
		if (!keywords.contains(normalized)) {
			return null;
		}
		if (language == ELanguage.CS || language == ELanguage.JAVA || language == ELanguage.JAVASCRIPT) {
			if ("true".equals(normalized) || "false".equals(normalized)) {
				return ETokenType.BOOLEAN_LITERAL;
			}
		}
		// Word operators map to the same types as their symbol forms: ABAP "ne" gives NEQ and "le"
		// gives LTEQ. "null" gives NULL_LITERAL rather than a constant named NULL.
		switch (normalized.toUpperCase(Locale.ROOT)) {
		case "AND":
			return ETokenType.AND;
		case "OR":
			return ETokenType.OR;
		case "NOT":
			return ETokenType.NOT;
		case "EQ":
			return ETokenType.EQ;
		case "NE":
			return ETokenType.NEQ;
		case "LT":
			return ETokenType.LT;
		case "GT":
			return ETokenType.GT;
		case "LE":
			return ETokenType.LTEQ;
		case "GE":
			return ETokenType.GTEQ;
		case "NULL":
			return ETokenType.NULL_LITERAL;
		default:
			// Any other keyword needs an ETokenType constant with its upper-cased name; "endloop"
			// gives ENDLOOP. A keyword without such a constant throws IllegalArgumentException
			// here, at lookup time.
			return ETokenType.valueOf(normalized.toUpperCase(Locale.ROOT));
		}
	}

	/**
	 * Returns whether the word is a contextual keyword of the language, which is only a keyword if an
	 * identifier follows (e.g. "var x" or "record R(" in Java, but not "var = 1").
	 */
	boolean isContextualKeyword(String word) {
		// Only the Java family and C# fill this set, so for all other languages the result is
		// always false.
		return contextualKeywords.contains(normalize(word));
	}

	/** Returns the type of the given operator text. */
	static ETokenType getOperatorType(String operator) {
		return OPERATOR_TYPES.get(operator);
	}

	/** Returns whether the given word is a keyword-like literal (true/false/null) and its type. */
	ETokenType getLiteralWordType(String word) {
		String normalized = normalize(word);
		// ABAP and PL/SQL never get literal words from here. In PL/SQL "null" is handled as a
		// keyword instead.
		if (abap || language == ELanguage.PLSQL) {
			return null;
		}
		if ("true".equals(normalized) || "false".equals(normalized)) {
			return ETokenType.BOOLEAN_LITERAL;
		}
		// The raw word is compared with "NULL" so that case-sensitive languages also accept
		// "NULL". In case-insensitive languages normalize already lower-cases it to "null".
		if ("null".equals(normalized) || "nullptr".equals(normalized) || "NULL".equals(word)
				|| "undefined".equals(normalized)) {
			return ETokenType.NULL_LITERAL;
		}
		return null;
	}

	/** Returns the specification for the given language. */
	static synchronized ScannerSpec forLanguage(ELanguage language) {
		// The method is synchronized because EnumMap is not thread-safe. A spec is built once per
		// language and then shared. Its flags are changed only inside create, before the spec is
		// stored.
		return SPECS.computeIfAbsent(language, ScannerSpec::create);
	}

	/** Creates the specification of a language. */
	private static ScannerSpec create(ELanguage language) {
		// Unless a case changes them, a spec has C comments and double-quote strings, and no other
		// comment or literal styles.
		ScannerSpec spec;
		switch (language) {
		case JAVA:
		case GROOVY:
		case XTEND:
		case KOTLIN:
		case GOSU:
			// GOSU_KEYWORDS starts with a space, so the concatenation keeps "yield" and
			// "construct" as separate words.
			spec = new ScannerSpec(language, language == ELanguage.GOSU ? JAVA_KEYWORDS + GOSU_KEYWORDS : JAVA_KEYWORDS,
					C_LIKE_OPERATORS);
			// Only Java treats single quotes as character literals. Groovy, Xtend, Kotlin and Gosu
			// treat them as string delimiters.
			spec.singleQuoteIsChar = language == ELanguage.JAVA;
			spec.singleQuoteStrings = language != ELanguage.JAVA;
			spec.textBlocks = true;
			spec.extraIdentifierChars = "_$";
			// These words count as keywords only when an identifier follows, so "var" can still be
			// used as a variable name.
			spec.contextualKeywords.addAll(Arrays.asList("var", "yield", "record"));
			break;
		case CS:
			spec = new ScannerSpec(language, CS_KEYWORDS, C_LIKE_OPERATORS);
			spec.singleQuoteIsChar = true;
			spec.preprocessor = true;
			spec.csStrings = true;
			// The C# contextual words are also in CS_KEYWORDS, so they resolve to keyword types
			// when they do count as keywords.
			spec.contextualKeywords.addAll(Arrays.asList("var", "record", "dynamic", "async", "await", "yield",
					"partial", "nameof"));
			break;
		case CPP:
		case OBJECTIVE_C:
		case OPEN_CL:
			spec = new ScannerSpec(language, CPP_KEYWORDS, C_LIKE_OPERATORS);
			spec.singleQuoteIsChar = true;
			spec.preprocessor = true;
			spec.cppRawStrings = true;
			break;
		case JAVASCRIPT:
			spec = new ScannerSpec(language, JS_KEYWORDS, C_LIKE_OPERATORS);
			spec.singleQuoteStrings = true;
			spec.backTickStrings = true;
			spec.javaScript = true;
			spec.extraIdentifierChars = "_$";
			break;
		case PHP:
			spec = new ScannerSpec(language, PHP_KEYWORDS, C_LIKE_OPERATORS);
			spec.hashComments = true;
			spec.singleQuoteStrings = true;
			spec.extraIdentifierChars = "_$";
			break;
		case MATLAB:
			spec = new ScannerSpec(language, MATLAB_KEYWORDS, C_LIKE_OPERATORS);
			spec.cComments = false;
			spec.percentComments = true;
			spec.singleQuoteStrings = true;
			break;
		case OSCRIPT:
			spec = new ScannerSpec(language, OSCRIPT_KEYWORDS, C_LIKE_OPERATORS);
			spec.singleQuoteStrings = true;
			break;
		case ABAP:
			spec = new ScannerSpec(language, ABAP_KEYWORDS, ABAP_OPERATORS);
			spec.cComments = false;
			// ABAP has no double-quote strings. Its literals use single quotes and back ticks.
			spec.doubleQuoteStrings = false;
			spec.singleQuoteStrings = true;
			spec.backTickStrings = true;
			spec.abap = true;
			spec.singleQuoteIsChar = true;
			// ABAP identifiers may contain '%' besides '_'.
			spec.extraIdentifierChars = "_%";
			break;
		case PLSQL:
			spec = new ScannerSpec(language, PLSQL_KEYWORDS, PLSQL_OPERATORS);
			spec.sqlComments = true;
			spec.singleQuoteStrings = true;
			// PL/SQL has no double-quote strings, and "--" starts line comments.
			spec.doubleQuoteStrings = false;
			// PL/SQL identifiers may contain '$' and '#', so "v$x#1" is a single identifier.
			spec.extraIdentifierChars = "_$#";
			break;
		case PYTHON:
			// The empty keyword list leaves Python with no keywords, so every word falls back to
			// the other word rules.
			spec = new ScannerSpec(language, "", C_LIKE_OPERATORS);
			spec.cComments = false;
			spec.hashComments = true;
			spec.singleQuoteStrings = true;
			spec.tripleQuoteStrings = true;
			break;
		case GO:
			spec = new ScannerSpec(language, "", C_LIKE_OPERATORS);
			spec.singleQuoteStrings = true;
			spec.backTickStrings = true;
			break;
		case TEXT:
			spec = new ScannerSpec(language, "", C_LIKE_OPERATORS);
			spec.cComments = false;
			spec.doubleQuoteStrings = false;
			// Plain text has no comments and no string literals, because double quotes are
			// switched off here and single quotes are off by default.
			spec.plainText = true;
			break;
		default:
			// Every other language gets C comments, single- and double-quote strings, C-like
			// operators and no keywords.
			spec = new ScannerSpec(language, "", C_LIKE_OPERATORS);
			spec.singleQuoteStrings = true;
			break;
		}
		return spec;
	}
}
