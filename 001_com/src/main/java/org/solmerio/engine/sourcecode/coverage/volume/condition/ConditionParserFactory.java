package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Creates condition extractors and sub condition parsers. C-like languages have their condition
 * in parentheses after the keyword (in the end tokens for do-while loops, between the semicolons
 * for for loops); in Ada it follows the keyword up to "then" or "loop".
 */
public class ConditionParserFactory {

	/** Token types that join sub conditions in C-like languages. */
	private static final Set<ETokenType> C_LIKE_BOOLEAN_OPERATORS = EnumSet.of(ETokenType.ANDAND, ETokenType.OROR);

	/** Token types that join sub conditions in Ada ("and", "or", "xor"; "and then", "or else"). */
	private static final Set<ETokenType> ADA_BOOLEAN_OPERATORS = EnumSet.of(ETokenType.AND, ETokenType.OR,
			ETokenType.XOR);

	/** Token types that end the condition of an Ada statement. */
	private static final Set<ETokenType> ADA_CONDITION_END = EnumSet.of(ETokenType.THEN, ETokenType.LOOP,
			ETokenType.SEMICOLON);

	/** Returns the condition extractor for the language. */
	public static IConditionExtractor createConditionExtractor(ELanguage language) throws SolmeRioException {
		// Ada is checked before the C-like languages. Any other language throws.
		if (language == ELanguage.ADA) {
			return ConditionParserFactory::extractAdaCondition;
		}
		if (isCLike(language)) {
			return ConditionParserFactory::extractCLikeCondition;
		}
		throw new SolmeRioException("No condition extractor for " + language);
	}

	/** Returns the sub condition parser for the language. */
	public static ISubConditionParser createSubConditionParser(ELanguage language) throws SolmeRioException {
		if (language == ELanguage.ADA) {
			return condition -> splitIntoSubConditions(condition, ADA_BOOLEAN_OPERATORS);
		}
		if (isCLike(language)) {
			return condition -> splitIntoSubConditions(condition, C_LIKE_BOOLEAN_OPERATORS);
		}
		throw new SolmeRioException("No sub condition parser for " + language);
	}

	/** Returns whether the language has C-like conditions. */
	private static boolean isCLike(ELanguage language) {
		return language == ELanguage.JAVA || language == ELanguage.CS || language == ELanguage.CPP
				|| language == ELanguage.JAVASCRIPT;
	}

	/** Extracts the condition in parentheses of a C-like statement. */
	private static Condition extractCLikeCondition(ShallowEntity statement) {
		List<IToken> tokens = statement.ownStartTokens();
		// A do-while loop has its condition after the body, so its end tokens are searched instead
		// of its start tokens.
		if ("do".equals(statement.getSubtype())) {
			tokens = statement.ownEndTokens();
		}
		// The first "(" opens the condition. Without one, or without its matching ")", the result
		// is null.
		int open = indexOf(tokens, ETokenType.LPAREN, 0);
		if (open < 0) {
			return null;
		}
		int close = findClosingParenthesis(tokens, open);
		if (close < 0) {
			return null;
		}
		List<IToken> condition = tokens.subList(open + 1, close);
		if ("for".equals(statement.getSubtype())) {
			// The search stays outside parentheses, so semicolons in nested calls are skipped. For
			// example, "for (i = 0; i < n; i++)" yields "i < n".
			int firstSemicolon = indexOfOnLevel(condition, ETokenType.SEMICOLON, 0);
			if (firstSemicolon < 0) {
				// a for-each loop has no condition
				return null;
			}
			int secondSemicolon = indexOfOnLevel(condition, ETokenType.SEMICOLON, firstSemicolon + 1);
			if (secondSemicolon < 0) {
				return null;
			}
			condition = condition.subList(firstSemicolon + 1, secondSemicolon);
		}
		// An empty condition, as in "for (;;)" or "while ()", gives null instead of an empty
		// Condition.
		if (condition.isEmpty()) {
			return null;
		}
		return new Condition(condition);
	}

	/** Extracts the condition of an Ada statement: the tokens after "if"/"elsif"/"while"/"when". */
	private static Condition extractAdaCondition(ShallowEntity statement) {
		List<IToken> tokens = statement.ownStartTokens();
		int start = 0;
		// Tokens before the first if, elsif, while or when are skipped. Without such a keyword the
		// result is null.
		while (start < tokens.size() && !isAdaConditionKeyword(tokens.get(start).getType())) {
			start++;
		}
		if (start >= tokens.size()) {
			return null;
		}
		int end = start + 1;
		// The scan stops at then, loop or a semicolon. A "then" directly after "and" belongs to
		// "and then" and does not end it: "if A and then B then" yields "A and then B".
		while (end < tokens.size() && (!ADA_CONDITION_END.contains(tokens.get(end).getType())
				|| (tokens.get(end).getType() == ETokenType.THEN
						&& tokens.get(end - 1).getType() == ETokenType.AND))) {
			end++;
		}
		// A keyword directly followed by the end, or by no further token, gives null.
		if (end == start + 1) {
			return null;
		}
		return new Condition(tokens.subList(start + 1, end));
	}

	/** Returns whether the token type starts the condition of an Ada statement. */
	private static boolean isAdaConditionKeyword(ETokenType type) {
		return type == ETokenType.IF || type == ETokenType.ELSIF || type == ETokenType.WHILE
				|| type == ETokenType.WHEN;
	}

	/** Splits the condition at boolean operators outside parentheses and drops constant parts. */
	private static List<Condition> splitIntoSubConditions(Condition condition, Set<ETokenType> booleanOperators) {
		List<Condition> subConditions = new ArrayList<>();
		List<IToken> current = new ArrayList<>();
		// Depth keeps operators inside parentheses from splitting: "a && (b || c)" yields "a" and
		// "(b || c)".
		int depth = 0;
		for (IToken token : condition.getTokens()) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			}
			if (depth == 0 && booleanOperators.contains(type)) {
				addIfNotConstant(subConditions, current);
				current = new ArrayList<>();
			} else if (depth == 0 && booleanOperators == ADA_BOOLEAN_OPERATORS && current.isEmpty()
					&& (type == ETokenType.THEN || type == ETokenType.ELSE)) {
				// the second keyword of Ada's "and then" and "or else" belongs to the operator
				continue;
			} else {
				current.add(token);
			}
		}
		// The part after the last operator is added here. A condition without operators becomes
		// its own only sub condition unless it is constant.
		addIfNotConstant(subConditions, current);
		return subConditions;
	}

	/** Adds the tokens as sub condition unless they are empty or only literals and parentheses. */
	private static void addIfNotConstant(List<Condition> subConditions, List<IToken> tokens) {
		// Parts of only literals, parentheses and NOT are dropped, as is an empty part (e.g. after
		// a trailing operator).
		boolean constant = true;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type != ETokenType.LPAREN && type != ETokenType.RPAREN && type != ETokenType.NOT
					&& type.getTokenClass() != ETokenClass.LITERAL) {
				constant = false;
			}
		}
		if (!constant) {
			subConditions.add(new Condition(tokens));
		}
	}

	/** Returns the index of the first token of the type from the start index, or -1. */
	private static int indexOf(List<IToken> tokens, ETokenType type, int start) {
		for (int i = start; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == type) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first token of the type outside parentheses from the start index, or -1. */
	private static int indexOfOnLevel(List<IToken> tokens, ETokenType type, int start) {
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			ETokenType current = tokens.get(i).getType();
			if (current == ETokenType.LPAREN) {
				depth++;
			} else if (current == ETokenType.RPAREN) {
				depth--;
			} else if (depth == 0 && current == type) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the parenthesis closing the one at the given index, or -1. */
	private static int findClosingParenthesis(List<IToken> tokens, int open) {
		int depth = 0;
		// Counting starts at the opening parenthesis itself. The result is -1 when it is never
		// balanced.
		for (int i = open; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				depth++;
			} else if (tokens.get(i).getType() == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}
}
