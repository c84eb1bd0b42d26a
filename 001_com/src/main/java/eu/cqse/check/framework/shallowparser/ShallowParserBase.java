package eu.cqse.check.framework.shallowparser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class of the shallow parsers: holds the token list (without comments) and a position, and
 * offers helpers for looking at tokens and creating entities.
 */
public abstract class ShallowParserBase implements IShallowParser {

	/** The tokens being parsed (comments removed). */
	protected List<IToken> tokens;

	/** The current position. */
	protected int position;

	/** {@inheritDoc} */
	@Override
	public synchronized List<ShallowEntity> parseTopLevel(List<IToken> input) throws ShallowParserException {
		// The parser keeps its state in instance fields. That is why both entry points are
		// synchronized and each parse resets tokens and position.
		init(input);
		try {
			return parseTopLevelEntities();
		} catch (RuntimeException e) {
			// The position is an index into the filtered list, not into the input list.
			throw new ShallowParserException("Parsing failed at token " + position + ": " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<ShallowEntity> parseFragment(List<IToken> input) throws ShallowParserException {
		init(input);
		try {
			return parseFragmentEntities();
		} catch (RuntimeException e) {
			throw new ShallowParserException("Parsing failed at token " + position + ": " + e.getMessage(), e);
		}
	}

	/** Sets up the token list without comments. */
	private void init(List<IToken> input) {
		// Comments, whitespace and EOF are dropped. All entity indices refer to this filtered
		// list.
		tokens = new ArrayList<>(input.size());
		for (IToken token : input) {
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass != ETokenClass.COMMENT && tokenClass != ETokenClass.WHITESPACE
					&& token.getType() != ETokenType.EOF) {
				tokens.add(token);
			}
		}
		position = 0;
	}

	/** Parses the top level entities of a file starting at position 0. */
	protected abstract List<ShallowEntity> parseTopLevelEntities();

	/** Parses a statement fragment starting at position 0. */
	protected abstract List<ShallowEntity> parseFragmentEntities();

	/** Returns whether the position is at the end of the tokens. */
	protected boolean atEnd() {
		return position >= tokens.size();
	}

	/** Returns the type of the token at the given index or null if out of range. */
	protected ETokenType typeAt(int index) {
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getType();
	}

	/** Returns the type of the token at the current position plus the offset. */
	protected ETokenType lookahead(int offset) {
		return typeAt(position + offset);
	}

	/** Returns the text of the token at the given index or null if out of range. */
	protected String textAt(int index) {
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getText();
	}

	/** Creates an entity from the given start index to the current position. */
	protected ShallowEntity createEntity(EShallowEntityType type, String subtype, String name, int start) {
		return new ShallowEntity(type, subtype, name, tokens, start, position);
	}

	/**
	 * Returns the index after the token closing the bracket opened at the given index (or the token
	 * count if it is not closed). Handles (), [] and {} pairs.
	 */
	protected int skipBalanced(int openIndex) {
		// All three bracket kinds count together and are not matched by kind, so "( ]" closes. If
		// the start token is a closing bracket, the depth reaches -1 at once and the index after
		// it is returned. For "( a [ b ] )" from index 0 the result is 6.
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
				if (depth <= 0) {
					return i + 1;
				}
			}
		}
		return tokens.size();
	}

	/** Returns whether the token at the index is the first one of its line (or out of range). */
	protected boolean startsLine(int index) {
		// The comparison is with the previous non-comment token, so lines holding only comments do
		// not count.
		return index <= 0 || index >= tokens.size()
				|| tokens.get(index).getLineNumber() != tokens.get(index - 1).getLineNumber();
	}

	/**
	 * Moves the position past the statement that starts at it in a language whose statements end at the line end:
	 * to the first token of the next line, after a token of the given end types or before a closing bracket that
	 * the statement did not open. Brackets opened by the statement are skipped whole, so they may span lines.
	 */
	protected void skipLineStatement(Set<ETokenType> endTypes) {
		int start = position;
		// The first token is always consumed, even though it starts a line.
		while (!atEnd() && (position == start || !startsLine(position))) {
			ETokenType type = lookahead(0);
			// The closing bracket is not consumed, so the enclosing parser can still close its own
			// entity with it.
			if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				return;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				position = skipBalanced(position);
			} else {
				position++;
				// The end token belongs to the statement: the position moves past it before
				// returning.
				if (endTypes.contains(type)) {
					return;
				}
			}
		}
	}

	/** Consumes the closing token of the entity (or marks the entity incomplete) and sets its end. */
	protected void closeWith(ShallowEntity entity, ETokenType closing) {
		if (lookahead(0) == closing) {
			position++;
		} else {
			entity.setIncomplete();
		}
		// The end is set after the closing token is consumed, so the entity includes it. Without
		// that token, the entity ends at the current position.
		entity.setEndTokenIndex(position);
	}

	/** Adds the entity to the parent or (for top level) the result list. */
	protected static void add(ShallowEntity entity, List<ShallowEntity> result, ShallowEntity parent) {
		if (parent != null) {
			parent.addChild(entity);
		} else {
			result.add(entity);
		}
	}

	/** Returns the subtype of a preprocessor directive token, such as "#include" or "#if". */
	protected static String getDirectiveSubtype(IToken token) {
		// The text must not be empty, because its first character is cut off. "# include <x>"
		// gives "#include" and "#if(" gives "#if". With no letters the result is "#".
		String text = token.getText().substring(1).trim();
		int end = 0;
		while (end < text.length() && Character.isLetter(text.charAt(end))) {
			end++;
		}
		return "#" + text.substring(0, end);
	}
}
