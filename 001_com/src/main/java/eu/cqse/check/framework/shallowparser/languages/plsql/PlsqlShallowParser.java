/*
 * Builds a tree of shallow entities from a PL/SQL token stream using the single shared cursor
 * `position`, which every helper reads and advances. `parseTopLevelUnit` dispatches on CREATE
 * heads, DECLARE/BEGIN blocks, bare subprograms or plain SQL. Packages, subprograms and blocks
 * read declarations with `parseDeclarations` and then a BEGIN ... END body with `parseBeginEnd`,
 * which recurses through `parseStatementsInto` into loops, CASE, IF chains and nested blocks. A
 * statement list stops at END, EXCEPTION, ELSIF, ELSE or WHEN without consuming it, so the
 * construct that owns the list consumes its closing END through `closeEnd` or `closeCompound`,
 * which mark the entity incomplete when that END is missing. Every driving loop forces the cursor
 * one token forward when a pass consumed nothing.
 */
package eu.cqse.check.framework.shallowparser.languages.plsql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.ShallowParserBase;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for PL/SQL: packages, procedures, functions, triggers, anonymous blocks and their
 * statements (IF/ELSIF/ELSE, loops, CASE, nested blocks and exception handlers).
 */
public class PlsqlShallowParser extends ShallowParserBase {

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseTopLevelEntities() {
		List<ShallowEntity> result = new ArrayList<>();
		while (!atEnd()) {
			int before = position;
			ShallowEntity entity = parseTopLevelUnit();
			if (entity != null) {
				result.add(entity);
			}
			// If a pass consumed nothing, step over one token so that the loop always ends.
			if (position == before) {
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
			int before = position;
			// A null parent makes the statements go straight into `result`. A stray END, ELSE or
			// WHEN stops the list without being consumed, and the check below steps past it.
			parseStatementsInto(result, null);
			if (position == before) {
				position++;
			}
		}
		return result;
	}

	/** Returns the lower case text of the token at the index (or empty string). */
	private String lowerTextAt(int index) {
		String text = textAt(index);
		if (text == null) {
			// Returning an empty string instead of null lets the result be used directly as an
			// entity subtype or name.
			return "";
		}
		return text.toLowerCase(Locale.ROOT);
	}

	/** Skips to the next semicolon (included). */
	private void skipStatement() {
		// If no semicolon remains, this runs to the end of the input.
		while (!atEnd() && lookahead(0) != ETokenType.SEMICOLON) {
			position++;
		}
		if (!atEnd()) {
			position++;
		}
	}

	/** Skips a "/" line that ends a unit in SQL*Plus scripts. */
	private void skipSlash() {
		// Consumes every consecutive DIV token at the cursor, so repeated slashes are skipped
		// together.
		while (lookahead(0) == ETokenType.DIV) {
			position++;
		}
	}

	/** Reads a possibly qualified (schema.name) name at the current position. */
	private String readName() {
		StringBuilder name = new StringBuilder();
		// Accepts identifiers or string literals. A keyword is accepted only as the first part,
		// and only if it is not IS or AS and is not followed by "(". The loop continues only
		// across dots, so "hr . emp_pkg IS" yields "hr.emp_pkg" and leaves the cursor at IS.
		while (!atEnd() && (lookahead(0) == ETokenType.IDENTIFIER || lookahead(0) == ETokenType.STRING_LITERAL
				|| lookahead(0).isKeyword() && name.length() == 0 && lookahead(1) != ETokenType.LPAREN
						&& lookahead(0) != ETokenType.IS && lookahead(0) != ETokenType.AS)) {
			name.append(textAt(position));
			position++;
			if (lookahead(0) == ETokenType.DOT) {
				name.append('.');
				position++;
			} else {
				break;
			}
		}
		return name.toString();
	}

	/** Parses a top level unit (CREATE statement, anonymous block or SQL statement). */
	private ShallowEntity parseTopLevelUnit() {
		skipSlash();
		if (atEnd()) {
			return null;
		}
		int start = position;
		if (lookahead(0) == ETokenType.CREATE) {
			// Looks past CREATE without moving the cursor. For "CREATE OR REPLACE EDITIONABLE
			// PACKAGE BODY x", OR REPLACE and EDITIONABLE are skipped and `i` lands on PACKAGE
			// four tokens after `start`.
			int i = position + 1;
			if (typeAt(i) == ETokenType.OR && typeAt(i + 1) == ETokenType.REPLACE) {
				i += 2;
			}
			while (typeAt(i) == ETokenType.IDENTIFIER && ("editionable".equalsIgnoreCase(textAt(i))
					|| "noneditionable".equalsIgnoreCase(textAt(i)))) {
				i++;
			}
			ETokenType kind = typeAt(i);
			if (kind == ETokenType.PACKAGE || kind == ETokenType.TYPE) {
				// The cursor moves to the object kind, but `start` stays at CREATE, so the entity
				// covers the whole head.
				position = i;
				return parsePackage(start);
			}
			if (kind == ETokenType.PROCEDURE || kind == ETokenType.FUNCTION) {
				position = i;
				return parseSubprogram(start);
			}
			if (kind == ETokenType.TRIGGER) {
				// Skips the trigger name, then the timing, event and table clauses up to DECLARE
				// or BEGIN, so the trigger is parsed like an anonymous block.
				position = i + 1;
				String name = readName();
				while (!atEnd() && lookahead(0) != ETokenType.DECLARE && lookahead(0) != ETokenType.BEGIN) {
					position++;
				}
				return parseBlockBody(start, EShallowEntityType.METHOD, "trigger", name);
			}
		}
		if (lookahead(0) == ETokenType.DECLARE || lookahead(0) == ETokenType.BEGIN) {
			return parseBlockBody(start, EShallowEntityType.METHOD, "anonymous block", null);
		}
		if (lookahead(0) == ETokenType.PROCEDURE || lookahead(0) == ETokenType.FUNCTION) {
			return parseSubprogram(start);
		}
		// Anything else, such as a CREATE TABLE or a plain SQL statement, becomes a simple
		// statement named after its lower-cased first token.
		skipStatement();
		return createEntity(EShallowEntityType.STATEMENT, "simple statement", lowerTextAt(start), start);
	}

	/** Parses a package (or type) specification or body; the position is at PACKAGE/TYPE. */
	private ShallowEntity parsePackage(int start) {
		// The subtype is "package" or "type", with " body" appended when BODY follows.
		String subtype = lowerTextAt(position);
		position++;
		if (lookahead(0) == ETokenType.BODY) {
			subtype += " body";
			position++;
		}
		String name = readName();
		while (!atEnd() && lookahead(0) != ETokenType.IS && lookahead(0) != ETokenType.AS
				&& lookahead(0) != ETokenType.SEMICOLON) {
			position++;
		}
		// A semicolon before IS/AS means the unit has no body, so it ends here as a bodiless TYPE
		// entity.
		if (lookahead(0) == ETokenType.SEMICOLON) {
			position++;
			return createEntity(EShallowEntityType.TYPE, subtype, name, start);
		}
		// Consumes IS or AS.
		position++;
		// Only an object type specification takes this path and is skipped to the next semicolon
		// without members. A "type body" falls through and is parsed like a package body.
		if ("type".equals(subtype)) {
			skipStatement();
			return createEntity(EShallowEntityType.TYPE, subtype, name, start);
		}
		// The end index is provisional; `closeEnd` sets the final value.
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.TYPE, subtype, name, tokens, start, position);
		parseDeclarations(entity);
		// A package body's initialization section becomes a METHOD child. Its statement list stops
		// at the package's END, which `closeEnd` then consumes.
		if (lookahead(0) == ETokenType.BEGIN) {
			int beginStart = position;
			position++;
			ShallowEntity initialization = new ShallowEntity(EShallowEntityType.METHOD, "initialization", null,
					tokens, beginStart, position);
			parseStatementsInto(new ArrayList<>(), initialization);
			initialization.setEndTokenIndex(position);
			entity.addChild(initialization);
		}
		closeEnd(entity);
		skipSlash();
		return entity;
	}

	/** Consumes "END [name];" or marks the entity incomplete. */
	private void closeEnd(ShallowEntity entity) {
		if (lookahead(0) == ETokenType.END) {
			// Consumes END, the optional unit name and the semicolon.
			skipStatement();
		} else {
			entity.setIncomplete();
		}
		entity.setEndTokenIndex(position);
	}

	/** Parses declarations up to BEGIN or END (not consumed). */
	private void parseDeclarations(ShallowEntity parent) {
		// BEGIN and END are left for the caller. Every branch consumes at least one token unless
		// the input has ended, so the loop always advances.
		while (!atEnd() && lookahead(0) != ETokenType.BEGIN && lookahead(0) != ETokenType.END) {
			int start = position;
			ETokenType type = lookahead(0);
			if (type == ETokenType.PROCEDURE || type == ETokenType.FUNCTION) {
				parent.addChild(parseSubprogram(start));
				continue;
			}
			if (type == ETokenType.PRAGMA) {
				skipStatement();
				parent.addChild(createEntity(EShallowEntityType.META, "pragma", null, start));
				continue;
			}
			String subtype = "variable";
			String name = textAt(start);
			// For CURSOR, TYPE and SUBTYPE, the keyword is the subtype and the next token is the
			// name. Otherwise the first token is the name and the second decides the subtype: "e
			// EXCEPTION;" is an exception, "c CONSTANT NUMBER := 1;" is a constant, and anything
			// else is a variable.
			if (type == ETokenType.CURSOR || type == ETokenType.TYPE || type == ETokenType.SUBTYPE) {
				subtype = lowerTextAt(start);
				name = textAt(start + 1);
			} else if (typeAt(start + 1) == ETokenType.EXCEPTION) {
				subtype = "exception";
			} else if (typeAt(start + 1) == ETokenType.CONSTANT) {
				subtype = "constant";
			}
			skipStatement();
			parent.addChild(createEntity(EShallowEntityType.ATTRIBUTE, subtype, name, start));
		}
	}

	/** Parses a procedure or function; the position is at PROCEDURE/FUNCTION. */
	private ShallowEntity parseSubprogram(int start) {
		String subtype = lowerTextAt(position);
		position++;
		String name = readName();
		// Paren depth keeps IS, AS or a semicolon inside the parameter list from ending the head.
		// "FUNCTION f(a NUMBER) RETURN NUMBER IS" stops at IS with depth 0.
		int depth = 0;
		while (!atEnd()) {
			ETokenType type = lookahead(0);
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (depth == 0 && (type == ETokenType.IS || type == ETokenType.AS || type == ETokenType.SEMICOLON)) {
				break;
			}
			position++;
		}
		// A semicolon, or the end of input, marks a forward declaration or a specification entry,
		// with a subtype such as "function declaration".
		if (atEnd() || lookahead(0) == ETokenType.SEMICOLON) {
			if (!atEnd()) {
				position++;
			}
			return createEntity(EShallowEntityType.METHOD, subtype + " declaration", name, start);
		}
		position++;
		// EXTERNAL or LANGUAGE after IS/AS marks a call specification, which has no body.
		if ("external".equalsIgnoreCase(textAt(position))
				|| "language".equalsIgnoreCase(textAt(position))) {
			skipStatement();
			return createEntity(EShallowEntityType.METHOD, subtype + " declaration", name, start);
		}
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.METHOD, subtype, name, tokens, start, position);
		parseDeclarations(entity);
		parseBeginEnd(entity);
		skipSlash();
		return entity;
	}

	/** Parses a block (DECLARE ... BEGIN ... END;) as entity of the given type. */
	private ShallowEntity parseBlockBody(int start, EShallowEntityType type, String subtype, String name) {
		// DECLARE is consumed so that declarations start at the next token. For a plain BEGIN
		// block, `parseDeclarations` sees BEGIN at once and adds nothing.
		if (lookahead(0) == ETokenType.DECLARE) {
			position++;
		}
		ShallowEntity entity = new ShallowEntity(type, subtype, name, tokens, start, position);
		parseDeclarations(entity);
		parseBeginEnd(entity);
		skipSlash();
		return entity;
	}

	/** Parses "BEGIN statements [EXCEPTION handlers] END [name];" into the entity. */
	private void parseBeginEnd(ShallowEntity entity) {
		// Without BEGIN, for example when declarations end directly at END, only the closing END
		// is handled.
		if (lookahead(0) != ETokenType.BEGIN) {
			closeEnd(entity);
			return;
		}
		position++;
		parseStatementsInto(new ArrayList<>(), entity);
		// The statement list stopped at EXCEPTION. All WHEN handlers are grouped under one
		// "exception" STATEMENT child, each handler as an "exception handler".
		if (lookahead(0) == ETokenType.EXCEPTION) {
			int exceptionStart = position;
			position++;
			ShallowEntity handlers = new ShallowEntity(EShallowEntityType.STATEMENT, "exception", null, tokens,
					exceptionStart, position);
			parseWhenBranches(handlers, "exception handler");
			handlers.setEndTokenIndex(position);
			entity.addChild(handlers);
		}
		closeEnd(entity);
	}

	/** Parses WHEN ... THEN branches (exception handlers or CASE branches) into the parent. */
	private void parseWhenBranches(ShallowEntity parent, String subtype) {
		// An ELSE branch gets the subtype "else" and has no condition to skip.
		while (lookahead(0) == ETokenType.WHEN || lookahead(0) == ETokenType.ELSE) {
			int start = position;
			String branchSubtype = subtype;
			if (lookahead(0) == ETokenType.ELSE) {
				branchSubtype = "else";
				position++;
			} else {
				// Skips the WHEN condition up to THEN, and the next step consumes THEN.
				while (!atEnd() && lookahead(0) != ETokenType.THEN) {
					position++;
				}
				position++;
			}
			ShallowEntity branch = new ShallowEntity(EShallowEntityType.STATEMENT, branchSubtype, null, tokens, start,
					position);
			// The branch body stops at the next WHEN, ELSE or END, which the loop condition or the
			// caller then examines.
			parseStatementsInto(new ArrayList<>(), branch);
			branch.setEndTokenIndex(position);
			parent.addChild(branch);
		}
	}

	/** Returns whether the current token ends a statement list. */
	private boolean atStatementListEnd() {
		ETokenType type = lookahead(0);
		// WHEN and ELSE end CASE branches and handlers, while ELSIF and ELSE end IF parts.
		return type == ETokenType.END || type == ETokenType.EXCEPTION || type == ETokenType.ELSIF
				|| type == ETokenType.ELSE || type == ETokenType.WHEN;
	}

	/** Parses statements up to the end of the statement list. */
	private void parseStatementsInto(List<ShallowEntity> result, ShallowEntity parent) {
		while (!atEnd() && !atStatementListEnd()) {
			int before = position;
			List<ShallowEntity> statements;
			// An IF yields several sibling entities (if, elsif, else); every other statement
			// yields exactly one.
			if (lookahead(0) == ETokenType.IF) {
				statements = parseIf(position);
			} else {
				statements = Collections.singletonList(parseStatement());
			}
			for (ShallowEntity statement : statements) {
				if (parent != null) {
					parent.addChild(statement);
				} else {
					result.add(statement);
				}
			}
			if (position == before) {
				position++;
			}
		}
	}

	/** Parses one statement other than IF. */
	private ShallowEntity parseStatement() {
		int start = position;
		ETokenType type = lookahead(0);
		// The label "<<name>>" is scanned as LSHIFT ... RSHIFT, and the token right after "<<" is
		// taken as the label's name.
		if (type == ETokenType.LSHIFT) {
			// label <<name>>
			while (!atEnd() && lookahead(0) != ETokenType.RSHIFT) {
				position++;
			}
			// Steps past ">>".
			position++;
			return createEntity(EShallowEntityType.META, "label", textAt(start + 1), start);
		}
		if (type == ETokenType.LOOP || type == ETokenType.FOR || type == ETokenType.WHILE) {
			return parseLoop(start);
		}
		if (type == ETokenType.CASE) {
			// The selector is skipped up to the first WHEN, so simple and searched CASE are
			// handled alike.
			position++;
			while (!atEnd() && lookahead(0) != ETokenType.WHEN) {
				position++;
			}
			ShallowEntity entity = new ShallowEntity(EShallowEntityType.STATEMENT, "case", null, tokens, start,
					position);
			parseWhenBranches(entity, "when");
			// The CASE entity is complete only if it ends in END CASE.
			closeCompound(entity, ETokenType.CASE);
			return entity;
		}
		if (type == ETokenType.DECLARE || type == ETokenType.BEGIN) {
			return parseBlockBody(start, EShallowEntityType.STATEMENT, "block", null);
		}
		skipStatement();
		return createEntity(EShallowEntityType.STATEMENT, "simple statement", lowerTextAt(start), start);
	}

	/** Consumes "END IF;", "END LOOP [label];" or "END CASE;". */
	private void closeCompound(ShallowEntity entity, ETokenType qualifier) {
		// Requires END followed by the given keyword; skipStatement then also consumes an optional
		// label such as in "END LOOP outer;".
		if (lookahead(0) == ETokenType.END && lookahead(1) == qualifier) {
			skipStatement();
		} else {
			entity.setIncomplete();
		}
		entity.setEndTokenIndex(position);
	}

	/** Parses a loop (LOOP, FOR ... LOOP, WHILE ... LOOP). */
	private ShallowEntity parseLoop(int start) {
		String subtype = lowerTextAt(start);
		// Skips a FOR or WHILE header up to LOOP.
		while (!atEnd() && lookahead(0) != ETokenType.LOOP && lookahead(0) != ETokenType.SEMICOLON) {
			position++;
		}
		// A semicolon before LOOP means no loop body, so the statement becomes a simple statement
		// named after its first keyword.
		if (lookahead(0) == ETokenType.SEMICOLON) {
			position++;
			return createEntity(EShallowEntityType.STATEMENT, "simple statement", subtype, start);
		}
		position++;
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, null, tokens, start, position);
		parseStatementsInto(new ArrayList<>(), entity);
		closeCompound(entity, ETokenType.LOOP);
		return entity;
	}

	/**
	 * Parses IF ... THEN ... [ELSIF ... THEN ...] [ELSE ...] END IF; into sibling statements "if",
	 * "elsif" and "else"; the last one includes the END IF.
	 */
	private List<ShallowEntity> parseIf(int start) {
		ShallowEntity previous = null;
		String subtype = "if";
		int partStart = start;
		List<ShallowEntity> parts = new ArrayList<>();
		while (true) {
			// The ELSE part has no condition, so there is no scan for THEN. The step that follows
			// consumes THEN, or ELSE itself.
			if (!"else".equals(subtype)) {
				while (!atEnd() && lookahead(0) != ETokenType.THEN) {
					position++;
				}
			}
			position++;
			ShallowEntity part = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, null, tokens, partStart,
					position);
			parseStatementsInto(new ArrayList<>(), part);
			part.setEndTokenIndex(position);
			parts.add(part);
			previous = part;
			// For "IF a THEN x; ELSIF b THEN y; ELSE z; END IF;" this loop yields three parts:
			// "if", "elsif" and "else". Each new part starts at its ELSIF or ELSE keyword.
			if (lookahead(0) == ETokenType.ELSIF || lookahead(0) == ETokenType.ELSE) {
				subtype = lowerTextAt(position);
				partStart = position;
				continue;
			}
			break;
		}
		// Only the last part is extended past END IF; earlier parts end where the next keyword
		// begins.
		closeCompound(previous, ETokenType.IF);
		return parts;
	}
}
