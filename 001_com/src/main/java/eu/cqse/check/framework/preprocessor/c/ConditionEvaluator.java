/*
 * Evaluates a list of already macro-expanded C preprocessor tokens as a 64-bit integer expression
 * by recursive descent, with one method per precedence level from the conditional operator down to
 * primary terms. Each level gets its operands from the next tighter level and loops over its own
 * operators, so operators of equal precedence group left to right. All methods share the position
 * cursor, which is never reset, so an instance evaluates its list once. Calls must start at
 * evaluate(), the only method that checks every token was consumed. Malformed input raises
 * IllegalArgumentException, which CPreprocessor treats as a false condition.
 */
package eu.cqse.check.framework.preprocessor.c;

import java.util.List;
import java.util.Locale;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Evaluates the integer expressions of #if conditions (after macro expansion) by recursive
 * descent. Identifiers evaluate to 0.
 */
/* package */ class ConditionEvaluator {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The position. */
	private int position = 0;

	/** Constructor. */
	ConditionEvaluator(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Evaluates the whole expression. */
	long evaluate() {
		long value = conditional();
		// A parse that stops early, such as on "1 2" where conditional() returns 1 at the second
		// literal, leaves tokens unread and is rejected.
		if (position != tokens.size()) {
			throw new IllegalArgumentException("Unexpected token in condition");
		}
		return value;
	}

	/** Returns the current token type or null at the end. */
	private ETokenType peek() {
		if (position >= tokens.size()) {
			// Null equals no token type, so accept() fails at the end instead of indexing past the
			// list.
			return null;
		}
		return tokens.get(position).getType();
	}

	/** Consumes the token if it has the type. */
	private boolean accept(ETokenType type) {
		if (peek() == type) {
			position++;
			return true;
		}
		return false;
	}

	/** condition ? a : b */
	private long conditional() {
		long condition = logicalOr();
		if (accept(ETokenType.QUESTION)) {
			// Both branches recurse into conditional(), so "a ? b : c ? d : e" groups to the
			// right. Both branches are parsed and evaluated; only the returned value depends on
			// the condition.
			long thenValue = conditional();
			if (!accept(ETokenType.COLON)) {
				throw new IllegalArgumentException("Missing ':'");
			}
			long elseValue = conditional();
			return condition != 0 ? thenValue : elseValue;
		}
		return condition;
	}

	/** a || b */
	private long logicalOr() {
		long value = logicalAnd();
		while (accept(ETokenType.OROR)) {
			long right = logicalAnd();
			// The right operand is parsed even when the left already decides the result, because
			// its tokens must be consumed; the result is normalized to 0 or 1.
			value = value != 0 || right != 0 ? 1 : 0;
		}
		return value;
	}

	/** a && b */
	private long logicalAnd() {
		long value = bitOr();
		while (accept(ETokenType.ANDAND)) {
			long right = bitOr();
			value = value != 0 && right != 0 ? 1 : 0;
		}
		return value;
	}

	/** a | b */
	private long bitOr() {
		long value = bitXor();
		while (accept(ETokenType.OR)) {
			value |= bitXor();
		}
		return value;
	}

	/** a ^ b */
	private long bitXor() {
		long value = bitAnd();
		while (accept(ETokenType.XOR)) {
			value ^= bitAnd();
		}
		return value;
	}

	/** a & b */
	private long bitAnd() {
		long value = equality();
		while (accept(ETokenType.AND)) {
			value &= equality();
		}
		return value;
	}

	/** a == b, a != b */
	private long equality() {
		long value = relational();
		while (true) {
			if (accept(ETokenType.EQEQ)) {
				// Comparisons yield 1 or 0, so "1 < 2 == 1" first gives 1 for 1 < 2, then 1 == 1
				// gives 1.
				value = value == relational() ? 1 : 0;
			} else if (accept(ETokenType.NOTEQ)) {
				value = value != relational() ? 1 : 0;
			} else {
				return value;
			}
		}
	}

	/** a < b etc. */
	private long relational() {
		long value = shift();
		while (true) {
			if (accept(ETokenType.LT)) {
				value = value < shift() ? 1 : 0;
			} else if (accept(ETokenType.GT)) {
				value = value > shift() ? 1 : 0;
			} else if (accept(ETokenType.LTEQ)) {
				value = value <= shift() ? 1 : 0;
			} else if (accept(ETokenType.GTEQ)) {
				value = value >= shift() ? 1 : 0;
			} else {
				return value;
			}
		}
	}

	/** a << b, a >> b */
	private long shift() {
		long value = additive();
		while (true) {
			if (accept(ETokenType.LSHIFT)) {
				// Java long shifts use only the low six bits of the count, so 1 << 65 gives 2.
				value <<= additive();
			} else if (accept(ETokenType.RSHIFT)) {
				value >>= additive();
			} else {
				return value;
			}
		}
	}

	/** a + b, a - b */
	private long additive() {
		long value = multiplicative();
		while (true) {
			if (accept(ETokenType.PLUS)) {
				value += multiplicative();
			} else if (accept(ETokenType.MINUS)) {
				value -= multiplicative();
			} else {
				return value;
			}
		}
	}

	/** a * b, a / b, a % b */
	private long multiplicative() {
		long value = unary();
		while (true) {
			if (accept(ETokenType.MULT)) {
				value *= unary();
			} else if (accept(ETokenType.DIV)) {
				long divisor = unary();
				// A zero divisor yields 0 instead of an ArithmeticException.
				value = divisor == 0 ? 0 : value / divisor;
			} else if (accept(ETokenType.MOD)) {
				long divisor = unary();
				value = divisor == 0 ? 0 : value % divisor;
			} else {
				return value;
			}
		}
	}

	/** !a, -a, +a, ~a */
	private long unary() {
		if (accept(ETokenType.NOT)) {
			return unary() == 0 ? 1 : 0;
		}
		if (accept(ETokenType.MINUS)) {
			// Unary operators nest by recursion, so "-!0" negates 1 to -1.
			return -unary();
		}
		if (accept(ETokenType.PLUS)) {
			return unary();
		}
		if (accept(ETokenType.COMP)) {
			return ~unary();
		}
		return primary();
	}

	/** Literals, identifiers and parenthesized expressions. */
	private long primary() {
		if (accept(ETokenType.LPAREN)) {
			long value = conditional();
			if (!accept(ETokenType.RPAREN)) {
				throw new IllegalArgumentException("Missing ')'");
			}
			return value;
		}
		if (position >= tokens.size()) {
			throw new IllegalArgumentException("Unexpected end of condition");
		}
		IToken token = tokens.get(position++);
		ETokenType type = token.getType();
		if (type == ETokenType.INTEGER_LITERAL) {
			return parseInteger(token.getText());
		}
		if (type == ETokenType.CHARACTER_LITERAL && token.getText().length() >= 3) {
			// Takes the character after the first quote, so a prefixed L'a' gives 97; escapes are
			// not decoded.
			return token.getText().charAt(token.getText().indexOf('\'') + 1);
		}
		if (type == ETokenType.BOOLEAN_LITERAL) {
			return "true".equals(token.getText()) ? 1 : 0;
		}
		// Identifiers left after macro expansion, keywords and null all evaluate to 0.
		if (type == ETokenType.IDENTIFIER || type.isKeyword() || type == ETokenType.NULL_LITERAL) {
			return 0;
		}
		throw new IllegalArgumentException("Unexpected token " + token.getText());
	}

	/** Parses a C integer literal (decimal, hex, octal, binary; with suffixes). */
	private static long parseInteger(String text) {
		// "0x1FUL" lowercases to "0x1ful", loses its "ul" suffix and parses as 31.
		String digits = text.toLowerCase(Locale.ROOT).replace("'", "").replaceAll("[ul]+$", "");
		try {
			if (digits.startsWith("0x")) {
				return Long.parseUnsignedLong(digits.substring(2), 16);
			}
			if (digits.startsWith("0b")) {
				return Long.parseLong(digits.substring(2), 2);
			}
			// A leading zero followed by more digits means octal, so "017" is 15; a lone "0" falls
			// through to decimal.
			if (digits.length() > 1 && digits.startsWith("0")) {
				return Long.parseLong(digits.substring(1), 8);
			}
			return Long.parseLong(digits);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid number " + text, e);
		}
	}
}
