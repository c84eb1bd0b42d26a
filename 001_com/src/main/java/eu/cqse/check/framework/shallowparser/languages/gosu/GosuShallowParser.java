package eu.cqse.check.framework.shallowparser.languages.gosu;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.ShallowParserBase;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for Gosu: the package, types with their attributes ("var"), constructors, functions and
 * properties, and the statements of their bodies, where "var" declares a local variable. Statements end at the
 * line end or a semicolon.
 */
public class GosuShallowParser extends ShallowParserBase {

	/** The modifiers of declarations. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.STATIC, ETokenType.FINAL, ETokenType.ABSTRACT,
			ETokenType.OVERRIDE);

	/** The keywords of type declarations. */
	private static final Set<ETokenType> TYPE_KEYWORDS = EnumSet.of(ETokenType.CLASS, ETokenType.INTERFACE,
			ETokenType.ENUM, ETokenType.ENHANCEMENT, ETokenType.STRUCTURE);

	/** The keywords of statements with a parenthesized header and a body. */
	private static final Set<ETokenType> HEADER_STATEMENTS = EnumSet.of(ETokenType.IF, ETokenType.WHILE,
			ETokenType.FOR, ETokenType.SWITCH, ETokenType.CATCH, ETokenType.USING);

	/** The keywords of statements with a body only. */
	private static final Set<ETokenType> BODY_STATEMENTS = EnumSet.of(ETokenType.ELSE, ETokenType.TRY,
			ETokenType.FINALLY, ETokenType.DO);

	/** The tokens that end a statement besides the line end. */
	private static final Set<ETokenType> STATEMENT_END = EnumSet.of(ETokenType.SEMICOLON);

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseTopLevelEntities() {
		// Top-level entities go here; nested ones are added to their parent entity instead.
		List<ShallowEntity> result = new ArrayList<>();
		while (!atEnd()) {
			// Both flags are false, so a top-level "var" becomes a global variable. parseInto
			// returns at a closing brace without consuming it, and the step below moves past that
			// brace.
			parseInto(result, null, false, false);
			// stray closing braces at top level are skipped
			if (!atEnd()) {
				position++;
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseFragmentEntities() {
		List<ShallowEntity> result = new ArrayList<>();
		while (!atEnd()) {
			// Fragments are parsed as statements (inMethod true), so a "var" here is a local
			// variable, not an attribute.
			parseInto(result, null, false, true);
			if (!atEnd()) {
				position++;
			}
		}
		return result;
	}

	/**
	 * Parses declarations and statements until a closing brace (not consumed) or the end; inType tells whether they
	 * are members of a type, inMethod whether they are statements of a body.
	 */
	private void parseInto(List<ShallowEntity> result, ShallowEntity parent, boolean inType, boolean inMethod) {
		while (!atEnd() && lookahead(0) != ETokenType.RBRACE) {
			int before = position;
			ShallowEntity entity = parseEntity(inType, inMethod);
			if (parent != null) {
				parent.addChild(entity);
			} else {
				result.add(entity);
			}
			// Guarantees progress when parseEntity consumed nothing; the entity then covers just
			// the skipped token.
			if (position == before) {
				position++;
				entity.setEndTokenIndex(position);
			}
		}
	}

	/** Parses a declaration or statement. */
	private ShallowEntity parseEntity(boolean inType, boolean inMethod) {
		int start = position;
		ETokenType type = lookahead(0);
		if (type == ETokenType.PACKAGE || type == ETokenType.USES) {
			skipLineStatement(STATEMENT_END);
			// Runs after the line is skipped, so the name is the rest of the line without its
			// semicolon; "uses a.b.*" gives "a.b.*".
			String name = readDottedName(start + 1);
			return createEntity(type == ETokenType.PACKAGE ? EShallowEntityType.MODULE : EShallowEntityType.META,
					textAt(start), name, start);
		}
		// The entity starts at the first modifier (start), but its kind is decided by the keyword
		// after all modifiers.
		int keyword = position;
		while (MODIFIERS.contains(typeAt(keyword))) {
			keyword++;
		}
		ETokenType keywordType = typeAt(keyword);
		// The keyword only starts a type if a name follows it.
		if (TYPE_KEYWORDS.contains(keywordType) && typeAt(keyword + 1) == ETokenType.IDENTIFIER) {
			// The header up to the opening brace (such as an extends clause) is skipped.
			position = keyword + 2;
			while (!atEnd() && lookahead(0) != ETokenType.LBRACE) {
				position++;
			}
			return parseBody(EShallowEntityType.TYPE, textAt(keyword), textAt(keyword + 1), start, true);
		}
		if (keywordType == ETokenType.FUNCTION || keywordType == ETokenType.CONSTRUCT
				|| keywordType == ETokenType.PROPERTY) {
			return parseFunction(start, keyword, inType);
		}
		if (keywordType == ETokenType.VAR) {
			String subtype = "local variable";
			EShallowEntityType entityType = EShallowEntityType.STATEMENT;
			// Outside a body, "var" declares an attribute in a type and a global variable at top
			// level.
			if (!inMethod) {
				subtype = inType ? "attribute" : "global variable";
				entityType = EShallowEntityType.ATTRIBUTE;
			}
			position = keyword + 1;
			skipLineStatement(STATEMENT_END);
			return createEntity(entityType, subtype, textAt(keyword + 1), start);
		}
		if (type == ETokenType.LBRACE) {
			return parseBody(EShallowEntityType.STATEMENT, "block", null, start, false);
		}
		if (type == ETokenType.CASE || type == ETokenType.DEFAULT) {
			// A case label ends at its colon; the statements after it become siblings, not
			// children.
			skipLineStatement(EnumSet.of(ETokenType.COLON));
			return createEntity(EShallowEntityType.META, textAt(start), null, start);
		}
		String subtype = textAt(start).toLowerCase(Locale.ROOT);
		// Both tokens are consumed so the "if" is not parsed again as a nested statement.
		if (type == ETokenType.ELSE && lookahead(1) == ETokenType.IF) {
			subtype = "else if";
			position++;
		}
		if (HEADER_STATEMENTS.contains(type) || "else if".equals(subtype)) {
			position++;
			if (lookahead(0) == ETokenType.LPAREN) {
				// The whole parenthesized header is skipped, so line ends or braces inside it do
				// not end the statement.
				position = skipBalanced(position);
			}
			return parseStatementWithBody(subtype, start);
		}
		if (BODY_STATEMENTS.contains(type)) {
			position++;
			ShallowEntity entity = parseStatementWithBody(subtype, start);
			// The trailing "while (...)" of a do loop is absorbed into the do entity, so it is not
			// parsed as a separate loop.
			if (type == ETokenType.DO && lookahead(0) == ETokenType.WHILE) {
				skipLineStatement(STATEMENT_END);
				entity.setEndTokenIndex(position);
			}
			return entity;
		}
		skipLineStatement(STATEMENT_END);
		return createEntity(EShallowEntityType.STATEMENT, "simple statement", textAt(start), start);
	}

	/** Returns the text of the tokens from the given index up to the position (such as "a.b.*"). */
	private String readDottedName(int start) {
		StringBuilder name = new StringBuilder();
		for (int i = start; i < position && typeAt(i) != ETokenType.SEMICOLON; i++) {
			name.append(textAt(i));
		}
		return name.toString();
	}

	/**
	 * Parses a function, constructor ("construct") or property accessor ("property get Name()") whose keyword is at
	 * the given index. A property is no method, so its accessor has no method name.
	 */
	private ShallowEntity parseFunction(int start, int keyword, boolean inType) {
		String subtype = inType ? "method" : "function";
		String name = textAt(keyword + 1);
		if (typeAt(keyword) == ETokenType.CONSTRUCT) {
			subtype = "constructor";
			// A constructor is named by its keyword text.
			name = textAt(keyword);
		} else if (typeAt(keyword) == ETokenType.PROPERTY) {
			// Gives subtypes such as "property get" or "property set".
			subtype = "property " + textAt(keyword + 1);
			name = null;
		}
		position = keyword + 1;
		// Stops at the line end, so a header without parameters does not swallow the next line.
		while (!atEnd() && lookahead(0) != ETokenType.LPAREN && !startsLine(position)) {
			position++;
		}
		if (lookahead(0) == ETokenType.LPAREN) {
			position = skipBalanced(position);
		}
		while (!atEnd() && lookahead(0) != ETokenType.LBRACE && !startsLine(position)) {
			position++;
		}
		if (lookahead(0) == ETokenType.LBRACE) {
			return parseBody(EShallowEntityType.METHOD, subtype, name, start, false);
		}
		// With no brace on the header line, this is a declaration only, such as an interface
		// member.
		return createEntity(EShallowEntityType.METHOD, subtype + " declaration", name, start);
	}

	/** Parses the body of a statement (a block or a single statement) as its children. */
	private ShallowEntity parseStatementWithBody(String subtype, int start) {
		if (lookahead(0) == ETokenType.LBRACE) {
			return parseBody(EShallowEntityType.STATEMENT, subtype, null, start, false);
		}
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, null, tokens, start, position);
		// A body without braces is one statement, parsed as the only child. There is no child at a
		// closing brace or at the end.
		if (!atEnd() && lookahead(0) != ETokenType.RBRACE) {
			entity.addChild(parseEntity(false, true));
		}
		entity.setEndTokenIndex(position);
		return entity;
	}

	/**
	 * Creates an entity whose body starts at the opening brace at the position, parses its members (if inType) or
	 * statements as children and consumes the closing brace (or marks the entity incomplete).
	 */
	private ShallowEntity parseBody(EShallowEntityType type, String subtype, String name, int start,
			boolean inType) {
		position++;
		ShallowEntity entity = new ShallowEntity(type, subtype, name, tokens, start, position);
		// Members of a type are declarations; any other body holds statements. The list argument
		// stays unused because a parent is given.
		parseInto(new ArrayList<>(), entity, inType, !inType);
		closeWith(entity, ETokenType.RBRACE);
		return entity;
	}
}
