package eu.cqse.check.framework.shallowparser.languages.php;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.ShallowParserBase;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for PHP: namespaces, classes, interfaces, traits and enums with their constants, properties and
 * methods, functions and the statements of their bodies. In a function, the first assignment to a variable
 * (other than a parameter) declares it as local variable.
 */
public class PhpShallowParser extends ShallowParserBase {

	/** The modifiers of declarations. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.ABSTRACT, ETokenType.FINAL,
			ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.PRIVATE, ETokenType.STATIC, ETokenType.READONLY,
			ETokenType.VAR);

	/** The keywords of type declarations. */
	private static final Set<ETokenType> TYPE_KEYWORDS = EnumSet.of(ETokenType.CLASS, ETokenType.INTERFACE,
			ETokenType.TRAIT, ETokenType.ENUM);

	/** The keywords of statements with a parenthesized header and a body. */
	private static final Set<ETokenType> HEADER_STATEMENTS = EnumSet.of(ETokenType.IF, ETokenType.ELSEIF,
			ETokenType.WHILE, ETokenType.FOR, ETokenType.FOREACH, ETokenType.SWITCH, ETokenType.CATCH,
			ETokenType.DECLARE);

	/** The keywords of statements with a body only. */
	private static final Set<ETokenType> BODY_STATEMENTS = EnumSet.of(ETokenType.ELSE, ETokenType.TRY,
			ETokenType.FINALLY, ETokenType.DO);

	/** The variables of the function being parsed (parameters and assigned ones), null outside of functions. */
	private Set<String> variables;

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseTopLevelEntities() {
		// Starts with no variable set, so top-level assignments are never classified as local
		// variables and no set survives from an earlier parse.
		variables = null;
		List<ShallowEntity> result = new ArrayList<>();
		while (!atEnd()) {
			parseStatementsInto(result, null, false);
			// stray closing braces at top level are skipped
			if (!atEnd()) {
				// parseStatementsInto stops before a closing brace without consuming it, so at top
				// level the brace must be skipped here or the loop would never advance.
				position++;
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseFragmentEntities() {
		return parseTopLevelEntities();
	}

	/** Parses statements (or members of a type) until a closing brace (not consumed) or the end. */
	private void parseStatementsInto(List<ShallowEntity> result, ShallowEntity parent, boolean inType) {
		while (!atEnd() && lookahead(0) != ETokenType.RBRACE) {
			int before = position;
			ShallowEntity entity = parseStatement(inType);
			if (entity != null && parent != null) {
				parent.addChild(entity);
			} else if (entity != null) {
				result.add(entity);
			}
			// Guarantees progress: a token that no branch of parseStatement consumes is skipped
			// instead of being parsed again forever.
			if (position == before) {
				position++;
			}
		}
	}

	/** Parses one statement, declaration or member (of a type if inType). */
	private ShallowEntity parseStatement(boolean inType) {
		int start = position;
		ETokenType type = lookahead(0);
		// Both "<?" and "?>" become a "php tag" entity; for "<?php" the following name token is
		// consumed as well.
		if (type == ETokenType.LT && lookahead(1) == ETokenType.QUESTION
				|| type == ETokenType.QUESTION && lookahead(1) == ETokenType.GT) {
			position += 2;
			if (type == ETokenType.LT && "php".equalsIgnoreCase(textAt(position))) {
				position++;
			}
			return createEntity(EShallowEntityType.META, "php tag", null, start);
		}
		if (type == ETokenType.LBRACE) {
			return parseBody(EShallowEntityType.STATEMENT, "block", null, start, false);
		}
		// "namespace\Foo" is a relative name inside an expression, not a namespace declaration.
		if (type == ETokenType.NAMESPACE && lookahead(1) != ETokenType.BACKSLASH) {
			return parseNamespace(start);
		}
		// The label flag lets case and default labels end at their colon; a use statement normally
		// ends at its semicolon.
		if (type == ETokenType.USE || type == ETokenType.CASE || type == ETokenType.DEFAULT) {
			skipToStatementEnd(true);
			return createEntity(EShallowEntityType.META, textAt(start).toLowerCase(Locale.ROOT), null, start);
		}
		// Skips leading modifiers to find the keyword, e.g. "final public function f" puts the
		// keyword at start + 2.
		int keyword = position;
		while (MODIFIERS.contains(typeAt(keyword))) {
			keyword++;
		}
		ETokenType keywordType = typeAt(keyword);
		if (TYPE_KEYWORDS.contains(keywordType) && isName(keyword + 1)) {
			position = keyword + 2;
			// Skips extends and implements clauses up to the opening brace of the type body.
			while (!atEnd() && lookahead(0) != ETokenType.LBRACE) {
				position++;
			}
			return parseBody(EShallowEntityType.TYPE, textAt(keyword).toLowerCase(Locale.ROOT), textAt(keyword + 1),
					start, true);
		}
		// Also matches by-reference functions "function &f"; a closure "function (" has no name
		// here and falls through to a simple statement.
		if (keywordType == ETokenType.FUNCTION && (isName(keyword + 1)
				|| typeAt(keyword + 1) == ETokenType.AND && isName(keyword + 2))) {
			return parseFunction(start, keyword, inType);
		}
		// Inside a type, modifiers not followed by a type or function keyword introduce a
		// property, e.g. "public $x = 1;".
		if (keywordType == ETokenType.CONST || inType && keyword > start) {
			return parseAttribute(start, keywordType == ETokenType.CONST ? "constant" : "attribute");
		}
		// "else if" is parsed as one entity so the if does not become a nested child of an else.
		if (type == ETokenType.ELSE && lookahead(1) == ETokenType.IF) {
			position += 2;
			return parseHeaderStatement("else if", start);
		}
		if (HEADER_STATEMENTS.contains(type)) {
			position++;
			return parseHeaderStatement(textAt(start).toLowerCase(Locale.ROOT), start);
		}
		if (BODY_STATEMENTS.contains(type)) {
			position++;
			ShallowEntity entity = parseStatementWithBody(textAt(start).toLowerCase(Locale.ROOT), start);
			// The trailing "while (...);" of a do loop belongs to the do entity, so its end index
			// is moved past it.
			if (type == ETokenType.DO && lookahead(0) == ETokenType.WHILE) {
				skipToStatementEnd(false);
				entity.setEndTokenIndex(position);
			}
			return entity;
		}
		String subtype = "simple statement";
		String name = textAt(start);
		// Only the first assignment counts because add returns false for parameters and variables
		// assigned earlier: in "$x = 1; $x = 2;" only the first is a local variable.
		if (variables != null && type == ETokenType.IDENTIFIER && lookahead(1) == ETokenType.EQ
				&& !"$this".equals(name) && variables.add(name)) {
			subtype = "local variable";
		}
		skipToStatementEnd(false);
		return createEntity(EShallowEntityType.STATEMENT, subtype, name, start);
	}

	/** Returns whether the token at the index can be the name of a declaration (an identifier or a keyword). */
	private boolean isName(int index) {
		ETokenType type = typeAt(index);
		return type != null && (type.isIdentifier() || type.isKeyword());
	}

	/** Parses a namespace declaration (for the rest of the file or with a body). */
	private ShallowEntity parseNamespace(int start) {
		position++;
		StringBuilder name = new StringBuilder();
		while (!atEnd() && lookahead(0) != ETokenType.SEMICOLON && lookahead(0) != ETokenType.LBRACE) {
			name.append(textAt(position));
			position++;
		}
		if (lookahead(0) == ETokenType.LBRACE) {
			return parseBody(EShallowEntityType.MODULE, "namespace", name.toString(), start, false);
		}
		skipToStatementEnd(false);
		return createEntity(EShallowEntityType.MODULE, "namespace", name.toString(), start);
	}

	/**
	 * Parses a function or method whose keyword is at the given index; its parameters are the first variables of
	 * its body.
	 */
	private ShallowEntity parseFunction(int start, int keyword, boolean inType) {
		position = keyword + 1;
		if (lookahead(0) == ETokenType.AND) {
			position++;
		}
		String name = textAt(position);
		String subtype = inType ? "method" : "function";
		if ("__construct".equalsIgnoreCase(name)) {
			subtype = "constructor";
		} else if ("__destruct".equalsIgnoreCase(name)) {
			subtype = "destructor";
		}
		position++;
		// Each function gets its own variable set; the enclosing one is restored afterwards so
		// nested functions do not leak variables outward.
		Set<String> outerVariables = variables;
		variables = new HashSet<>();
		if (lookahead(0) == ETokenType.LPAREN) {
			int end = skipBalanced(position);
			for (int i = position; i < end; i++) {
				// Every variable in the parameter list counts, including any that appear in
				// default values.
				if (typeAt(i) == ETokenType.IDENTIFIER && textAt(i).startsWith("$")) {
					variables.add(textAt(i));
				}
			}
			position = end;
		}
		// Skips a return type such as ": int" up to the body, or up to the semicolon of an
		// abstract or interface method.
		while (!atEnd() && lookahead(0) != ETokenType.LBRACE && lookahead(0) != ETokenType.SEMICOLON) {
			position++;
		}
		ShallowEntity function;
		if (lookahead(0) == ETokenType.LBRACE) {
			function = parseBody(EShallowEntityType.METHOD, subtype, name, start, false);
		} else {
			skipToStatementEnd(false);
			function = createEntity(EShallowEntityType.METHOD, subtype + " declaration", name, start);
		}
		variables = outerVariables;
		return function;
	}

	/**
	 * Parses a constant or property declaration: a constant is named by the last name before its value, a
	 * property by its variable.
	 */
	private ShallowEntity parseAttribute(int start, String subtype) {
		String name = null;
		while (!atEnd() && lookahead(0) != ETokenType.EQ && lookahead(0) != ETokenType.SEMICOLON
				&& lookahead(0) != ETokenType.COMMA) {
			// Once a variable name has been taken it is kept; before that, the last identifier
			// wins. So "const MAX = 1" yields MAX and "public Foo $x" yields $x.
			if (lookahead(0) == ETokenType.IDENTIFIER && (name == null || !name.startsWith("$"))) {
				name = textAt(position);
			}
			position++;
		}
		// Stops at the first comma as well, so "public $a, $b;" gives one entity named $a covering
		// the whole statement.
		skipToStatementEnd(false);
		return createEntity(EShallowEntityType.ATTRIBUTE, subtype, name, start);
	}

	/** Parses a statement with a parenthesized header (if, while, foreach, ...) and its body. */
	private ShallowEntity parseHeaderStatement(String subtype, int start) {
		if (lookahead(0) == ETokenType.LPAREN) {
			position = skipBalanced(position);
		}
		return parseStatementWithBody(subtype, start);
	}

	/** Parses the body of a statement (a block or a single statement) as its children. */
	private ShallowEntity parseStatementWithBody(String subtype, int start) {
		if (lookahead(0) == ETokenType.LBRACE) {
			return parseBody(EShallowEntityType.STATEMENT, subtype, null, start, false);
		}
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, null, tokens, start, position);
		if (lookahead(0) == ETokenType.SEMICOLON) {
			position++;
		} else if (!atEnd() && lookahead(0) != ETokenType.RBRACE) {
			// A body without braces becomes the only child, e.g. "if ($a) foo();"; a lone
			// semicolon is an empty body.
			entity.addChild(parseStatement(false));
		}
		entity.setEndTokenIndex(position);
		return entity;
	}

	/**
	 * Creates an entity whose body starts at the opening brace at the position, parses its statements (or members
	 * if inType) as children and consumes the closing brace (or marks the entity incomplete).
	 */
	private ShallowEntity parseBody(EShallowEntityType type, String subtype, String name, int start,
			boolean inType) {
		position++;
		ShallowEntity entity = new ShallowEntity(type, subtype, name, tokens, start, position);
		parseStatementsInto(new ArrayList<>(), entity, inType);
		closeWith(entity, ETokenType.RBRACE);
		return entity;
	}

	/**
	 * Moves the position after the semicolon ending the statement (or before a closing brace or "?&gt;"); bracketed
	 * parts are skipped whole. A label ends at its colon, too.
	 */
	private void skipToStatementEnd(boolean label) {
		while (!atEnd()) {
			ETokenType type = lookahead(0);
			if (type == ETokenType.SEMICOLON || label && type == ETokenType.COLON) {
				position++;
				return;
			}
			// Stops before "?>" so the closing tag is parsed as its own tag entity.
			if (type == ETokenType.RBRACE || type == ETokenType.QUESTION && lookahead(1) == ETokenType.GT) {
				return;
			}
			// Skipping brackets whole keeps semicolons inside closures or for headers from ending
			// the statement.
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				position = skipBalanced(position);
			} else {
				position++;
			}
		}
	}
}
