/*
 * Builds a tree of shallow entities (modules, types, methods, attributes, statements and meta
 * entries) from a C-like token list by looking only at braces, parentheses, semicolons and
 * keywords, never at full expression syntax. All methods share the inherited cursor position and
 * work as a recursive descent: parseDeclarationsInto drives scopes holding declarations,
 * parseStatementsInto drives bodies, and each parse step moves position past what it consumed and
 * returns an entity or null. Braced bodies open in parseBodyEntity and end in closeBlock, while
 * braces met inside a statement go through handleEmbeddedBlock so that lambdas and anonymous
 * classes become children. The language field switches dialect rules; for example, JavaScript top
 * levels are read as statements and several forms are only recognized for C++ or C#.
 */
package eu.cqse.check.framework.shallowparser.languages.clike;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.shallowparser.ShallowParserBase;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for the C-like languages Java, C#, C/C++ and JavaScript/TypeScript. It recognizes
 * namespaces, types, methods, attributes and statements by their braces, parentheses and keywords.
 */
public class CLikeShallowParser extends ShallowParserBase {

	/** Keywords introducing type declarations. */
	private static final Set<ETokenType> TYPE_KEYWORDS = EnumSet.of(ETokenType.CLASS, ETokenType.INTERFACE,
			ETokenType.ENUM, ETokenType.STRUCT, ETokenType.UNION, ETokenType.RECORD);

	/** Keywords of statements that are followed by a parenthesized header and a body. */
	private static final Set<ETokenType> HEADER_STATEMENTS = EnumSet.of(ETokenType.IF, ETokenType.FOR,
			ETokenType.FOREACH, ETokenType.WHILE, ETokenType.SWITCH, ETokenType.SYNCHRONIZED, ETokenType.LOCK,
			ETokenType.FIXED, ETokenType.CATCH);

	/** Keywords of statements that are directly followed by a body. */
	private static final Set<ETokenType> BLOCK_STATEMENTS = EnumSet.of(ETokenType.TRY, ETokenType.FINALLY,
			ETokenType.ELSE, ETokenType.DO, ETokenType.CHECKED, ETokenType.UNCHECKED, ETokenType.UNSAFE);

	/** Modifiers and other tokens that may precede a local variable type. */
	private static final Set<ETokenType> LOCAL_MODIFIERS = EnumSet.of(ETokenType.FINAL, ETokenType.CONST,
			ETokenType.STATIC, ETokenType.VOLATILE, ETokenType.REGISTER, ETokenType.CONSTEXPR, ETokenType.READONLY,
			ETokenType.REF, ETokenType.UNSIGNED, ETokenType.SIGNED, ETokenType.EXTERN, ETokenType.MUTABLE);

	/** Primitive type keywords that may start a declaration. */
	private static final Set<ETokenType> TYPE_START_KEYWORDS = EnumSet.of(ETokenType.INT, ETokenType.LONG,
			ETokenType.SHORT, ETokenType.BYTE, ETokenType.CHAR, ETokenType.BOOLEAN, ETokenType.BOOL,
			ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.VOID, ETokenType.VAR, ETokenType.AUTO,
			ETokenType.STRING, ETokenType.OBJECT, ETokenType.DECIMAL, ETokenType.SBYTE, ETokenType.UINT,
			ETokenType.ULONG, ETokenType.USHORT, ETokenType.UNSIGNED, ETokenType.SIGNED, ETokenType.WCHAR_T,
			ETokenType.CHAR16_T, ETokenType.CHAR32_T, ETokenType.DYNAMIC, ETokenType.STRUCT, ETokenType.ENUM,
			ETokenType.UNION, ETokenType.TYPENAME);

	/** Modifiers of declarations in type and module scope. */
	private static final Set<ETokenType> DECLARATION_MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PRIVATE,
			ETokenType.PROTECTED, ETokenType.INTERNAL, ETokenType.STATIC, ETokenType.FINAL, ETokenType.ABSTRACT,
			ETokenType.SEALED, ETokenType.VIRTUAL, ETokenType.OVERRIDE, ETokenType.READONLY, ETokenType.CONST,
			ETokenType.EXTERN, ETokenType.INLINE, ETokenType.NATIVE, ETokenType.SYNCHRONIZED, ETokenType.TRANSIENT,
			ETokenType.VOLATILE, ETokenType.STRICTFP, ETokenType.PARTIAL, ETokenType.ASYNC, ETokenType.UNSAFE,
			ETokenType.NEW, ETokenType.EXPLICIT, ETokenType.IMPLICIT, ETokenType.FRIEND, ETokenType.CONSTEXPR,
			ETokenType.MUTABLE, ETokenType.EXPORT, ETokenType.DEFAULT, ETokenType.DECLARE, ETokenType.REGISTER);

	/** The language. */
	private final ELanguage language;

	/** Constructor. */
	public CLikeShallowParser(ELanguage language) {
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseTopLevelEntities() {
		// JavaScript files can hold statements at top level, so they are parsed as statements;
		// every other language starts with declarations at module scope and no enclosing type
		// name.
		List<ShallowEntity> result = new ArrayList<>();
		if (language == ELanguage.JAVASCRIPT) {
			parseStatementsInto(result, null);
		} else {
			parseDeclarationsInto(result, null, null);
		}
		// stray closing braces at top level are skipped
		while (!atEnd()) {
			// Both parse loops stop early only on a '}', so this step always skips exactly that
			// unmatched brace before resuming; for example, '} class A {}' still yields the type
			// A.
			position++;
			if (language == ELanguage.JAVASCRIPT) {
				parseStatementsInto(result, null);
			} else {
				parseDeclarationsInto(result, null, null);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseFragmentEntities() {
		// Fragments are read as statement sequences; a '}' without an opener ends
		// parseStatementsInto, is skipped here, and the loop resumes until every token is covered.
		List<ShallowEntity> result = new ArrayList<>();
		while (!atEnd()) {
			parseStatementsInto(result, null);
			if (!atEnd()) {
				position++;
			}
		}
		return result;
	}

	// ----------------------------------------------------------------------
	// declarations (module and type scope)
	// ----------------------------------------------------------------------

	/**
	 * Parses declarations until the closing brace of the enclosing scope (not consumed) or the end.
	 * The type name is the name of the enclosing type (for constructors) or null.
	 */
	private void parseDeclarationsInto(List<ShallowEntity> result, ShallowEntity parent, String typeName) {
		// The progress check guarantees termination: if parseDeclaration consumed nothing, one
		// token is dropped instead of looping forever on it.
		while (!atEnd() && lookahead(0) != ETokenType.RBRACE) {
			int before = position;
			// parent != null means the scope is any enclosing entity (type, namespace or extern
			// block), which enables initializer blocks, C++ visibility labels and the 'attribute'
			// subtype instead of 'global variable'.
			ShallowEntity entity = parseDeclaration(typeName, parent != null);
			if (entity != null) {
				add(entity, result, parent);
			}
			if (position == before) {
				position++;
			}
		}
	}

	/** Parses one declaration in module or type scope. Returns null for skipped tokens. */
	private ShallowEntity parseDeclaration(String typeName, boolean inType) {
		// The branches are tried in a fixed order so that earlier, narrow patterns claim their
		// tokens before the general head scan; a C++ 'public:' must be caught here before
		// parseGeneralDeclaration would read 'public' as a modifier.
		int start = position;
		ETokenType type = lookahead(0);
		if (type == ETokenType.SEMICOLON) {
			position++;
			return null;
		}
		if (type == ETokenType.PREPROCESSOR_DIRECTIVE || type == ETokenType.PREPROCESSOR_INCLUDE) {
			position++;
			return createEntity(EShallowEntityType.META, getDirectiveSubtype(tokens.get(start)), null, start);
		}
		// Precedence groups this as (PACKAGE and Java) or (IMPORT and not JavaScript); JavaScript
		// imports are instead handled as statements by parseJavaScriptModuleStatement.
		if (type == ETokenType.PACKAGE && language == ELanguage.JAVA || type == ETokenType.IMPORT
				&& language != ELanguage.JAVASCRIPT) {
			skipToSemicolon();
			return createEntity(EShallowEntityType.META, tokens.get(start).getText(), null, start);
		}
		// '@interface' is left to parseGeneralDeclaration so an annotation type becomes a type
		// entity; any other '@' here starts an annotation recorded as its own meta entity.
		if (type == ETokenType.AT_OPERATOR && lookahead(1) != ETokenType.INTERFACE && language == ELanguage.JAVA) {
			return parseJavaAnnotation(start);
		}
		// 'using' followed by '(' is a C# using statement rather than a directive, so only the
		// directive form is skipped as meta here.
		if (type == ETokenType.USING && lookahead(1) != ETokenType.LPAREN) {
			skipToSemicolon();
			return createEntity(EShallowEntityType.META, "using", null, start);
		}
		if (type == ETokenType.TYPEDEF) {
			// skipStatementEnd is used instead of skipToSemicolon so braces of an inline struct or
			// lambda are walked by handleEmbeddedBlock; passing null attaches nothing they
			// produce.
			skipStatementEnd(null);
			return createEntity(EShallowEntityType.META, "typedef", null, start);
		}
		// Precedence: NAMESPACE in any language, MODULE only in JavaScript.
		if (type == ETokenType.NAMESPACE || type == ETokenType.MODULE && language == ELanguage.JAVASCRIPT) {
			return parseNamespace(start);
		}
		// For 'extern "C" {' all three opening tokens are consumed, then the body is parsed as
		// declarations with the extern block as parent and closed like any other block.
		if (type == ETokenType.EXTERN && lookahead(1) == ETokenType.STRING_LITERAL && lookahead(2) == ETokenType.LBRACE) {
			position += 3;
			ShallowEntity module = new ShallowEntity(EShallowEntityType.MODULE, "extern block", null, tokens, start,
					position);
			List<ShallowEntity> children = new ArrayList<>();
			parseDeclarationsInto(children, module, null);
			closeBlock(module);
			return module;
		}
		// C++ access labels end with ':' and are recorded as meta with the keyword text as name,
		// consuming both tokens.
		if (inType && language == ELanguage.CPP
				&& (type == ETokenType.PUBLIC || type == ETokenType.PRIVATE || type == ETokenType.PROTECTED)
				&& lookahead(1) == ETokenType.COLON) {
			position += 2;
			return createEntity(EShallowEntityType.META, "visibility", tokens.get(start).getText(), start);
		}
		// Inside a scope a bare '{' is an instance initializer and 'static {' a static
		// initializer; both become method entities with statement children, and start still points
		// at 'static' so the entity covers it.
		if (inType && (type == ETokenType.LBRACE || type == ETokenType.STATIC && lookahead(1) == ETokenType.LBRACE)) {
			String subtype = "initializer";
			if (type == ETokenType.STATIC) {
				subtype = "static initializer";
				position++;
			}
			return parseBodyEntity(EShallowEntityType.METHOD, subtype, null, start);
		}
		// These tokens cannot begin a declaration; dropping them one at a time resynchronizes
		// after malformed input.
		if (type == ETokenType.RBRACK || type == ETokenType.RPAREN || type == ETokenType.COMMA) {
			position++;
			return null;
		}
		return parseGeneralDeclaration(start, typeName, inType);
	}

	/** Parses a Java annotation (such as "@SuppressWarnings(...)") as meta entity named after it. */
	private ShallowEntity parseJavaAnnotation(int start) {
		// Skips '@', then joins identifiers and dots into the name, so '@java.lang.Deprecated' is
		// named 'java.lang.Deprecated'; an argument list is skipped as one balanced group.
		position++;
		StringBuilder name = new StringBuilder();
		while (lookahead(0) == ETokenType.IDENTIFIER || lookahead(0) == ETokenType.DOT) {
			name.append(textAt(position));
			position++;
		}
		if (lookahead(0) == ETokenType.LPAREN) {
			position = skipBalanced(position);
		}
		return createEntity(EShallowEntityType.META, "annotation", name.toString(), start);
	}

	/** Parses a namespace (or TypeScript module) declaration. */
	private ShallowEntity parseNamespace(int start) {
		// The name is the joined text of every token up to '{' or ';', so 'namespace A.B {' gives
		// 'A.B' and 'namespace a::b {' gives 'a::b'.
		position++;
		StringBuilder name = new StringBuilder();
		while (!atEnd() && lookahead(0) != ETokenType.LBRACE && lookahead(0) != ETokenType.SEMICOLON) {
			name.append(tokens.get(position).getText());
			position++;
		}
		// Without a brace the declaration ends at ';' or at the end of input, and the ';' is
		// consumed when present.
		if (atEnd() || lookahead(0) == ETokenType.SEMICOLON) {
			if (!atEnd()) {
				position++;
			}
			ShallowEntity module = createEntity(EShallowEntityType.MODULE, "namespace", name.toString(), start);
			if (language == ELanguage.CS) {
				// file scoped namespace: the rest of the file belongs to it
				List<ShallowEntity> children = new ArrayList<>();
				parseDeclarationsInto(children, module, null);
				// The end is set here rather than by closeBlock because no closing brace belongs
				// to this namespace; the nested loop stops only at the end or at an unmatched '}'.
				module.setEndTokenIndex(position);
			}
			return module;
		}
		// The '{' is consumed so the entity's first range covers the header; closeBlock later
		// extends it past the matching '}'.
		position++;
		ShallowEntity module = new ShallowEntity(EShallowEntityType.MODULE, "namespace", name.toString(), tokens, start,
				position);
		parseDeclarationsInto(new ArrayList<>(), module, null);
		closeBlock(module);
		return module;
	}

	/** Consumes the closing brace of a block entity (or marks it incomplete) and sets its end. */
	private void closeBlock(ShallowEntity entity) {
		// Both body loops stop only at '}' or the end, so a missing brace means input ended; the
		// entity is then marked incomplete, and its end is the current position either way.
		if (lookahead(0) == ETokenType.RBRACE) {
			position++;
		} else {
			entity.setIncomplete();
		}
		entity.setEndTokenIndex(position);
	}

	/** Skips annotations, attributes and template headers at the current position. */
	private void skipDeclarationPrefix() {
		// Repeats until no prefix form matches, so stacked prefixes such as two annotations
		// followed by 'template<...>' are all skipped.
		boolean progress = true;
		while (progress && !atEnd()) {
			progress = false;
			// For an annotation, '@' and each 'name.' qualifier pair are skipped, then the final
			// name token, then an optional argument list.
			if (lookahead(0) == ETokenType.AT_OPERATOR && lookahead(1) != ETokenType.INTERFACE) {
				position++;
				while (lookahead(0) == ETokenType.IDENTIFIER && lookahead(1) == ETokenType.DOT) {
					position += 2;
				}
				if (!atEnd()) {
					position++;
				}
				if (lookahead(0) == ETokenType.LPAREN) {
					position = skipBalanced(position);
				}
				progress = true;
			} else if (lookahead(0) == ETokenType.LBRACK && language != ELanguage.JAVASCRIPT) {
				position = skipBalanced(position);
				progress = true;
			} else if (lookahead(0) == ETokenType.TEMPLATE && lookahead(1) == ETokenType.LT) {
				// Only 'template' directly followed by '<' counts, and the angle group is measured
				// from that '<'.
				position = skipAngleBrackets(position + 1);
				progress = true;
			}
		}
	}

	/** Returns the index after the angle bracket group starting at the given index. */
	private int skipAngleBrackets(int openIndex) {
		// Counts nesting of '<' and '>', where a '>>' token closes two levels and '>>>' three,
		// since nested closers can arrive as one shift token. Example: 'List<Map<K, V>>' from the
		// first '<' goes to depth 1, then 2, then '>>' takes it to 0 and the index after '>>' is
		// returned.
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.GT) {
				depth--;
			} else if (type == ETokenType.RSHIFT) {
				depth -= 2;
			} else if (type == ETokenType.URSHIFT) {
				depth -= 3;
			} else if (type == ETokenType.LPAREN) {
				// Parenthesized parts inside the group are jumped over whole; the minus one
				// offsets the loop increment.
				i = skipBalanced(i) - 1;
			} else if (type == ETokenType.SEMICOLON || type == ETokenType.LBRACE) {
				return i;
			}
			// Checked after every token, so if the first token is not '<' the depth is already 0
			// and the next index is returned at once.
			if (depth <= 0) {
				return i + 1;
			}
		}
		// A group that never closes runs to the end and returns the token count.
		return tokens.size();
	}

	/**
	 * Parses a type, method or attribute declaration. Scans the head up to the first brace,
	 * semicolon, assignment or parameter list at nesting depth 0 to decide.
	 */
	private ShallowEntity parseGeneralDeclaration(int start, String typeName, boolean inType) {
		// Prefixes are skipped before the head scan, but start still points before them so the
		// entity covers its annotations and attributes.
		skipDeclarationPrefix();
		int headStart = position;
		int typeKeywordIndex = -1;
		int parenIndex = -1;
		int stopIndex = tokens.size();
		// The head scan records the first type keyword and the parameter-list '(' and stops at the
		// first token that can end a declaration head; nested groups are jumped over, not entered.
		for (int i = headStart; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LBRACE || type == ETokenType.SEMICOLON || type == ETokenType.EQ
					|| type == ETokenType.EQGT || type == ETokenType.RBRACE) {
				stopIndex = i;
				break;
			}
			// A '(' is taken as parameter list only if no type keyword came first (or the C
			// function shape holds) and it is no C++ prefix macro; otherwise its group is skipped,
			// so 'record Point(int x) {' stays a type.
			if (type == ETokenType.LPAREN) {
				if ((typeKeywordIndex < 0 || isCFunctionAfterTypeKeyword(i)) && !isCppPrefixMacro(i)) {
					parenIndex = i;
					stopIndex = i;
					break;
				}
				i = skipBalanced(i) - 1;
				continue;
			}
			// A '<' after the first head token is skipped as a generic group; if skipAngleBrackets
			// stopped at ';' or '{', it returned that token's index, so the next iteration still
			// stops there.
			if (type == ETokenType.LT && i > headStart) {
				int end = skipAngleBrackets(i);
				if (end <= tokens.size() && end > i + 1 && tokens.get(end - 1).getType() != ETokenType.SEMICOLON) {
					i = end - 1;
				}
				continue;
			}
			// 'record' is contextual: unless isRecordDeclaration accepts it, the token is ignored
			// and never becomes the type keyword.
			if (type == ETokenType.RECORD && !isRecordDeclaration(i)) {
				continue;
			}
			// The first type keyword wins; in C++ 'enum A B' with two identifiers is a variable of
			// enum type, so that enum keyword is not recorded.
			if (TYPE_KEYWORDS.contains(type) && typeKeywordIndex < 0 && !(type == ETokenType.ENUM
					&& i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.IDENTIFIER
					&& i + 2 < tokens.size() && tokens.get(i + 2).getType() == ETokenType.IDENTIFIER
					&& language == ELanguage.CPP)) {
				typeKeywordIndex = i;
			}
			if (type == ETokenType.INTERFACE && i > 0 && tokens.get(i - 1).getType() == ETokenType.AT_OPERATOR
					&& typeKeywordIndex < 0) {
				typeKeywordIndex = i;
			}
		}
		// Decision order: a type when a type keyword precedes '{' or ';', a method when a name
		// token stands before the recorded '(', a C# property when a named head reaches '{' or
		// '=>', and an attribute otherwise.
		ETokenType stopType = typeAt(stopIndex);

		// Example: 'public class Foo<T> extends Bar {' stops at '{' with the keyword index at
		// 'class', so it becomes a type.
		if (typeKeywordIndex >= 0 && (stopType == ETokenType.LBRACE || stopType == ETokenType.SEMICOLON)
				&& !isTypeUsedAsVariableType(typeKeywordIndex, stopIndex)) {
			return parseTypeDeclaration(start, typeKeywordIndex, stopIndex);
		}
		// parenIndex > headStart rules out a head beginning with '(', which has no name token
		// before it.
		if (parenIndex > headStart && isMethodNameToken(parenIndex - 1)) {
			return parseMethodDeclaration(start, parenIndex, typeName, inType);
		}
		// In a C# scope a head such as 'int Count {' that reaches '{' without a parameter list is
		// a property with accessors.
		if (language == ELanguage.CS && inType && stopType == ETokenType.LBRACE && stopIndex > headStart) {
			return parseProperty(start, stopIndex);
		}
		// Expression-bodied C# property 'int X => x;': the name is the token before '=>' and the
		// rest up to ';' is skipped.
		if (language == ELanguage.CS && inType && stopType == ETokenType.EQGT) {
			String name = textAt(stopIndex - 1);
			position = stopIndex;
			skipStatementEnd(null);
			return createEntity(EShallowEntityType.ATTRIBUTE, "property", name, start);
		}
		// Anything left, including heads stopped at '=', ';' or ',', is treated as a field or
		// variable declaration.
		return parseAttribute(start, headStart, inType);
	}

	/**
	 * Returns whether the parenthesized group starting at the index is a macro or attribute in front
	 * of a C/C++ declaration (such as "__declspec(dllexport) int f()"): it is followed by a word and
	 * the declaration goes on.
	 */
	private boolean isCppPrefixMacro(int openIndex) {
		// Looks at the token after the group: an identifier or a keyword other than the listed
		// trailing function qualifiers means the declaration goes on, as with 'int' after
		// '__declspec(dllexport)'; 'const' or '{' after 'f()' marks a real parameter list.
		if (language != ELanguage.CPP) {
			return false;
		}
		int end = skipBalanced(openIndex);
		ETokenType next = typeAt(end);
		return next == ETokenType.IDENTIFIER || next != null && next.isKeyword() && next != ETokenType.CONST
				&& next != ETokenType.NOEXCEPT && next != ETokenType.OVERRIDE && next != ETokenType.FINAL
				&& next != ETokenType.THROW && next != ETokenType.TRY && next != ETokenType.VOLATILE;
	}

	/**
	 * Returns whether the parenthesized group starting at the index is the parameter list of a C/C++
	 * function with body whose return type starts with a type keyword (e.g. "struct a *f() {").
	 */
	private boolean isCFunctionAfterTypeKeyword(int openIndex) {
		// Example 'struct a *f() {': before '(' stands the identifier f, before it '*', and '{'
		// follows the group, so the '(' is accepted although 'struct' was seen first.
		return language == ELanguage.CPP && typeAt(openIndex - 1) == ETokenType.IDENTIFIER
				&& (typeAt(openIndex - 2) == ETokenType.IDENTIFIER || typeAt(openIndex - 2) == ETokenType.MULT)
				&& typeAt(skipBalanced(openIndex)) == ETokenType.LBRACE;
	}

	/**
	 * Returns whether the type keyword is only part of a variable type (e.g. "struct a b;" in C),
	 * i.e. two identifiers follow it before the stop token.
	 */
	private boolean isTypeUsedAsVariableType(int typeKeywordIndex, int stopIndex) {
		// Only C++ heads ending in ';' qualify; more than two tokens between keyword and ';' means
		// a declarator follows the type name: 'struct a b;' has ';' at keyword+3, while 'struct
		// a;' has it at keyword+2 and stays a forward declaration.
		if (language != ELanguage.CPP || typeAt(stopIndex) != ETokenType.SEMICOLON) {
			return false;
		}
		return stopIndex - typeKeywordIndex > 2;
	}

	/**
	 * Returns whether the (contextual) keyword "record" at the index starts a record declaration
	 * ("record Name(" or "record Name<"), not a use as identifier.
	 */
	private boolean isRecordDeclaration(int index) {
		// Accepts 'record Name(' and 'record Name<' as well as 'record class' and 'record struct';
		// anything else treats 'record' as an ordinary word.
		return typeAt(index + 1) == ETokenType.IDENTIFIER
				&& (typeAt(index + 2) == ETokenType.LPAREN || typeAt(index + 2) == ETokenType.LT)
				|| typeAt(index + 1) == ETokenType.CLASS || typeAt(index + 1) == ETokenType.STRUCT;
	}

	/** Returns whether the token at the index can be the name of a method before its parameters. */
	private boolean isMethodNameToken(int index) {
		// Plain identifiers and a few keywords that can serve as names (get, set, constructor,
		// operator, this) may precede a parameter list.
		ETokenType type = typeAt(index);
		if (type == ETokenType.IDENTIFIER || type == ETokenType.GET || type == ETokenType.SET
				|| type == ETokenType.CONSTRUCTOR || type == ETokenType.OPERATOR || type == ETokenType.THIS) {
			return true;
		}
		if (index > 0 && typeAt(index - 1) == ETokenType.OPERATOR) {
			// conversion operators such as "operator bool("
			return true;
		}
		if (type == ETokenType.GT && language == ELanguage.CPP || type == ETokenType.GT && index > 0) {
			// generic method or operator>; find start of angle group
			return true;
		}
		return type != null && type.getTokenClass() == ETokenClass.OPERATOR && index > 0
				&& typeAt(index - 1) == ETokenType.OPERATOR;
	}

	/** Parses a type declaration whose keyword is at the given index. */
	private ShallowEntity parseTypeDeclaration(int start, int keywordIndex, int stopIndex) {
		// The subtype is the keyword text, with '@interface' renamed 'annotation'; the name is the
		// first identifier after the keyword, so 'class Foo extends Bar' is named Foo and an
		// unnamed 'struct {' keeps null.
		ETokenType keyword = typeAt(keywordIndex);
		String subtype = tokens.get(keywordIndex).getText();
		if (keyword == ETokenType.INTERFACE && keywordIndex > 0 && typeAt(keywordIndex - 1) == ETokenType.AT_OPERATOR) {
			subtype = "annotation";
		}
		String name = null;
		for (int i = keywordIndex + 1; i < stopIndex; i++) {
			if (typeAt(i) == ETokenType.IDENTIFIER) {
				name = textAt(i);
				break;
			}
		}
		position = stopIndex;
		// A head ending in ';' is a forward declaration such as 'class Foo;' and yields a meta
		// entity like 'class declaration' without children.
		if (typeAt(stopIndex) == ETokenType.SEMICOLON) {
			position++;
			return createEntity(EShallowEntityType.META, subtype + " declaration", name, start);
		}
		// Position moves past '{' so the entity starts with its header; enum constants are parsed
		// first because they do not follow declaration syntax, and members then get the type name
		// for constructor detection.
		position = stopIndex + 1;
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.TYPE, subtype.toLowerCase(), name, tokens, start,
				position);
		if (keyword == ETokenType.ENUM) {
			parseEnumConstants(entity);
		}
		parseDeclarationsInto(new ArrayList<>(), entity, name);
		closeBlock(entity);
		// C/C++ variables after struct definitions and the optional semicolon
		if (language == ELanguage.CPP) {
			// Declarators such as 's1, *s2' in 'struct S { ... } s1, *s2;' are stepped over up to
			// ';', so they are not parsed as separate declarations and the type entity extends
			// over them.
			while (!atEnd() && lookahead(0) != ETokenType.SEMICOLON && lookahead(0) != ETokenType.RBRACE
					&& lookahead(0) != ETokenType.LBRACE) {
				position++;
			}
		}
		// In C++ and C# the ';' after a type body is absorbed into the type so it does not remain
		// as a separate empty declaration.
		if (lookahead(0) == ETokenType.SEMICOLON && (language == ELanguage.CPP || language == ELanguage.CS)) {
			position++;
		}
		entity.setEndTokenIndex(position);
		return entity;
	}

	/** Parses the enum constants at the start of an enum body. */
	private void parseEnumConstants(ShallowEntity entity) {
		// Runs until '}' or the ';' that separates constants from members; that ';' is consumed at
		// the end so member parsing starts after it.
		while (!atEnd() && lookahead(0) != ETokenType.RBRACE && lookahead(0) != ETokenType.SEMICOLON) {
			int start = position;
			// Annotations or attributes on a constant are skipped, but start stays before them so
			// the literal covers them.
			skipDeclarationPrefix();
			// Directives between constants become meta children and stray commas are skipped; any
			// other non-identifier ends constant parsing and leaves the rest to the member loop.
			if (lookahead(0) != ETokenType.IDENTIFIER) {
				if (lookahead(0) == ETokenType.PREPROCESSOR_DIRECTIVE) {
					position++;
					entity.addChild(createEntity(EShallowEntityType.META, getDirectiveSubtype(tokens.get(start)),
							null, start));
					continue;
				}
				if (lookahead(0) == ETokenType.COMMA) {
					position++;
					continue;
				}
				return;
			}
			String name = textAt(position);
			position++;
			// Skips an initializer value, constructor arguments or a constant body up to the next
			// ',' so the literal spans them; for example 'RED(1) { ... },' skips both groups and
			// then the comma.
			while (!atEnd() && lookahead(0) != ETokenType.COMMA && lookahead(0) != ETokenType.RBRACE
					&& lookahead(0) != ETokenType.SEMICOLON) {
				if (lookahead(0) == ETokenType.LPAREN || lookahead(0) == ETokenType.LBRACK) {
					position = skipBalanced(position);
				} else if (lookahead(0) == ETokenType.LBRACE) {
					// constant specific class body
					position = skipBalanced(position);
				} else {
					position++;
				}
			}
			if (lookahead(0) == ETokenType.COMMA) {
				position++;
			}
			entity.addChild(createEntity(EShallowEntityType.ATTRIBUTE, "enum literal", name, start));
		}
		if (lookahead(0) == ETokenType.SEMICOLON) {
			position++;
		}
	}

	/** Parses a method (or function) declaration whose parameter list starts at the given index. */
	private ShallowEntity parseMethodDeclaration(int start, int parenIndex, String typeName, boolean inType) {
		// After the parameter list, clauses like throws, qualifiers or return types are stepped
		// over until '{', ';', '=>' or '}' decides which form the method has.
		String name = getMethodName(parenIndex);
		position = skipBalanced(parenIndex);
		// skip to body, declaration end or expression body
		while (!atEnd()) {
			ETokenType type = lookahead(0);
			if (type == ETokenType.LBRACE || type == ETokenType.SEMICOLON || type == ETokenType.EQGT
					|| type == ETokenType.RBRACE) {
				break;
			}
			// A C++ ':' after the parameters starts a constructor initializer list;
			// skipInitializerList stops on the body brace or ';', which the checks below then
			// handle.
			if (type == ETokenType.COLON && language == ELanguage.CPP) {
				skipInitializerList();
				break;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				position = skipBalanced(position);
				continue;
			}
			if (type == ETokenType.EQ) {
				// "= 0", "= default", "= delete"
				skipToSemicolon();
				return createEntity(EShallowEntityType.METHOD, getMethodSubtype(name, typeName, inType, false), name,
						start);
			}
			position++;
		}
		// A ';' means a prototype or abstract method, so the subtype gets the ' declaration'
		// suffix.
		if (lookahead(0) == ETokenType.SEMICOLON) {
			position++;
			return createEntity(EShallowEntityType.METHOD, getMethodSubtype(name, typeName, inType, false), name, start);
		}
		// Expression bodies '=> expr;' count as having a body; lambdas and anonymous classes
		// inside the expression become children via skipStatementEnd.
		if (lookahead(0) == ETokenType.EQGT) {
			position++;
			ShallowEntity entity = new ShallowEntity(EShallowEntityType.METHOD,
					getMethodSubtype(name, typeName, inType, true), name, tokens, start, position);
			skipStatementEnd(entity);
			entity.setEndTokenIndex(position);
			return entity;
		}
		// Stopped at '}' or the end of input without a body, the method is recorded as an
		// incomplete declaration.
		if (lookahead(0) != ETokenType.LBRACE) {
			ShallowEntity entity = createEntity(EShallowEntityType.METHOD,
					getMethodSubtype(name, typeName, inType, false), name, start);
			entity.setIncomplete();
			return entity;
		}
		return parseBodyEntity(EShallowEntityType.METHOD, getMethodSubtype(name, typeName, inType, true), name, start);
	}

	/** Skips a C++ constructor initializer list up to the body brace. */
	private void skipInitializerList() {
		// Skips the ':' and walks the member initializers; a '{' right after an identifier or '>'
		// is a brace initializer and is skipped, any other '{' is the constructor body. Example ':
		// a(1), b{2} {' skips 'a(1)', ',' and 'b{2}' and stops at the last '{'.
		position++;
		while (!atEnd()) {
			ETokenType type = lookahead(0);
			if (type == ETokenType.LPAREN) {
				position = skipBalanced(position);
			} else if (type == ETokenType.LBRACE) {
				ETokenType before = lookahead(-1);
				if (before == ETokenType.IDENTIFIER || before == ETokenType.GT) {
					position = skipBalanced(position);
				} else {
					return;
				}
			} else if (type == ETokenType.SEMICOLON) {
				return;
			} else {
				position++;
			}
		}
	}

	/** Returns the name of a method whose parameter list starts at the given index. */
	private String getMethodName(int parenIndex) {
		// Works backwards from the token before '(': a trailing generic group is skipped so
		// 'Foo<T>(' is named Foo, an 'operator' keyword is included, 'A::' qualifiers are
		// prepended in pairs and a leading '~' is kept, so 'A::B::run(' gives 'A::B::run' and
		// '~Foo(' gives '~Foo'.
		int end = parenIndex - 1;
		if (typeAt(end) == ETokenType.GT) {
			int depth = 0;
			for (int i = end; i >= 0; i--) {
				if (typeAt(i) == ETokenType.GT) {
					depth++;
				} else if (typeAt(i) == ETokenType.LT) {
					depth--;
					if (depth == 0) {
						end = i - 1;
						break;
					}
				}
			}
		}
		int begin = end;
		if (end > 0 && typeAt(end - 1) == ETokenType.OPERATOR) {
			begin = end - 1;
		} else if (typeAt(end) == ETokenType.OPERATOR) {
			begin = end;
		}
		while (begin >= 2 && typeAt(begin - 1) == ETokenType.SCOPE && typeAt(begin - 2) == ETokenType.IDENTIFIER) {
			begin -= 2;
		}
		if (begin >= 1 && typeAt(begin - 1) == ETokenType.COMP) {
			begin--;
		}
		StringBuilder name = new StringBuilder();
		for (int i = Math.max(begin, 0); i <= end; i++) {
			name.append(textAt(i));
		}
		return name.toString();
	}

	/** Returns the subtype of a method. */
	private String getMethodSubtype(String name, String typeName, boolean inType, boolean hasBody) {
		// Judged on the part after the last '::'. Order matters: '~' gives destructor, 'operator'
		// gives operator, then a constructor when the name equals the enclosing type, is
		// JavaScript 'constructor', or its scope ends with it as in 'Foo::Foo'; otherwise the
		// scope decides method or function. Without a body ' declaration' is appended, e.g.
		// 'Foo::Foo(int);' becomes 'constructor declaration'.
		String simpleName = name;
		int scope = name.lastIndexOf("::");
		if (scope >= 0) {
			simpleName = name.substring(scope + 2);
		}
		String subtype;
		if (simpleName.startsWith("~")) {
			subtype = "destructor";
		} else if (simpleName.startsWith("operator")) {
			subtype = "operator";
		} else if (simpleName.equals(typeName) || "constructor".equals(simpleName)
				&& language == ELanguage.JAVASCRIPT || scope >= 0 && name.substring(0, scope).endsWith(simpleName)) {
			subtype = "constructor";
		} else if (inType) {
			subtype = "method";
		} else {
			subtype = "function";
		}
		if (!hasBody) {
			return subtype + " declaration";
		}
		return subtype;
	}

	/** Parses a C# property with accessors; the body brace is at the given index. */
	private ShallowEntity parseProperty(int start, int braceIndex) {
		// The name is the token before '{'; a ']' there means an indexer such as 'this[int i] {',
		// which is named 'this'.
		String name = textAt(braceIndex - 1);
		if (typeAt(braceIndex - 1) == ETokenType.RBRACK) {
			name = "this";
		}
		position = braceIndex + 1;
		ShallowEntity property = new ShallowEntity(EShallowEntityType.ATTRIBUTE, "property", name, tokens, start,
				position);
		// Each accessor is optional prefixes and modifiers followed by a word such as get or set,
		// then ';' for an auto accessor, a block, or '=> expr;'.
		while (!atEnd() && lookahead(0) != ETokenType.RBRACE) {
			int accessorStart = position;
			skipDeclarationPrefix();
			while (DECLARATION_MODIFIERS.contains(lookahead(0))) {
				position++;
			}
			if (atEnd()) {
				break;
			}
			String accessor = textAt(position);
			// The word is always consumed, so a malformed accessor followed by another token
			// cannot stall the loop.
			position++;
			if (lookahead(0) == ETokenType.SEMICOLON) {
				position++;
				property.addChild(createEntity(EShallowEntityType.METHOD, accessor, accessor, accessorStart));
			} else if (lookahead(0) == ETokenType.LBRACE) {
				property.addChild(parseBodyEntity(EShallowEntityType.METHOD, accessor, accessor, accessorStart));
			} else if (lookahead(0) == ETokenType.EQGT) {
				position++;
				ShallowEntity entity = new ShallowEntity(EShallowEntityType.METHOD, accessor, accessor, tokens,
						accessorStart, position);
				skipStatementEnd(entity);
				entity.setEndTokenIndex(position);
				property.addChild(entity);
			}
		}
		closeBlock(property);
		// An initializer after the closing brace, as in '{ get; } = 5;', is skipped and the
		// property extended to the ';'.
		if (lookahead(0) == ETokenType.EQ) {
			skipStatementEnd(null);
			property.setEndTokenIndex(position);
		}
		return property;
	}

	/** Parses an attribute (field or global variable) declaration. */
	private ShallowEntity parseAttribute(int start, int headStart, boolean inType) {
		// The first pass only finds the name: the last identifier before '=', ';', ',', '{', '}'
		// or ':' (or before '[' once a name exists), so 'private final List<String> items = x;'
		// yields 'items' and 'int a[10];' yields 'a'.
		position = headStart;
		String name = null;
		while (!atEnd()) {
			ETokenType type = lookahead(0);
			if (type == ETokenType.EQ || type == ETokenType.SEMICOLON || type == ETokenType.COMMA
					|| type == ETokenType.LBRACE || type == ETokenType.RBRACE || type == ETokenType.COLON) {
				break;
			}
			if (type == ETokenType.LBRACK && name != null) {
				break;
			}
			if (type == ETokenType.IDENTIFIER) {
				name = textAt(position);
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				position = skipBalanced(position);
			} else if (type == ETokenType.LT && name != null) {
				position = skipAngleBrackets(position);
			} else {
				position++;
			}
		}
		// Position is reset so skipStatementEnd covers the whole declaration including its
		// initializer and can collect lambdas and anonymous classes in it as children.
		position = headStart;
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.ATTRIBUTE, inType ? "attribute" : "global variable",
				name, tokens, start, position);
		skipStatementEnd(entity);
		entity.setEndTokenIndex(position);
		if (entity.isEmpty()) {
			return null;
		}
		return entity;
	}

	// ----------------------------------------------------------------------
	// statements
	// ----------------------------------------------------------------------

	/**
	 * Creates an entity whose body starts with the brace at the current position and parses its
	 * statements as children.
	 */
	private ShallowEntity parseBodyEntity(EShallowEntityType type, String subtype, String name, int start) {
		// The current token must be '{'; it is consumed before the entity is created, so the first
		// range covers the header, and closeBlock later moves the end past the matching '}'.
		position++;
		ShallowEntity entity = new ShallowEntity(type, subtype, name, tokens, start, position);
		parseStatementsInto(new ArrayList<>(), entity);
		closeBlock(entity);
		return entity;
	}

	/** Parses statements until a closing brace (not consumed) or the end. */
	private void parseStatementsInto(List<ShallowEntity> result, ShallowEntity parent) {
		// Same progress guard as in parseDeclarationsInto: a statement that consumed nothing costs
		// one skipped token.
		while (!atEnd() && lookahead(0) != ETokenType.RBRACE) {
			int before = position;
			ShallowEntity statement = parseStatement();
			if (statement != null) {
				add(statement, result, parent);
			}
			if (position == before) {
				position++;
			}
		}
	}

	/** Parses one statement. */
	private ShallowEntity parseStatement() {
		// Checks go from the most specific token patterns to the generic simple statement at the
		// end, which consumes up to the statement end.
		int start = position;
		ETokenType type = lookahead(0);
		if (type == ETokenType.LBRACE) {
			return parseBodyEntity(EShallowEntityType.STATEMENT, "block", null, start);
		}
		if (type == ETokenType.SEMICOLON) {
			position++;
			return createEntity(EShallowEntityType.STATEMENT, "empty statement", null, start);
		}
		if (type == ETokenType.PREPROCESSOR_DIRECTIVE || type == ETokenType.PREPROCESSOR_INCLUDE) {
			position++;
			return createEntity(EShallowEntityType.META, getDirectiveSubtype(tokens.get(start)), null, start);
		}
		// Case labels are meta entities reaching to ':' or '->'; the statements after them stay
		// siblings rather than children.
		if (type == ETokenType.CASE) {
			skipToLabelEnd();
			return createEntity(EShallowEntityType.META, "case", null, start);
		}
		// 'default' counts as a label only with ':' or '->' next; otherwise it is part of an
		// expression and falls through.
		if (type == ETokenType.DEFAULT && (lookahead(1) == ETokenType.COLON || lookahead(1) == ETokenType.ARROW)) {
			position += 2;
			return createEntity(EShallowEntityType.META, "default", null, start);
		}
		// Outside JavaScript any 'name:' is a label; in JavaScript only when a loop, switch or
		// block follows, keeping other 'identifier:' forms as ordinary statements.
		if (type == ETokenType.IDENTIFIER && lookahead(1) == ETokenType.COLON && language != ELanguage.JAVASCRIPT
				|| type == ETokenType.IDENTIFIER && lookahead(1) == ETokenType.COLON && lookahead(2) != null
				&& language == ELanguage.JAVASCRIPT && isStatementKeyword(lookahead(2))) {
			position += 2;
			return createEntity(EShallowEntityType.META, "label", textAt(start), start);
		}
		if (type == ETokenType.ELSE) {
			// 'else if' becomes one header statement; a later 'else' is parsed as its own sibling
			// statement.
			if (lookahead(1) == ETokenType.IF) {
				position += 2;
				return parseHeaderStatement("else if", start);
			}
			position++;
			return parseStatementWithBody("else", start);
		}
		// Core loops, if, switch and catch are taken without checking for '('; the other header
		// keywords (and using, with) only with '(', since they also occur as modifiers or
		// directives.
		if (type == ETokenType.WHILE || type == ETokenType.FOR || type == ETokenType.IF || type == ETokenType.SWITCH
				|| type == ETokenType.FOREACH || type == ETokenType.CATCH
				|| (HEADER_STATEMENTS.contains(type) || type == ETokenType.USING || type == ETokenType.WITH)
						&& lookahead(1) == ETokenType.LPAREN) {
			position++;
			// 'for await (' and C++ 'if constexpr (' carry one extra keyword before the header.
			if (lookahead(0) == ETokenType.AWAIT || lookahead(0) == ETokenType.CONSTEXPR) {
				position++;
			}
			return parseHeaderStatement(tokens.get(start).getText().toLowerCase(), start);
		}
		// 'try (' is a Java try-with-resources and is handled just below as a header statement.
		if (BLOCK_STATEMENTS.contains(type) && (type != ETokenType.TRY || lookahead(1) != ETokenType.LPAREN)) {
			position++;
			if (type == ETokenType.DO) {
				return parseDoWhile(start);
			}
			return parseStatementWithBody(tokens.get(start).getText().toLowerCase(), start);
		}
		if (type == ETokenType.TRY) {
			position++;
			return parseHeaderStatement("try", start);
		}
		if (language == ELanguage.JAVASCRIPT && (type == ETokenType.NAMESPACE || type == ETokenType.MODULE)
				&& lookahead(1) == ETokenType.IDENTIFIER) {
			return parseNamespace(start);
		}
		// Local classes, interfaces, records, enums and C# structs go to parseDeclaration with no
		// type name and inType false.
		if (isLocalTypeDeclaration()) {
			return parseDeclaration(null, false);
		}
		if (type == ETokenType.FUNCTION || type == ETokenType.ASYNC && lookahead(1) == ETokenType.FUNCTION) {
			return parseJavaScriptFunction(start);
		}
		// 'import(' is a dynamic import expression and falls through to the simple statement case.
		if (language == ELanguage.JAVASCRIPT && (type == ETokenType.IMPORT || type == ETokenType.EXPORT)
				&& lookahead(1) != ETokenType.LPAREN) {
			return parseJavaScriptModuleStatement(start);
		}
		// Everything else is a simple statement named by its first token, or a local variable
		// named by the variable it declares.
		String localVariable = getLocalVariableName();
		String subtype = "simple statement";
		String name = textAt(start);
		if (localVariable != null) {
			subtype = "local variable";
			name = localVariable;
		}
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, name, tokens, start, position);
		skipStatementEnd(entity);
		entity.setEndTokenIndex(position);
		return entity;
	}

	/** Returns whether the token type starts a statement that can follow a label in JavaScript. */
	private static boolean isStatementKeyword(ETokenType type) {
		return type == ETokenType.FOR || type == ETokenType.WHILE || type == ETokenType.DO
				|| type == ETokenType.LBRACE || type == ETokenType.SWITCH;
	}

	/** Parses JavaScript import/export statements (export may wrap a declaration). */
	private ShallowEntity parseJavaScriptModuleStatement(int start) {
		// 'export' or 'export default' before a function, class or similar is unwrapped: the
		// keywords are consumed and the declaration parsed, with start still at 'export' so the
		// entity covers it.
		if (lookahead(0) == ETokenType.EXPORT) {
			ETokenType next = lookahead(1);
			if (next == ETokenType.DEFAULT) {
				next = lookahead(2);
			}
			if (next == ETokenType.FUNCTION || next == ETokenType.CLASS || next == ETokenType.ASYNC
					|| next == ETokenType.ABSTRACT || next == ETokenType.INTERFACE || next == ETokenType.ENUM) {
				position++;
				if (lookahead(0) == ETokenType.DEFAULT) {
					position++;
				}
				if (next == ETokenType.FUNCTION || next == ETokenType.ASYNC) {
					return parseJavaScriptFunction(start);
				}
				return parseGeneralDeclaration(start, null, false);
			}
			// 'export const x = ...' becomes a local variable statement; getLocalVariableName runs
			// after 'export' is skipped.
			if (next == ETokenType.CONST || next == ETokenType.LET || next == ETokenType.VAR) {
				position++;
				String name = getLocalVariableName();
				ShallowEntity entity = new ShallowEntity(EShallowEntityType.STATEMENT, "local variable", name, tokens,
						start, position);
				skipStatementEnd(entity);
				entity.setEndTokenIndex(position);
				return entity;
			}
		}
		// Other forms such as 'import x from y' or 'export { a, b }' are skipped to their end and
		// recorded as meta named by the keyword text.
		skipStatementEnd(null);
		return createEntity(EShallowEntityType.META, tokens.get(start).getText(), null, start);
	}

	/** Parses a JavaScript function declaration or expression statement. */
	private ShallowEntity parseJavaScriptFunction(int start) {
		// Accepts 'async', the keyword, an optional '*', an optional name, type parameters and the
		// parameter list; anything else, such as a return type annotation, is stepped over up to
		// '{' or ';'.
		if (lookahead(0) == ETokenType.ASYNC) {
			position++;
		}
		position++;
		if (lookahead(0) == ETokenType.MULT) {
			position++;
		}
		String name = null;
		if (lookahead(0) == ETokenType.IDENTIFIER) {
			name = textAt(position);
			position++;
		}
		if (lookahead(0) == ETokenType.LT) {
			position = skipAngleBrackets(position);
		}
		if (lookahead(0) == ETokenType.LPAREN) {
			position = skipBalanced(position);
		}
		while (!atEnd() && lookahead(0) != ETokenType.LBRACE && lookahead(0) != ETokenType.SEMICOLON) {
			position++;
		}
		if (lookahead(0) != ETokenType.LBRACE) {
			if (!atEnd()) {
				position++;
			}
			return createEntity(EShallowEntityType.METHOD, "function declaration", name, start);
		}
		return parseBodyEntity(EShallowEntityType.METHOD, "function", name, start);
	}

	/** Returns whether a (local) type declaration starts at the current position. */
	private boolean isLocalTypeDeclaration() {
		// Pure lookahead that leaves position alone: modifiers and annotations are skipped, then a
		// type keyword must be followed by a name, or for class and interface also by '{' or
		// 'extends'; C++ enums and non-C# structs are left to local variable parsing.
		int i = position;
		while (DECLARATION_MODIFIERS.contains(typeAt(i)) || typeAt(i) == ETokenType.AT_OPERATOR
				&& typeAt(i + 1) != ETokenType.INTERFACE) {
			if (typeAt(i) == ETokenType.AT_OPERATOR) {
				i += 2;
				if (typeAt(i) == ETokenType.LPAREN) {
					i = skipBalanced(i);
				}
			} else {
				i++;
			}
		}
		ETokenType type = typeAt(i);
		if (type == ETokenType.CLASS || type == ETokenType.INTERFACE || type == ETokenType.RECORD
				&& isRecordDeclaration(i)) {
			return typeAt(i + 1) == ETokenType.IDENTIFIER || typeAt(i + 1) == ETokenType.LBRACE
					|| typeAt(i + 1) == ETokenType.EXTENDS;
		}
		if (type == ETokenType.ENUM && language != ELanguage.CPP || type == ETokenType.STRUCT
				&& language == ELanguage.CS) {
			return typeAt(i + 1) == ETokenType.IDENTIFIER;
		}
		return false;
	}

	/** Skips to the end of a case label (colon or arrow at depth 0). */
	private void skipToLabelEnd() {
		// Consumes 'case', then scans to ':' or '->' at bracket depth 0 and includes it; it stops
		// before ';', '{' or '}' so a malformed label cannot swallow a following block.
		position++;
		while (!atEnd()) {
			ETokenType type = lookahead(0);
			if (type == ETokenType.COLON || type == ETokenType.ARROW) {
				position++;
				return;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				position = skipBalanced(position);
			} else if (type == ETokenType.SEMICOLON || type == ETokenType.LBRACE || type == ETokenType.RBRACE) {
				return;
			} else {
				position++;
			}
		}
	}

	/** Parses a statement with parenthesized header (if, for, while, ...) and body. */
	private ShallowEntity parseHeaderStatement(String subtype, int start) {
		// The header group is optional, so 'try' without resources reaches the body directly; a C#
		// 'catch (E e) when (cond)' also skips the filter group.
		if (lookahead(0) == ETokenType.LPAREN) {
			position = skipBalanced(position);
		}
		if ("catch".equals(subtype) && lookahead(0) == ETokenType.WHEN && lookahead(1) == ETokenType.LPAREN) {
			position = skipBalanced(position + 1);
		}
		return parseStatementWithBody(subtype, start);
	}

	/** Parses the body of a statement (block or single statement) as its children. */
	private ShallowEntity parseStatementWithBody(String subtype, int start) {
		// Three forms: a braced body parsed as children, a lone ';' as empty body, or one unbraced
		// statement as the only child, e.g. 'if (x) return;' gives an 'if' with one simple
		// statement child; at '}' or the end the statement is incomplete.
		if (lookahead(0) == ETokenType.LBRACE) {
			return parseBodyEntity(EShallowEntityType.STATEMENT, subtype, null, start);
		}
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, null, tokens, start, position);
		if (lookahead(0) == ETokenType.SEMICOLON) {
			position++;
		} else if (!atEnd() && lookahead(0) != ETokenType.RBRACE) {
			ShallowEntity body = parseStatement();
			if (body != null) {
				entity.addChild(body);
			}
		} else {
			entity.setIncomplete();
		}
		entity.setEndTokenIndex(position);
		return entity;
	}

	/** Parses a do-while loop after its "do" keyword. */
	private ShallowEntity parseDoWhile(int start) {
		// The body is parsed first, then the trailing 'while (...)' and ';' are consumed into the
		// same entity; without a following while the entity is incomplete.
		ShallowEntity entity = parseStatementWithBody("do", start);
		if (lookahead(0) == ETokenType.WHILE) {
			position++;
			if (lookahead(0) == ETokenType.LPAREN) {
				position = skipBalanced(position);
			}
			if (lookahead(0) == ETokenType.SEMICOLON) {
				position++;
			}
		} else {
			entity.setIncomplete();
		}
		entity.setEndTokenIndex(position);
		return entity;
	}

	/** Skips to the next semicolon at depth 0, including it. */
	private void skipToSemicolon() {
		// Groups of all three bracket kinds are skipped whole, so a ';' inside them does not end
		// the skip; the final ';' is consumed if present.
		while (!atEnd() && lookahead(0) != ETokenType.SEMICOLON) {
			if (lookahead(0) == ETokenType.LPAREN || lookahead(0) == ETokenType.LBRACK
					|| lookahead(0) == ETokenType.LBRACE) {
				position = skipBalanced(position);
			} else {
				position++;
			}
		}
		if (!atEnd()) {
			position++;
		}
	}

	/**
	 * Returns the name of the local variable declared by the statement at the current position, or
	 * null if the statement is no local variable declaration.
	 */
	private String getLocalVariableName() {
		// Pure lookahead over i. In JavaScript the name follows var, let or const; for a '{' or
		// '[' destructuring pattern the first identifier or keyword before '=' is used, e.g.
		// 'const { a, b } = o' yields 'a'.
		int i = position;
		if (language == ELanguage.JAVASCRIPT) {
			ETokenType type = typeAt(i);
			if (type == ETokenType.VAR || type == ETokenType.LET || type == ETokenType.CONST) {
				if (typeAt(i + 1) != ETokenType.LBRACE && typeAt(i + 1) != ETokenType.LBRACK) {
					return textAt(i + 1);
				}
				// for destructuring the first declared name is used
				for (int j = i + 2; j < tokens.size() && typeAt(j) != ETokenType.EQ
						&& typeAt(j) != ETokenType.SEMICOLON; j++) {
					if (typeAt(j) == ETokenType.IDENTIFIER || typeAt(j).isKeyword()) {
						return textAt(j);
					}
				}
				return textAt(i + 1);
			}
			return null;
		}
		// Other languages: modifiers and annotations are skipped, then the type must start with an
		// identifier or a primitive keyword.
		while (LOCAL_MODIFIERS.contains(typeAt(i)) || typeAt(i) == ETokenType.AT_OPERATOR) {
			if (typeAt(i) == ETokenType.AT_OPERATOR) {
				i += 2;
				if (typeAt(i) == ETokenType.LPAREN) {
					i = skipBalanced(i);
				}
			} else {
				i++;
			}
		}
		ETokenType type = typeAt(i);
		if (type != ETokenType.IDENTIFIER && !TYPE_START_KEYWORDS.contains(type)) {
			return null;
		}
		i++;
		// further primitive keywords (unsigned long int)
		while (TYPE_START_KEYWORDS.contains(typeAt(i))) {
			i++;
		}
		// qualified names
		while ((typeAt(i) == ETokenType.DOT || typeAt(i) == ETokenType.SCOPE) && typeAt(i + 1) == ETokenType.IDENTIFIER) {
			i += 2;
		}
		// A '<' group that runs to the end of input rejects the declaration; otherwise scanning
		// continues after it, including nested qualified generic parts like 'Outer<A>.Inner<B>'.
		if (typeAt(i) == ETokenType.LT) {
			int end = skipAngleBrackets(i);
			if (end >= tokens.size() || typeAt(end - 1) == ETokenType.SEMICOLON) {
				return null;
			}
			i = end;
			while ((typeAt(i) == ETokenType.DOT || typeAt(i) == ETokenType.SCOPE)
					&& typeAt(i + 1) == ETokenType.IDENTIFIER) {
				i += 2;
				if (typeAt(i) == ETokenType.LT) {
					i = skipAngleBrackets(i);
				}
			}
		}
		// Type suffixes: '[]' pairs, '?', '*', '&', '&&' and a trailing 'const', e.g. 'char const
		// * p' reaches p after skipping 'const' and '*'.
		while (typeAt(i) == ETokenType.LBRACK && typeAt(i + 1) == ETokenType.RBRACK
				|| typeAt(i) == ETokenType.QUESTION || typeAt(i) == ETokenType.MULT || typeAt(i) == ETokenType.AND
				|| typeAt(i) == ETokenType.ANDAND || typeAt(i) == ETokenType.CONST) {
			i += typeAt(i) == ETokenType.LBRACK ? 2 : 1;
		}
		if (typeAt(i) == ETokenType.LBRACK && language == ELanguage.CPP && type == ETokenType.AUTO) {
			// structured binding
			return textAt(i + 1);
		}
		// The declared name must be an identifier, except that C# 'value' is also allowed.
		if (typeAt(i) != ETokenType.IDENTIFIER && !(typeAt(i) != null && typeAt(i).isKeyword()
				&& language == ELanguage.CS && typeAt(i) == ETokenType.VALUE)) {
			return null;
		}
		ETokenType after = typeAt(i + 1);
		// The token after the name confirms the declaration: '=', ';' or ',' anywhere, and in C++
		// also '[', '(', '{' or ':'. 'foo.bar();' fails earlier because '(' stands where the name
		// should be, and 'x = 5;' fails because '=' follows the type.
		if (after == ETokenType.EQ || after == ETokenType.SEMICOLON || after == ETokenType.COMMA
				|| after == ETokenType.LBRACK && language == ELanguage.CPP
				|| after == ETokenType.LPAREN && language == ELanguage.CPP
				|| after == ETokenType.LBRACE && language == ELanguage.CPP || after == ETokenType.COLON
						&& language == ELanguage.CPP) {
			return textAt(i);
		}
		return null;
	}

	/**
	 * Skips to the end of a simple statement (semicolon at depth 0, included). Braces inside the
	 * statement that open lambda bodies or anonymous classes become children of the given entity
	 * (if not null); other braced groups are skipped.
	 */
	private void skipStatementEnd(ShallowEntity entity) {
		// Only parenthesis and bracket depth is tracked; each '{' is passed to
		// handleEmbeddedBlock, which consumes the whole braced group. A ';' at depth 0 is
		// consumed, a '}' is not, so the enclosing body sees its own closer.
		int start = position;
		int parenDepth = 0;
		while (!atEnd()) {
			ETokenType type = lookahead(0);
			if (type == ETokenType.SEMICOLON && parenDepth == 0) {
				position++;
				return;
			}
			if (type == ETokenType.RBRACE && parenDepth == 0) {
				return;
			}
			// JavaScript automatic semicolon insertion: a line break can end the statement,
			// checked only after the first token so each call makes progress.
			if (parenDepth == 0 && language == ELanguage.JAVASCRIPT && position > start && endsAtLineBreak()) {
				return;
			}
			// A keyword right after '.' is a member access rather than a new statement and is
			// excluded.
			if (parenDepth == 0 && isStatementStartKeyword(type) && position > start
					&& lookahead(-1) != ETokenType.DOT) {
				// missing semicolon: do not swallow the next statement
				return;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				parenDepth++;
				position++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
				// Depth never drops below zero, so unmatched closers are simply passed over.
				if (parenDepth > 0) {
					parenDepth--;
				}
				position++;
			} else if (type == ETokenType.LBRACE) {
				handleEmbeddedBlock(entity);
			} else if (type == ETokenType.RBRACE) {
				// closing brace within parentheses: malformed input
				return;
			} else {
				position++;
			}
		}
	}

	/** Returns whether the token type always starts a new statement (used for recovery). */
	private boolean isStatementStartKeyword(ETokenType type) {
		// 'for' counts only outside C# and JavaScript.
		return type == ETokenType.IF || type == ETokenType.WHILE || type == ETokenType.RETURN
				|| type == ETokenType.TRY || type == ETokenType.FOR && language != ELanguage.CS
						&& language != ELanguage.JAVASCRIPT;
	}

	/**
	 * Returns whether a JavaScript statement ends before the current token because of a line break
	 * (automatic semicolon insertion).
	 */
	private boolean endsAtLineBreak() {
		// Callers check position > start, so a previous token always exists. The statement ends
		// only if the previous token can end an expression and the current one can start a new
		// one: 'a = b' then '(c)' on the next line continues, while 'a = b' then 'c = d' splits
		// before c.
		if (tokens.get(position).getLineNumber() == tokens.get(position - 1).getLineNumber()) {
			return false;
		}
		ETokenType previous = lookahead(-1);
		ETokenType current = lookahead(0);
		boolean previousCanEnd = previous.getTokenClass() == ETokenClass.IDENTIFIER
				|| previous.getTokenClass() == ETokenClass.LITERAL || previous == ETokenType.RPAREN
				|| previous == ETokenType.RBRACK || previous == ETokenType.RBRACE || previous == ETokenType.PLUSPLUS
				|| previous == ETokenType.MINUSMINUS || previous == ETokenType.RETURN || previous == ETokenType.BREAK
				|| previous == ETokenType.CONTINUE || previous == ETokenType.THIS;
		if (!previousCanEnd) {
			return false;
		}
		ETokenClass currentClass = current.getTokenClass();
		return currentClass == ETokenClass.IDENTIFIER || currentClass == ETokenClass.KEYWORD
				|| currentClass == ETokenClass.LITERAL || current == ETokenType.PLUSPLUS
				|| current == ETokenType.MINUSMINUS || current == ETokenType.NOT || current == ETokenType.AT_OPERATOR
				|| current == ETokenType.LBRACE;
	}

	/** Handles a brace inside a statement: lambda body, anonymous class or other braced group. */
	private void handleEmbeddedBlock(ShallowEntity entity) {
		// The token before '{' decides: a lambda body after '->' (outside C++), '=>', a C++
		// capture ']', 'delegate', a lambda or function parameter list, or 'mutable'.
		int start = position;
		ETokenType previous = lookahead(-1);
		if (previous == ETokenType.ARROW && language != ELanguage.CPP || previous == ETokenType.EQGT
				|| previous == ETokenType.RBRACK && language == ELanguage.CPP || previous == ETokenType.DELEGATE
				|| previous == ETokenType.RPAREN && isLambdaParameterList(position - 1)
				|| previous == ETokenType.MUTABLE) {
			ShallowEntity lambda = parseBodyEntity(EShallowEntityType.METHOD, "lambda", null, start);
			if (entity != null) {
				entity.addChild(lambda);
			}
			return;
		}
		// Java 'new Foo<T>(args) {' opens an anonymous class, whose body holds declarations rather
		// than statements.
		if (previous == ETokenType.RPAREN && isAnonymousClassArguments(position - 1)) {
			position++;
			ShallowEntity type = new ShallowEntity(EShallowEntityType.TYPE, "anonymous class", null, tokens, start,
					position);
			parseDeclarationsInto(new ArrayList<>(), type, null);
			closeBlock(type);
			if (entity != null) {
				entity.addChild(type);
			}
			return;
		}
		// JavaScript object literal methods such as 'run() {' are recorded as lambdas too.
		if (language == ELanguage.JAVASCRIPT && previous == ETokenType.RPAREN && isMethodInObjectLiteral(position - 1)) {
			ShallowEntity method = parseBodyEntity(EShallowEntityType.METHOD, "lambda", null, start);
			if (entity != null) {
				entity.addChild(method);
			}
			return;
		}
		// initializer, object literal or switch expression: scan nested lambdas
		position++;
		// Nested braces recurse, so lambdas inside array initializers or object literals are still
		// found; the closing '}' of the group is consumed unless input ended.
		while (!atEnd() && lookahead(0) != ETokenType.RBRACE) {
			if (lookahead(0) == ETokenType.LBRACE) {
				handleEmbeddedBlock(entity);
			} else {
				position++;
			}
		}
		if (!atEnd()) {
			position++;
		}
	}

	/** Returns the index of the parenthesis opening the one closed at the given index (or -1). */
	private int findOpeningParen(int closeIndex) {
		// Walks backwards counting ')' up and '(' down and returns -1 when no match exists.
		int depth = 0;
		for (int i = closeIndex; i >= 0; i--) {
			ETokenType type = typeAt(i);
			if (type == ETokenType.RPAREN) {
				depth++;
			} else if (type == ETokenType.LPAREN) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Returns whether the parentheses closed at the index are parameters of a lambda/function. */
	private boolean isLambdaParameterList(int closeIndex) {
		// Lambda-like parameters follow 'function', 'delegate', a C++ ']' capture list, or
		// 'function name', e.g. 'function f(a) {' inside an expression; a '(' at index 0 cannot
		// qualify.
		int open = findOpeningParen(closeIndex);
		if (open <= 0) {
			return false;
		}
		ETokenType before = typeAt(open - 1);
		if (before == ETokenType.FUNCTION || before == ETokenType.DELEGATE || before == ETokenType.RBRACK
				&& language == ELanguage.CPP) {
			return true;
		}
		return before == ETokenType.IDENTIFIER && open >= 2 && typeAt(open - 2) == ETokenType.FUNCTION;
	}

	/** Returns whether the parentheses closed at the index are arguments of "new X(...)". */
	private boolean isAnonymousClassArguments(int closeIndex) {
		// Java only. Walking left from '(': a generic group is skipped, qualified names are
		// consumed in pairs, and 'new' must precede the first name, e.g. 'new
		// java.util.ArrayList<>() {' matches.
		if (language != ELanguage.JAVA) {
			return false;
		}
		int open = findOpeningParen(closeIndex);
		int i = open - 1;
		if (typeAt(i) == ETokenType.GT) {
			int depth = 0;
			for (; i >= 0; i--) {
				if (typeAt(i) == ETokenType.GT) {
					depth++;
				} else if (typeAt(i) == ETokenType.LT && --depth == 0) {
					i--;
					break;
				}
			}
		}
		while (i >= 2 && typeAt(i) == ETokenType.IDENTIFIER && typeAt(i - 1) == ETokenType.DOT) {
			i -= 2;
		}
		return typeAt(i) == ETokenType.IDENTIFIER && typeAt(i - 1) == ETokenType.NEW;
	}

	/** Returns whether the parentheses closed at the index belong to a method in an object literal. */
	private boolean isMethodInObjectLiteral(int closeIndex) {
		// The name token (identifier or keyword) must follow ',' or '{' or a get, set or async
		// prefix, as in '{ a: 1, run() {' or 'get x() {'.
		int open = findOpeningParen(closeIndex);
		if (open <= 1) {
			return false;
		}
		ETokenType name = typeAt(open - 1);
		ETokenType beforeName = typeAt(open - 2);
		return (name == ETokenType.IDENTIFIER || name != null && name.isKeyword())
				&& (beforeName == ETokenType.COMMA || beforeName == ETokenType.LBRACE || beforeName == ETokenType.GET
						|| beforeName == ETokenType.SET || beforeName == ETokenType.ASYNC);
	}
}
