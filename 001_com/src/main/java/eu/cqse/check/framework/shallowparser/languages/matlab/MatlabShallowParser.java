package eu.cqse.check.framework.shallowparser.languages.matlab;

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
 * Shallow parser for Matlab: classes ("classdef") with their properties and methods blocks, functions and the
 * statements of their bodies. Blocks end with "end" (a function may also end at the next function or the end of
 * the file), statements at the line end, a semicolon or a comma.
 */
public class MatlabShallowParser extends ShallowParserBase {

	/** The keywords of statements whose block ends with "end". */
	private static final Set<ETokenType> BLOCK_STATEMENTS = EnumSet.of(ETokenType.IF, ETokenType.FOR,
			ETokenType.PARFOR, ETokenType.WHILE, ETokenType.SWITCH, ETokenType.TRY, ETokenType.SPMD);

	/** The keywords of the clauses of block statements. */
	private static final Set<ETokenType> CLAUSES = EnumSet.of(ETokenType.ELSEIF, ETokenType.ELSE, ETokenType.CASE,
			ETokenType.OTHERWISE, ETokenType.CATCH);

	/** The keywords of the blocks of a class. */
	private static final Set<ETokenType> CLASS_BLOCKS = EnumSet.of(ETokenType.PROPERTIES, ETokenType.METHODS,
			ETokenType.EVENTS, ETokenType.ENUMERATION);

	/** The tokens that end a statement besides the line end. */
	private static final Set<ETokenType> STATEMENT_END = EnumSet.of(ETokenType.SEMICOLON, ETokenType.COMMA);

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseTopLevelEntities() {
		List<ShallowEntity> result = new ArrayList<>();
		while (!atEnd()) {
			int before = position;
			// A function without "end" ends at the next function or the end of the file (see
			// parseFunction).
			if (lookahead(0) == ETokenType.FUNCTION) {
				result.add(parseFunction(null));
			} else if (lookahead(0) == ETokenType.CLASSDEF) {
				result.add(parseClass());
			} else {
				// Returns without progress at "end", a clause keyword or "function"; the stray
				// token is then skipped below.
				parseStatementsInto(result, null);
			}
			// a stray "end" or clause at top level is skipped
			if (position == before) {
				position++;
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseFragmentEntities() {
		// Fragments are parsed exactly like whole files.
		return parseTopLevelEntities();
	}

	/** Parses a class with its blocks up to its "end". */
	private ShallowEntity parseClass() {
		int start = position;
		position++;
		// Class attributes such as "(Abstract)" come before the class name.
		if (lookahead(0) == ETokenType.LPAREN) {
			position = skipBalanced(position);
		}
		// The name is the first token after the attributes; "classdef Foo < handle" gives "Foo".
		String name = textAt(position);
		skipLineStatement(STATEMENT_END);
		ShallowEntity type = new ShallowEntity(EShallowEntityType.TYPE, "class", name, tokens, start, position);
		while (!atEnd() && lookahead(0) != ETokenType.END) {
			int before = position;
			if (CLASS_BLOCKS.contains(lookahead(0))) {
				type.addChild(parseClassBlock(name));
			} else {
				// Lines between the class blocks produce no entity.
				skipLineStatement(STATEMENT_END);
			}
			if (position == before) {
				position++;
			}
		}
		closeWith(type, ETokenType.END);
		return type;
	}

	/**
	 * Parses a properties, methods, events or enumeration block of the class of the given name: the properties
	 * (constants in a block with the attribute "Constant") and the functions are its children.
	 */
	private ShallowEntity parseClassBlock(String typeName) {
		int start = position;
		ETokenType kind = lookahead(0);
		position++;
		boolean constant = false;
		// An attribute list only counts if it is on the keyword's line.
		if (lookahead(0) == ETokenType.LPAREN && !startsLine(position)) {
			int end = skipBalanced(position);
			for (int i = position; i < end; i++) {
				// Any token equal to "Constant", ignoring case, makes the block constant;
				// "(Constant, Access = private)" does.
				constant |= "Constant".equalsIgnoreCase(textAt(i));
			}
			position = end;
		}
		ShallowEntity block = new ShallowEntity(EShallowEntityType.META, textAt(start).toLowerCase(Locale.ROOT), null,
				tokens, start, position);
		while (!atEnd() && lookahead(0) != ETokenType.END) {
			int before = position;
			if (kind == ETokenType.METHODS && lookahead(0) == ETokenType.FUNCTION) {
				block.addChild(parseFunction(typeName));
			} else {
				skipLineStatement(STATEMENT_END);
				// Each line of a properties block that consumed tokens becomes an attribute named
				// by its first token. Lines of events and enumeration blocks add no children.
				if (kind == ETokenType.PROPERTIES && position > before) {
					block.addChild(createEntity(EShallowEntityType.ATTRIBUTE, constant ? "constant" : "attribute",
							textAt(before), before));
				}
			}
			if (position == before) {
				position++;
			}
		}
		closeWith(block, ETokenType.END);
		return block;
	}

	/**
	 * Parses a function (a method if the name of its class is given) named by the last identifier of its header
	 * before the parameters.
	 */
	private ShallowEntity parseFunction(String typeName) {
		int start = position;
		skipLineStatement(STATEMENT_END);
		String name = null;
		// The last identifier before "(" is the name; "function [a, b] = foo(x)" gives "foo", and
		// so does "function r = foo".
		for (int i = start + 1; i < position && typeAt(i) != ETokenType.LPAREN; i++) {
			if (typeAt(i) == ETokenType.IDENTIFIER) {
				name = textAt(i);
			}
		}
		String subtype = "function";
		if (typeName != null) {
			// A method named like its class is its constructor.
			subtype = typeName.equals(name) ? "constructor" : "method";
		}
		ShallowEntity function = new ShallowEntity(EShallowEntityType.METHOD, subtype, name, tokens, start, position);
		parseStatementsInto(new ArrayList<>(), function);
		// A function ends with "end", at the next function or at the end of the tokens. Any other
		// stop (a stray clause) marks it incomplete.
		if (lookahead(0) == ETokenType.END) {
			position++;
		} else if (!atEnd() && lookahead(0) != ETokenType.FUNCTION) {
			function.setIncomplete();
		}
		function.setEndTokenIndex(position);
		return function;
	}

	/** Parses statements up to the end of their list ("end", a clause, a function or the end of the tokens). */
	private void parseStatementsInto(List<ShallowEntity> result, ShallowEntity parent) {
		while (!atEnd() && lookahead(0) != ETokenType.END && lookahead(0) != ETokenType.FUNCTION
				&& !CLAUSES.contains(lookahead(0))) {
			int before = position;
			if (BLOCK_STATEMENTS.contains(lookahead(0))) {
				parseBlockInto(result, parent);
			} else {
				skipLineStatement(STATEMENT_END);
				// Guarantees progress; the skipped token becomes a one-token statement.
				if (position == before) {
					position++;
				}
				add(createEntity(EShallowEntityType.STATEMENT, "simple statement", textAt(before), before), result,
						parent);
			}
		}
	}

	/**
	 * Parses a block statement with its clauses up to its "end": the clauses of a switch are its children, those of
	 * if and try follow it (the last one includes the "end").
	 */
	private void parseBlockInto(List<ShallowEntity> result, ShallowEntity parent) {
		ShallowEntity block = parseClause();
		add(block, result, parent);
		ShallowEntity last = block;
		while (CLAUSES.contains(lookahead(0))) {
			ShallowEntity clause = parseClause();
			// The cases of a switch are its children; the clauses of if and try follow the block
			// as siblings.
			if ("switch".equals(block.getSubtype())) {
				block.addChild(clause);
			} else {
				add(clause, result, parent);
				last = clause;
			}
		}
		// Only the last clause consumes the shared "end".
		closeWith(last, ETokenType.END);
	}

	/** Parses the header line of a block statement or clause and its statements. */
	private ShallowEntity parseClause() {
		int start = position;
		skipLineStatement(STATEMENT_END);
		ShallowEntity clause = new ShallowEntity(EShallowEntityType.STATEMENT, textAt(start).toLowerCase(Locale.ROOT),
				null, tokens, start, position);
		// Nested statements stop at clause keywords, so control returns here at "elseif", "case"
		// and the like.
		parseStatementsInto(new ArrayList<>(), clause);
		clause.setEndTokenIndex(position);
		return clause;
	}
}
