package eu.cqse.check.framework.shallowparser.languages.abap;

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
 * Shallow parser for ABAP. ABAP statements end with a period; blocks are opened and closed by
 * keyword statements (METHOD/ENDMETHOD, IF/ENDIF, ...). Event blocks such as START-OF-SELECTION
 * reach up to the next block start.
 */
public class AbapShallowParser extends ShallowParserBase {

	/**
	 * Token types that may follow INCLUDE without the statement including another program (INCLUDE
	 * TYPE and INCLUDE STRUCTURE include structure components).
	 */
	public static final Set<ETokenType> INCLUDE_FILTER_TOKEN_TYPES = EnumSet.of(ETokenType.TYPE,
			ETokenType.STRUCTURE);

	/** Keywords starting event blocks. */
	private static final Set<ETokenType> EVENT_KEYWORDS = EnumSet.of(ETokenType.START_OF_SELECTION,
			ETokenType.END_OF_SELECTION, ETokenType.INITIALIZATION, ETokenType.TOP_OF_PAGE,
			ETokenType.LOAD_OF_PROGRAM, ETokenType.END_OF_PAGE);

	/** Keywords of declarations that declare local variables. */
	private static final Set<ETokenType> LOCAL_VARIABLE_KEYWORDS = EnumSet.of(ETokenType.DATA, ETokenType.STATICS,
			ETokenType.FIELD_SYMBOLS);

	/** Keywords of declarations in class definitions that declare attributes. */
	private static final Set<ETokenType> ATTRIBUTE_KEYWORDS = EnumSet.of(ETokenType.DATA, ETokenType.CLASS_DATA,
			ETokenType.CONSTANTS, ETokenType.STATICS);

	/** {@inheritDoc} */
	@Override
	protected List<ShallowEntity> parseTopLevelEntities() {
		List<ShallowEntity> result = new ArrayList<>();
		while (!atEnd()) {
			int before = position;
			ShallowEntity entity = parseTopLevelStatement();
			if (entity != null) {
				result.add(entity);
			}
			// If the statement parser consumed nothing, one token is skipped, so the loop always
			// ends, even on tokens no rule handles.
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
			parseStatementsInto(result, null, EnumSet.noneOf(ETokenType.class));
			if (position == before) {
				position++;
			}
		}
		return result;
	}

	/** Returns the index after the period ending the statement starting at the given index. */
	private int findStatementEnd(int start) {
		for (int i = start; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.DOT) {
				return i + 1;
			}
		}
		// Without a terminating period the statement reaches to the end of the tokens, so callers
		// never move past tokens.size().
		return tokens.size();
	}

	/** Consumes the statement at the current position. */
	private void skipStatement() {
		position = findStatementEnd(position);
	}

	/** Returns the lower case text of the token at the index (or empty string). */
	private String lowerTextAt(int index) {
		String text = textAt(index);
		if (text == null) {
			// Callers call equals on the result, so a null text is turned into the empty string.
			return "";
		}
		return text.toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the name after the keyword at the current position: the tokens up to the period or the
	 * next keyword joined (for names like "if_intf~method").
	 */
	private String readName(int nameStart) {
		StringBuilder name = new StringBuilder();
		for (int i = nameStart; i < tokens.size(); i++) {
			ETokenType type = typeAt(i);
			// A keyword or string literal ends the name only after some text was collected, so a
			// name that is itself a keyword is still read.
			if (type == ETokenType.DOT || type == ETokenType.COLON || type == ETokenType.LPAREN
					|| type == ETokenType.COMMA || type.isKeyword() && name.length() > 0
					|| type == ETokenType.STRING_LITERAL && name.length() > 0) {
				break;
			}
			// Tokens are joined only while each starts at most one offset after the previous one's
			// end offset, so "if_intf~method" written together becomes one name and a wider gap
			// ends it.
			if (i > nameStart && tokens.get(i).getOffset() > tokens.get(i - 1).getEndOffset() + 1) {
				break;
			}
			name.append(textAt(i));
		}
		return name.toString();
	}

	/** Parses a statement (or block) at top level. */
	private ShallowEntity parseTopLevelStatement() {
		int start = position;
		ETokenType type = lookahead(0);
		if (type == ETokenType.REPORT || type == ETokenType.PROGRAM
				|| type == ETokenType.FUNCTION && lookahead(1) == ETokenType.MINUS) {
			skipStatement();
			String subtype = lowerTextAt(start);
			if (type == ETokenType.FUNCTION) {
				subtype = "function-pool";
			}
			return createEntity(EShallowEntityType.META, subtype, readName(start + 1), start);
		}
		if (type == ETokenType.CLASS) {
			return parseClass(start);
		}
		if (type == ETokenType.INTERFACE) {
			return parseInterface(start);
		}
		// AT SELECTION-SCREEN, and AT followed by "line", "user" or "pf", start event blocks. Any
		// other AT is a control level inside a loop and is parsed as a statement.
		if (EVENT_KEYWORDS.contains(type) || type == ETokenType.AT && (lookahead(1) == ETokenType.SELECTION_SCREEN
				|| lookahead(1) == ETokenType.IDENTIFIER && isAtEvent())) {
			return parseEventBlock(start);
		}
		if (type == ETokenType.DEFINE) {
			return parseSimpleBlock(start, EShallowEntityType.META, "macro", ETokenType.END_OF_DEFINITION);
		}
		// FUNCTION-POOL was handled above, so a FUNCTION reaching this point opens a function
		// block.
		ShallowEntity method = parseMethodLikeBlock(start);
		if (method != null) {
			return method;
		}
		// Top-level declarations become attributes named after their first declared name.
		if (type == ETokenType.DATA || type == ETokenType.CONSTANTS || type == ETokenType.TYPES
				|| type == ETokenType.PARAMETERS || type == ETokenType.SELECT_OPTIONS || type == ETokenType.TABLES
				|| type == ETokenType.FIELD_SYMBOLS || type == ETokenType.STATICS) {
			skipStatement();
			return createEntity(EShallowEntityType.ATTRIBUTE, lowerTextAt(start), getDeclaredName(start), start);
		}
		List<ShallowEntity> result = new ArrayList<>();
		parseStatement(result, null);
		if (result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}

	/** Returns whether "AT ..." at the current position is an event (not a control level in a loop). */
	private boolean isAtEvent() {
		String next = lowerTextAt(position + 1);
		return next.equals("line") || next.equals("user") || next.equals("pf");
	}

	/** Parses METHOD, FORM, FUNCTION and MODULE blocks; returns null if none starts here. */
	private ShallowEntity parseMethodLikeBlock(int start) {
		ETokenType type = lookahead(0);
		if (type == ETokenType.METHOD) {
			return parseBlockWithName(start, "method implementation", ETokenType.ENDMETHOD);
		}
		if (type == ETokenType.FORM) {
			return parseBlockWithName(start, "form", ETokenType.ENDFORM);
		}
		if (type == ETokenType.FUNCTION && lookahead(1) != ETokenType.MINUS) {
			return parseBlockWithName(start, "function", ETokenType.ENDFUNCTION);
		}
		if (type == ETokenType.MODULE) {
			return parseBlockWithName(start, "module", ETokenType.ENDMODULE);
		}
		return null;
	}

	/** Parses a named block (method, form, ...) that ends with the given keyword. */
	private ShallowEntity parseBlockWithName(int start, String subtype, ETokenType endKeyword) {
		String name = readName(start + 1);
		skipStatement();
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.METHOD, subtype, name, tokens, start, position);
		// Statements become children through the parent entity; the list passed here is discarded.
		parseStatementsInto(new ArrayList<>(), entity, EnumSet.of(endKeyword));
		closeBlock(entity, endKeyword);
		return entity;
	}

	/** Consumes the closing statement of a block if present (otherwise marks it incomplete). */
	private void closeBlock(ShallowEntity entity, ETokenType endKeyword) {
		if (lookahead(0) == endKeyword) {
			skipStatement();
		} else {
			entity.setIncomplete();
		}
		// The end index is set after the closing statement, including its period. Without the
		// keyword the block ends where parsing stopped.
		entity.setEndTokenIndex(position);
	}

	/** Parses a block of the given type that ends with the given keyword. */
	private ShallowEntity parseSimpleBlock(int start, EShallowEntityType type, String subtype, ETokenType endKeyword) {
		skipStatement();
		ShallowEntity entity = new ShallowEntity(type, subtype, readName(start + 1), tokens, start, position);
		// Statements between the opening and the closing keyword are skipped without creating
		// entities.
		while (!atEnd() && lookahead(0) != endKeyword) {
			skipStatement();
		}
		closeBlock(entity, endKeyword);
		return entity;
	}

	/** Parses an event block up to the next block start. */
	private ShallowEntity parseEventBlock(int start) {
		int end = findStatementEnd(start);
		StringBuilder subtype = new StringBuilder();
		// The subtype joins all tokens of the opening statement except the final period, in lower
		// case and separated by spaces. E.g. "START-OF-SELECTION." gives "start-of-selection".
		for (int i = start; i < end - 1; i++) {
			if (subtype.length() > 0) {
				subtype.append(' ');
			}
			subtype.append(lowerTextAt(i));
		}
		String name = subtype.toString();
		position = end;
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.METHOD, name, name, tokens, start, position);
		// An event block has no closing keyword: it ends at the next block start or at the input
		// end, and is never marked incomplete.
		while (!atEnd() && !isBlockStart()) {
			int before = position;
			parseStatement(new ArrayList<>(), entity);
			if (position == before) {
				position++;
			}
		}
		entity.setEndTokenIndex(position);
		return entity;
	}

	/** Returns whether a top level block (event, method, class, ...) starts at the current position. */
	private boolean isBlockStart() {
		ETokenType type = lookahead(0);
		return EVENT_KEYWORDS.contains(type) || type == ETokenType.FORM || type == ETokenType.CLASS
				|| type == ETokenType.MODULE || type == ETokenType.FUNCTION || type == ETokenType.INTERFACE
				|| type == ETokenType.AT && (lookahead(1) == ETokenType.SELECTION_SCREEN || isAtEvent());
	}

	/** Parses a class definition or implementation. */
	private ShallowEntity parseClass(int start) {
		String name = readName(start + 1);
		int end = findStatementEnd(start);
		boolean implementation = false;
		boolean deferred = false;
		// The whole opening statement is scanned. DEFERRED or LOAD anywhere in it makes a
		// publication without body, and IMPLEMENTATION anywhere selects the implementation form.
		for (int i = start; i < end; i++) {
			ETokenType type = typeAt(i);
			if (type == ETokenType.IMPLEMENTATION) {
				implementation = true;
			} else if (type == ETokenType.DEFERRED || type == ETokenType.LOAD) {
				deferred = true;
			}
		}
		position = end;
		if (deferred) {
			return createEntity(EShallowEntityType.META, "class publication", name, start);
		}
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.TYPE,
				implementation ? "class implementation" : "class definition", name, tokens, start, position);
		if (implementation) {
			while (!atEnd() && lookahead(0) != ETokenType.ENDCLASS) {
				int before = position;
				int memberStart = position;
				// In an implementation, METHOD blocks become children; anything else is parsed as
				// a statement with the class as parent.
				ShallowEntity member = parseMethodLikeBlock(memberStart);
				if (member != null) {
					entity.addChild(member);
				} else {
					parseStatement(new ArrayList<>(), entity);
				}
				if (position == before) {
					position++;
				}
			}
		} else {
			parseDefinitionMembers(entity, ETokenType.ENDCLASS);
		}
		closeBlock(entity, ETokenType.ENDCLASS);
		return entity;
	}

	/** Parses an interface. */
	private ShallowEntity parseInterface(int start) {
		String name = readName(start + 1);
		int end = findStatementEnd(start);
		position = end;
		for (int i = start; i < end; i++) {
			if (typeAt(i) == ETokenType.DEFERRED || typeAt(i) == ETokenType.LOAD) {
				return createEntity(EShallowEntityType.META, "interface publication", name, start);
			}
		}
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.TYPE, "interface", name, tokens, start, position);
		parseDefinitionMembers(entity, ETokenType.ENDINTERFACE);
		closeBlock(entity, ETokenType.ENDINTERFACE);
		return entity;
	}

	/** Parses the members of a class definition or interface. */
	private void parseDefinitionMembers(ShallowEntity entity, ETokenType endKeyword) {
		// A CLASS statement also ends the member list, so a definition missing ENDCLASS stops
		// before the next class and closeBlock then marks it incomplete.
		while (!atEnd() && lookahead(0) != endKeyword && lookahead(0) != ETokenType.CLASS) {
			int start = position;
			ETokenType type = lookahead(0);
			if (type == ETokenType.METHODS || type == ETokenType.CLASS_METHODS) {
				// chained declarations (METHODS: a, b.) declare several methods
				for (String name : getChainedNames(start)) {
					// Each declared method spans the whole chained statement, so all of them share
					// the same token range.
					entity.addChild(new ShallowEntity(EShallowEntityType.METHOD, "method declaration", name, tokens,
							start, findStatementEnd(start)));
				}
				skipStatement();
			} else if (ATTRIBUTE_KEYWORDS.contains(type)) {
				skipStatement();
				entity.addChild(createEntity(EShallowEntityType.ATTRIBUTE, "attribute", getDeclaredName(start), start));
			} else if ((type == ETokenType.PUBLIC || type == ETokenType.PRIVATE || type == ETokenType.PROTECTED)
					&& lookahead(1) == ETokenType.SECTION) {
				skipStatement();
				// Visibility sections are flat siblings of the members that follow them, not their
				// parents.
				entity.addChild(createEntity(EShallowEntityType.META, lowerTextAt(start) + " section", null, start));
			} else {
				skipStatement();
				entity.addChild(createEntity(EShallowEntityType.META, lowerTextAt(start), null, start));
			}
		}
	}

	/** Returns the names declared by a (possibly chained) declaration statement. */
	private List<String> getChainedNames(int start) {
		List<String> names = new ArrayList<>();
		int end = findStatementEnd(start);
		int i = start + 1;
		// A colon after the keyword marks a chained statement. It is skipped so that the first
		// name starts after it.
		if (typeAt(i) == ETokenType.COLON) {
			i++;
		}
		names.add(readName(i));
		int depth = 0;
		for (; i < end; i++) {
			ETokenType type = typeAt(i);
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (type == ETokenType.COMMA && depth == 0 && i + 1 < end - 1) {
				names.add(readName(i + 1));
			}
		}
		return names;
	}

	/** Returns the first name declared by the declaration statement at the index. */
	private String getDeclaredName(int start) {
		int i = start + 1;
		if (typeAt(i) == ETokenType.COLON) {
			i++;
		}
		// BEGIN OF is skipped so that a structure declaration is named after the structure.
		if (typeAt(i) == ETokenType.BEGIN && typeAt(i + 1) == ETokenType.OF) {
			i += 2;
		}
		return readName(i);
	}

	/** Parses statements until one of the given keywords (not consumed) or the end. */
	private void parseStatementsInto(List<ShallowEntity> result, ShallowEntity parent, Set<ETokenType> stopKeywords) {
		while (!atEnd() && !stopKeywords.contains(lookahead(0))) {
			int before = position;
			parseStatement(result, parent);
			if (position == before) {
				position++;
			}
		}
	}

	/** Parses one statement (with nested statements for control structures). */
	private void parseStatement(List<ShallowEntity> result, ShallowEntity parent) {
		int start = position;
		ETokenType type = lookahead(0);
		switch (type) {
		case IF:
			parseConditionalChain(result, parent, start);
			return;
		case CASE:
			add(parseCase(start), result, parent);
			return;
		case DO:
			add(parseLoop(start, "do", ETokenType.ENDDO), result, parent);
			return;
		case WHILE:
			add(parseLoop(start, "while", ETokenType.ENDWHILE), result, parent);
			return;
		case LOOP:
			add(parseLoop(start, "loop", ETokenType.ENDLOOP), result, parent);
			return;
		case PROVIDE:
			add(parseLoop(start, "provide", ETokenType.ENDPROVIDE), result, parent);
			return;
		case TRY:
			parseTry(result, parent, start);
			return;
		case SELECT:
			// SELECT is a loop only if isSelectLoop finds a matching ENDSELECT; otherwise it is a
			// simple statement.
			if (isSelectLoop(start)) {
				add(parseLoop(start, "select", ETokenType.ENDSELECT), result, parent);
				return;
			}
			break;
		case AT:
			// An AT that starts an event block falls through to the simple statement path. Any
			// other AT opens a control level closed by ENDAT.
			if (!isBlockStart()) {
				add(parseLoop(start, "at", ETokenType.ENDAT), result, parent);
				return;
			}
			break;
		case EXEC:
			add(parseSimpleBlock(start, EShallowEntityType.STATEMENT, "exec sql", ETokenType.ENDEXEC), result,
					parent);
			return;
		case INCLUDE:
			// INCLUDE TYPE and INCLUDE STRUCTURE fall through to the simple statement path instead
			// of becoming include entities.
			if (INCLUDE_FILTER_TOKEN_TYPES.contains(lookahead(1))) {
				break;
			}
			skipStatement();
			add(createEntity(EShallowEntityType.META, "include", readName(start + 1), start), result, parent);
			return;
		default:
			break;
		}
		skipStatement();
		if (LOCAL_VARIABLE_KEYWORDS.contains(type)) {
			add(createEntity(EShallowEntityType.STATEMENT, "local variable", getDeclaredName(start), start), result,
					parent);
			return;
		}
		add(createEntity(EShallowEntityType.STATEMENT, "simple statement", lowerTextAt(start), start), result, parent);
	}

	/** Returns whether the SELECT statement at the index opens a loop closed by ENDSELECT. */
	private boolean isSelectLoop(int start) {
		int end = findStatementEnd(start);
		boolean single = false;
		for (int i = start; i < end; i++) {
			String text = lowerTextAt(i);
			// SELECT SINGLE and COUNT( * ) read a single result and open no loop.
			if (text.equals("single") || text.equals("count") && typeAt(i + 1) == ETokenType.LPAREN
					&& typeAt(i + 2) == ETokenType.MULT) {
				single = true;
			}
			// INTO TABLE, APPENDING TABLE and INTO CORRESPONDING FIELDS OF TABLE read the whole
			// result at once. For the last form, the fourth token after INTO is checked.
			if ((typeAt(i) == ETokenType.INTO || lowerTextAt(i).equals("appending"))
					&& (typeAt(i + 1) == ETokenType.TABLE || lowerTextAt(i + 1).equals("corresponding")
							&& lowerTextAt(i + 4).equals("table"))) {
				return false;
			}
		}
		if (single) {
			return false;
		}
		// a select loop needs a matching ENDSELECT before the end of the enclosing block
		for (int i = end; i < tokens.size(); i++) {
			ETokenType type = typeAt(i);
			if (type == ETokenType.ENDSELECT) {
				return true;
			}
			// The end of a routine, or another SELECT at statement start, ends the search, so an
			// ENDSELECT belonging to a later SELECT is not claimed.
			if (type == ETokenType.ENDMETHOD || type == ETokenType.ENDFORM || type == ETokenType.ENDFUNCTION
					|| type == ETokenType.SELECT && (i == 0 || typeAt(i - 1) == ETokenType.DOT)) {
				return false;
			}
		}
		return false;
	}

	/** Parses a loop-like block closed by the given keyword. */
	private ShallowEntity parseLoop(int start, String subtype, ETokenType endKeyword) {
		skipStatement();
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, null, tokens, start, position);
		// Routine end keywords also stop the body, so a loop missing its end keyword does not
		// swallow the rest of the routine. closeBlock then marks the loop incomplete.
		parseStatementsInto(new ArrayList<>(), entity, EnumSet.of(endKeyword, ETokenType.ENDMETHOD,
				ETokenType.ENDFORM, ETokenType.ENDFUNCTION, ETokenType.ENDMODULE));
		closeBlock(entity, endKeyword);
		return entity;
	}

	/** Parses IF ... ELSEIF ... ELSE ... ENDIF into sibling statements. */
	private void parseConditionalChain(List<ShallowEntity> result, ShallowEntity parent, int start) {
		Set<ETokenType> stops = EnumSet.of(ETokenType.ELSEIF, ETokenType.ELSE, ETokenType.ENDIF, ETokenType.ENDMETHOD,
				ETokenType.ENDFORM, ETokenType.ENDFUNCTION, ETokenType.ENDMODULE);
		String subtype = "if";
		int partStart = start;
		while (true) {
			skipStatement();
			ShallowEntity part = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, null, tokens, partStart,
					position);
			parseStatementsInto(new ArrayList<>(), part, stops);
			ETokenType next = lookahead(0);
			// ENDIF is consumed into the last part only; earlier parts end where the next ELSEIF
			// or ELSE starts.
			if (next == ETokenType.ENDIF) {
				skipStatement();
				part.setEndTokenIndex(position);
				add(part, result, parent);
				return;
			}
			part.setEndTokenIndex(position);
			// Any other stop token, a routine end or the input end, leaves the chain open.
			if (next != ETokenType.ELSEIF && next != ETokenType.ELSE) {
				part.setIncomplete();
				add(part, result, parent);
				return;
			}
			add(part, result, parent);
			// The next part takes its subtype from the keyword text, e.g. "elseif" or "else".
			subtype = lowerTextAt(position);
			partStart = position;
		}
	}

	/** Parses CASE ... WHEN ... ENDCASE. */
	private ShallowEntity parseCase(int start) {
		skipStatement();
		ShallowEntity entity = new ShallowEntity(EShallowEntityType.STATEMENT, "case", null, tokens, start, position);
		Set<ETokenType> stops = EnumSet.of(ETokenType.WHEN, ETokenType.ENDCASE, ETokenType.ENDMETHOD,
				ETokenType.ENDFORM, ETokenType.ENDFUNCTION, ETokenType.ENDMODULE);
		// Statements before the first WHEN become direct children of the CASE entity.
		parseStatementsInto(new ArrayList<>(), entity, stops);
		while (lookahead(0) == ETokenType.WHEN) {
			int whenStart = position;
			skipStatement();
			ShallowEntity when = new ShallowEntity(EShallowEntityType.STATEMENT, "when", null, tokens, whenStart,
					position);
			parseStatementsInto(new ArrayList<>(), when, stops);
			when.setEndTokenIndex(position);
			entity.addChild(when);
		}
		closeBlock(entity, ETokenType.ENDCASE);
		return entity;
	}

	/** Parses TRY ... CATCH ... CLEANUP ... ENDTRY into sibling statements. */
	private void parseTry(List<ShallowEntity> result, ShallowEntity parent, int start) {
		Set<ETokenType> stops = EnumSet.of(ETokenType.CATCH, ETokenType.CLEANUP, ETokenType.ENDTRY,
				ETokenType.ENDMETHOD, ETokenType.ENDFORM, ETokenType.ENDFUNCTION, ETokenType.ENDMODULE);
		String subtype = "try";
		int partStart = start;
		while (true) {
			skipStatement();
			ShallowEntity part = new ShallowEntity(EShallowEntityType.STATEMENT, subtype, null, tokens, partStart,
					position);
			parseStatementsInto(new ArrayList<>(), part, stops);
			ETokenType next = lookahead(0);
			if (next == ETokenType.ENDTRY) {
				skipStatement();
				part.setEndTokenIndex(position);
				add(part, result, parent);
				return;
			}
			part.setEndTokenIndex(position);
			add(part, result, parent);
			// The part is added before it is marked incomplete. It is the same object, so the
			// result matches the IF chain.
			if (next != ETokenType.CATCH && next != ETokenType.CLEANUP) {
				part.setIncomplete();
				return;
			}
			subtype = lowerTextAt(position);
			partStart = position;
		}
	}
}
