/*
 * Turns a query string into QueryTokens in one left-to-right pass. The character at the current
 * position picks the branch: whitespace is skipped, a quote starts a literal, a digit or a '-'
 * followed by a digit starts a number, a letter or '_' starts an identifier or keyword, and
 * anything else must be an operator. Each reader returns the position just after what it consumed,
 * and every token records the position where it starts. Bad input throws QueryParsingException.
 */
package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;

/**
 * Splits a query into tokens. Identifiers consist of letters, digits, '_', '-' and '.' (starting
 * with a letter or '_'); the keywords and, or, not, in are recognized ignoring case. Literals are
 * quoted with ' or " and may contain the quote escaped by a backslash.
 */
public class QueryLexer {

	/** Returns the tokens of the query. */
	public static List<QueryToken> tokenize(String query) throws QueryParsingException {
		List<QueryToken> tokens = new ArrayList<>();
		int position = 0;
		while (position < query.length()) {
			char current = query.charAt(position);
			if (Character.isWhitespace(current)) {
				position++;
			} else if (current == '\'' || current == '"') {
				position = readLiteral(query, position, tokens);
			} else if (Character.isDigit(current)
					|| (current == '-' && position + 1 < query.length() && Character.isDigit(query.charAt(position + 1)))) {
				int end = position + 1;
				// Digits and dots are taken without further checks, so "1.2.3" becomes a single
				// NUMBER token.
				while (end < query.length() && (Character.isDigit(query.charAt(end)) || query.charAt(end) == '.')) {
					end++;
				}
				tokens.add(new QueryToken(EQueryTokenType.NUMBER, query.substring(position, end), position));
				position = end;
			} else if (Character.isLetter(current) || current == '_') {
				int end = position + 1;
				while (end < query.length() && isIdentifierPart(query.charAt(end))) {
					end++;
				}
				String text = query.substring(position, end);
				// Keywords keep their original text, e.g. "AND" gives an AND token whose text is
				// "AND".
				tokens.add(new QueryToken(keywordType(text), text, position));
				position = end;
			} else {
				position = readOperator(query, position, tokens);
			}
		}
		return tokens;
	}

	private static boolean isIdentifierPart(char character) {
		return Character.isLetterOrDigit(character) || character == '_' || character == '-' || character == '.';
	}

	private static EQueryTokenType keywordType(String text) {
		switch (text.toLowerCase(Locale.ROOT)) {
		case "and":
			return EQueryTokenType.AND;
		case "or":
			return EQueryTokenType.OR;
		case "not":
			return EQueryTokenType.NOT;
		case "in":
			return EQueryTokenType.IN;
		default:
			return EQueryTokenType.IDENTIFIER;
		}
	}

	private static int readLiteral(String query, int start, List<QueryToken> tokens) throws QueryParsingException {
		char quote = query.charAt(start);
		StringBuilder text = new StringBuilder();
		int position = start + 1;
		while (position < query.length()) {
			char current = query.charAt(position);
			// A backslash takes the next character literally, whatever it is; a backslash as the
			// last character is appended as is and the literal then ends unterminated.
			if (current == '\\' && position + 1 < query.length()) {
				text.append(query.charAt(position + 1));
				position += 2;
			} else if (current == quote) {
				// The token text excludes the quotes and its position is that of the opening
				// quote.
				tokens.add(new QueryToken(EQueryTokenType.LITERAL, text.toString(), start));
				return position + 1;
			} else {
				text.append(current);
				position++;
			}
		}
		throw new QueryParsingException("Unterminated literal starting at position " + start + " in query: " + query);
	}

	private static int readOperator(String query, int position, List<QueryToken> tokens) throws QueryParsingException {
		// Two-character operators are tried first so "<=" is not read as "<" then "="; at the end
		// of the query this substring may hold just one character.
		String twoCharacters = query.substring(position, Math.min(query.length(), position + 2));
		EQueryTokenType type;
		String text;
		switch (twoCharacters) {
		case "!=":
			type = EQueryTokenType.NOT_EQUAL;
			break;
		case "<=":
			type = EQueryTokenType.LESS_EQUAL;
			break;
		case ">=":
			type = EQueryTokenType.GREATER_EQUAL;
			break;
		default:
			type = null;
		}
		if (type != null) {
			text = twoCharacters;
		} else {
			// Single-character fallback; a lone '!' reaches the default case and throws.
			text = query.substring(position, position + 1);
			switch (text) {
			case "=":
				type = EQueryTokenType.EQUAL;
				break;
			case "<":
				type = EQueryTokenType.LESS;
				break;
			case ">":
				type = EQueryTokenType.GREATER;
				break;
			case "~":
				type = EQueryTokenType.CONTAINS;
				break;
			case "(":
				type = EQueryTokenType.LEFT_PAREN;
				break;
			case ")":
				type = EQueryTokenType.RIGHT_PAREN;
				break;
			case ",":
				type = EQueryTokenType.COMMA;
				break;
			default:
				throw new QueryParsingException(
						"Unexpected character '" + text + "' at position " + position + " in query: " + query);
			}
		}
		tokens.add(new QueryToken(type, text, position));
		// Advances by one or two characters, matching the operator text just consumed.
		return position + text.length();
	}
}
