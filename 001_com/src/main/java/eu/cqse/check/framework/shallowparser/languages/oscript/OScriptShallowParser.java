package eu.cqse.check.framework.shallowparser.languages.oscript;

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
 * Shallow parser for OScript: the package, objects with their features and functions, and the statements of
 * function bodies. Blocks end with "end" (a repeat loop with its "until" line), statements at the line end. A
 * statement of a type and a name ("Integer count = 0") declares a local variable.
 */
public class OScriptShallowParser extends ShallowParserBase {

	/** The modifiers of declarations. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PRIVATE,
			ETokenType.OVERRIDE);

	/** The keywords of statements whose block ends with "end" (the cases of a switch are such blocks, too). */
	private static final Set<ETokenType> BLOCK_STATEMENTS = EnumSet.of(ETokenType.IF, ETokenType.FOR,
			ETokenType.WHILE, ETokenType.SWITCH, ETokenType.CASE, ETokenType.DEFAULT);

	/** No token ends a statement besides the line end. */
	private static final Set<ETokenType> NO_STATEMENT_END = EnumSet.noneOf(ETokenType.class);

	/** The keywords that end a list of statements. */
	private static final Set<ETokenType> LIST_ENDS = EnumSet.of(ETokenType.END, ETokenType.ELSEIF, ETokenType.ELSE,
			ETokenType.UNTIL);

	/** Whether a list of top-level statements ends before a function declaration. */
	private boolean stopAtFunctions;

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseTopLevelEntities() {
		List<ShallowEntity> result = new ArrayList<>();
		// Declarations at file level; an "end" there does not stop the loop but is skipped.
		parseDeclarationsInto(result, null);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseFragmentEntities() {
		List<ShallowEntity> result = new ArrayList<>();
		while (!atEnd()) {
			// stopAtFunctions is false here, so function headers in a fragment are parsed as
			// simple statements.
			parseStatementsInto(result, null);
			// a stray "end" or clause is skipped
			if (!atEnd()) {
				position++;
			}
		}
		return result;
	}

	/**
	 * Parses the declarations of a file (without object) or of an object (its features and functions) up to the
	 * "end" of the object (not consumed) or the end of the tokens.
	 */
	private void parseDeclarationsInto(List<ShallowEntity> result, ShallowEntity object) {
		while (!atEnd() && (object == null || lookahead(0) != ETokenType.END)) {
			int start = position;
			int keyword = position;
			while (MODIFIERS.contains(typeAt(keyword))) {
				keyword++;
			}
			ShallowEntity entity = null;
			if (lookahead(0) == ETokenType.PACKAGE) {
				entity = parseNamedLine(EShallowEntityType.MODULE, "package", start + 1);
			} else if (object == null && "object".equalsIgnoreCase(textAt(keyword))
					&& (keyword > start || typeAt(keyword + 2) == ETokenType.INHERITS)) {
				entity = parseNamedLine(EShallowEntityType.TYPE, "object", keyword + 1);
				// Null result: the members are added to the object as children.
				parseDeclarationsInto(null, entity);
				if (lookahead(0) == ETokenType.END) {
					position++;
				}
				entity.setEndTokenIndex(position);
			} else if (typeAt(keyword) == ETokenType.FUNCTION) {
				entity = parseFunction(start, keyword);
			} else if (object != null) {
				skipLineStatement(NO_STATEMENT_END);
				String name = null;
				// A feature is named by the last identifier before "="; "Integer count = 0" gives
				// "count".
				for (int i = start; i < position && typeAt(i) != ETokenType.EQ; i++) {
					if (typeAt(i) == ETokenType.IDENTIFIER) {
						name = textAt(i);
					}
				}
				if (position > start) {
					entity = createEntity(EShallowEntityType.ATTRIBUTE, "attribute", name, start);
				}
			} else {
				// Top-level statements must stop before a function so that it is parsed as a
				// declaration; the flag is reset right after.
				stopAtFunctions = true;
				parseStatementsInto(result, null);
				stopAtFunctions = false;
			}
			if (entity != null && object != null) {
				object.addChild(entity);
			} else if (entity != null) {
				result.add(entity);
			}
			// a stray "end" or clause is skipped
			if (position == start) {
				position++;
			}
		}
	}

	/**
	 * Parses the line of a package or object declaration, named by its tokens from the given index up to
	 * "inherits" or the line end (such as "ABC::Util" or "#'Order Book'#").
	 */
	private ShallowEntity parseNamedLine(EShallowEntityType type, String subtype, int nameStart) {
		int start = position;
		StringBuilder name = new StringBuilder();
		// Name tokens are joined without spaces and stop at the line end or "inherits".
		for (int i = nameStart; i < tokens.size() && !startsLine(i) && typeAt(i) != ETokenType.INHERITS; i++) {
			name.append(textAt(i));
		}
		skipLineStatement(NO_STATEMENT_END);
		return new ShallowEntity(type, subtype, name.toString(), tokens, start, position);
	}

	/** Parses a function whose keyword is at the given index, named by the identifier before its parameters. */
	private ShallowEntity parseFunction(int start, int keyword) {
		position = keyword;
		skipLineStatement(NO_STATEMENT_END);
		String name = null;
		// The name is the last token before "(", of any token type.
		for (int i = keyword + 1; i < position && typeAt(i) != ETokenType.LPAREN; i++) {
			name = textAt(i);
		}
		ShallowEntity function = new ShallowEntity(EShallowEntityType.METHOD, "function", name, tokens, start,
				position);
		parseStatementsInto(new ArrayList<>(), function);
		closeWith(function, ETokenType.END);
		return function;
	}

	/** Parses statements up to the end of their list ("end", a clause, "until" or the end of the tokens). */
	private void parseStatementsInto(List<ShallowEntity> result, ShallowEntity parent) {
		while (!atEnd() && !LIST_ENDS.contains(lookahead(0))
				&& !(stopAtFunctions && parent == null && startsFunction(position))) {
			int start = position;
			ETokenType type = lookahead(0);
			if (BLOCK_STATEMENTS.contains(type)) {
				parseBlockInto(result, parent);
				continue;
			}
			if (type == ETokenType.REPEAT) {
				ShallowEntity loop = parseClause();
				// The loop ends with "until"; the rest of the until line is then skipped and
				// included in the loop.
				closeWith(loop, ETokenType.UNTIL);
				skipLineStatement(NO_STATEMENT_END);
				loop.setEndTokenIndex(position);
				add(loop, result, parent);
				continue;
			}
			String subtype = "simple statement";
			String name = textAt(start);
			// Two identifiers on one line are a type and a name, as in "Integer count = 0", which
			// declares "count".
			if (type == ETokenType.IDENTIFIER && typeAt(start + 1) == ETokenType.IDENTIFIER && !startsLine(start + 1)) {
				subtype = "local variable";
				name = textAt(start + 1);
			}
			skipLineStatement(NO_STATEMENT_END);
			if (position == start) {
				position++;
			}
			add(createEntity(EShallowEntityType.STATEMENT, subtype, name, start), result, parent);
		}
	}

	/** Returns whether the tokens from the given index are the modifiers and keyword of a function. */
	private boolean startsFunction(int index) {
		while (MODIFIERS.contains(typeAt(index))) {
			index++;
		}
		return typeAt(index) == ETokenType.FUNCTION;
	}

	/** Parses a block statement up to its "end"; the "elseif" and "else" clauses of an if follow it as siblings. */
	private void parseBlockInto(List<ShallowEntity> result, ShallowEntity parent) {
		ShallowEntity last = parseClause();
		add(last, result, parent);
		// Cases of a switch are not clauses here; they are block statements of their own with
		// their own "end".
		while (lookahead(0) == ETokenType.ELSEIF || lookahead(0) == ETokenType.ELSE) {
			last = parseClause();
			add(last, result, parent);
		}
		// Only the last clause consumes the shared "end".
		closeWith(last, ETokenType.END);
	}

	/** Parses the header line of a block statement or clause and its statements. */
	private ShallowEntity parseClause() {
		int start = position;
		skipLineStatement(NO_STATEMENT_END);
		ShallowEntity clause = new ShallowEntity(EShallowEntityType.STATEMENT, textAt(start).toLowerCase(Locale.ROOT),
				null, tokens, start, position);
		parseStatementsInto(new ArrayList<>(), clause);
		clause.setEndTokenIndex(position);
		return clause;
	}
}
