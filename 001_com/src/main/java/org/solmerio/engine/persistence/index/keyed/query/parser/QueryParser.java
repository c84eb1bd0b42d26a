package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * Parses query tokens into a predicate. Grammar:
 *
 * <pre>
 * query      := orExpr
 * orExpr     := andExpr ("or" andExpr)*
 * andExpr    := notExpr ("and" notExpr)*
 * notExpr    := "not" notExpr | "(" query ")" | comparison
 * comparison := field operator value | field "in" "(" value ("," value)* ")"
 * operator   := "=" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" | "~"
 * value      := literal | number
 * </pre>
 *
 * Values are compared as numbers if both sides are numbers, as timestamps (milliseconds) if the
 * field holds a number and the value is a date (yyyy-MM-dd, UTC), and as text otherwise. A field
 * holding a collection matches if one of its elements matches. "~" checks whether the text of the
 * field contains the value, ignoring case.
 */
public class QueryParser {

	/** The tokens. */
	private final List<QueryToken> tokens;

	/** Index of the next token. */
	private int index = 0;

	private QueryParser(List<QueryToken> tokens) {
		this.tokens = tokens;
	}

	/** Parses the tokens to a predicate. */
	public static IQueryPredicate parse(List<QueryToken> tokens) throws QueryParsingException, QueryCompilationException {
		// A query of only whitespace also has no tokens and fails here.
		if (tokens.isEmpty()) {
			throw new QueryParsingException("The query is empty.");
		}
		QueryParser parser = new QueryParser(tokens);
		IQueryPredicate predicate = parser.parseOr();
		// Tokens left over after a complete expression are an error, e.g. "a = 1 )" or "a = 1 b =
		// 2".
		if (parser.index < tokens.size()) {
			throw new QueryParsingException("Unexpected token", tokens.get(parser.index));
		}
		return predicate;
	}

	private IQueryPredicate parseOr() throws QueryParsingException, QueryCompilationException {
		IQueryPredicate left = parseAnd();
		while (accept(EQueryTokenType.OR)) {
			// The operands are copied to effectively final locals because left is reassigned.
			// Chains group to the left, and "or" binds looser than "and".
			IQueryPredicate first = left;
			IQueryPredicate second = parseAnd();
			left = object -> first.matches(object) || second.matches(object);
		}
		return left;
	}

	private IQueryPredicate parseAnd() throws QueryParsingException, QueryCompilationException {
		IQueryPredicate left = parseNot();
		while (accept(EQueryTokenType.AND)) {
			IQueryPredicate first = left;
			IQueryPredicate second = parseNot();
			left = object -> first.matches(object) && second.matches(object);
		}
		return left;
	}

	private IQueryPredicate parseNot() throws QueryParsingException, QueryCompilationException {
		if (accept(EQueryTokenType.NOT)) {
			// The recursion allows "not not x".
			IQueryPredicate negated = parseNot();
			return object -> !negated.matches(object);
		}
		if (accept(EQueryTokenType.LEFT_PAREN)) {
			IQueryPredicate inner = parseOr();
			expect(EQueryTokenType.RIGHT_PAREN);
			return inner;
		}
		return parseComparison();
	}

	private IQueryPredicate parseComparison() throws QueryParsingException, QueryCompilationException {
		QueryToken field = expect(EQueryTokenType.IDENTIFIER);
		String fieldName = field.getText();
		if (accept(EQueryTokenType.IN)) {
			expect(EQueryTokenType.LEFT_PAREN);
			List<String> values = new ArrayList<>();
			do {
				// IN values are kept as text and parsed again on each comparison.
				values.add(expectValue().getText());
			} while (accept(EQueryTokenType.COMMA));
			expect(EQueryTokenType.RIGHT_PAREN);
			// This matches if any element of the field equals any listed value.
			return object -> anyElementMatches(object.getFieldValue(fieldName),
					element -> values.stream().anyMatch(value -> compare(element, value) == 0));
		}
		// Any token is taken as the operator here; a non-operator is rejected by the default case,
		// which reports its position.
		QueryToken operator = next();
		QueryToken value = expectValue();
		String text = value.getText();
		switch (operator.getType()) {
		case EQUAL:
			return object -> anyElementMatches(object.getFieldValue(fieldName), element -> compare(element, text) == 0);
		case NOT_EQUAL:
			// This is the negation of EQUAL, so a null or missing field matches "!=", and a
			// collection matches only if none of its elements is equal.
			return object -> !anyElementMatches(object.getFieldValue(fieldName),
					element -> compare(element, text) == 0);
		case CONTAINS:
			// The value is lowercased once, at compile time. Numbers are compared by their text,
			// so a double 1.50 is searched as "1.5".
			String lowerText = text.toLowerCase(Locale.ROOT);
			return object -> anyElementMatches(object.getFieldValue(fieldName),
					element -> String.valueOf(element).toLowerCase(Locale.ROOT).contains(lowerText));
		case LESS:
		case LESS_EQUAL:
		case GREATER:
		case GREATER_EQUAL:
			// A value that is neither a number nor a date fails at compile time, not silently at
			// every object.
			if (toNumber(text) == null) {
				throw new QueryCompilationException("Operator " + operator.getText() + " on field " + fieldName
						+ " needs a number or date (yyyy-MM-dd), but got '" + text + "'.");
			}
			EQueryTokenType type = operator.getType();
			return object -> anyElementMatches(object.getFieldValue(fieldName), element -> {
				// Ordering operators never match non-numeric elements, including text fields.
				if (!(element instanceof Number)) {
					return false;
				}
				// A date value compares as UTC midnight in milliseconds, e.g. "2020-01-01"
				// compares as 1577836800000.
				int comparison = compare(element, text);
				switch (type) {
				case LESS:
					return comparison < 0;
				case LESS_EQUAL:
					return comparison <= 0;
				case GREATER:
					return comparison > 0;
				default:
					return comparison >= 0;
				}
			});
		default:
			throw new QueryParsingException("Expected a comparison operator", operator);
		}
	}

	/** Applies the check to the value or, for collections, to each element. Null never matches. */
	private static boolean anyElementMatches(Object value, java.util.function.Predicate<Object> check) {
		if (value == null) {
			return false;
		}
		if (value instanceof Collection) {
			for (Object element : (Collection<?>) value) {
				// Null elements are skipped, and an empty collection never matches.
				if (element != null && check.test(element)) {
					return true;
				}
			}
			return false;
		}
		return check.test(value);
	}

	/** Compares a field value with a query value. */
	private static int compare(Object fieldValue, String queryValue) {
		if (fieldValue instanceof Number) {
			BigDecimal number = toNumber(queryValue);
			if (number != null) {
				// The field value goes through its text to BigDecimal, so a double 0.1 compares as
				// exactly 0.1. compareTo ignores scale, so 2.0 equals 2.
				return new BigDecimal(fieldValue.toString()).compareTo(number);
			}
		}
		// The text comparison is case-sensitive and lexicographic. A number field with a
		// non-numeric value also ends up here, e.g. 10 against "abc".
		return String.valueOf(fieldValue).compareTo(queryValue);
	}

	/** Parses a number or a date (as UTC milliseconds); null if the text is neither. */
	private static BigDecimal toNumber(String text) {
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			try {
				// A date is tried only if the text is not a number. It stands for midnight UTC of
				// that day.
				return BigDecimal.valueOf(LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
			} catch (DateTimeParseException dateException) {
				return null;
			}
		}
	}

	private boolean accept(EQueryTokenType type) {
		// At the end of the tokens this returns false instead of throwing; next() throws.
		if (index < tokens.size() && tokens.get(index).getType() == type) {
			index++;
			return true;
		}
		return false;
	}

	private QueryToken next() throws QueryParsingException {
		if (index >= tokens.size()) {
			// At the end there is no token to point at, so the whole query is named.
			throw new QueryParsingException("Unexpected end of query", tokens);
		}
		return tokens.get(index++);
	}

	private QueryToken expect(EQueryTokenType type) throws QueryParsingException {
		QueryToken token = next();
		if (token.getType() != type) {
			throw new QueryParsingException("Expected " + type, token);
		}
		return token;
	}

	private QueryToken expectValue() throws QueryParsingException {
		QueryToken token = next();
		if (token.getType() != EQueryTokenType.LITERAL && token.getType() != EQueryTokenType.NUMBER) {
			throw new QueryParsingException("Expected a value", token);
		}
		return token;
	}
}
