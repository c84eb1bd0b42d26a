package eu.cqse.check.framework.typetracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Extracts declared variables of Java, C# and C/C++ entities: method parameters, local variables,
 * attributes and the variables declared in for, foreach, catch and using headers.
 */
/* package */ class CLikeTypeInfoExtractor implements ITypeInfoExtractor {

	/** Modifier tokens of declarations. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.FINAL, ETokenType.CONST, ETokenType.REF,
			ETokenType.OUT, ETokenType.IN, ETokenType.PARAMS, ETokenType.THIS, ETokenType.READONLY,
			ETokenType.STATIC, ETokenType.VOLATILE, ETokenType.REGISTER, ETokenType.PUBLIC, ETokenType.PRIVATE,
			ETokenType.PROTECTED, ETokenType.INTERNAL, ETokenType.TRANSIENT, ETokenType.CONSTEXPR,
			ETokenType.MUTABLE, ETokenType.EXTERN);

	/** Statement subtypes whose parenthesized header may declare a variable. */
	private static final Set<String> HEADER_DECLARING_SUBTYPES = new HashSet<>(
			Arrays.asList("for", "foreach", "catch", "using", "try", "fixed"));

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (entity.getType() == EShallowEntityType.METHOD) {
			// Only the exact subtype "lambda" yields no parameters; other METHOD subtypes go
			// through parameter extraction.
			if ("lambda".equals(entity.getSubtype())) {
				return Collections.emptyList();
			}
			return extractParameters(tokens);
		}
		// The && binds before ||: attributes other than enum literals and properties, or local
		// variable statements.
		if (entity.getType() == EShallowEntityType.ATTRIBUTE && !"enum literal".equals(entity.getSubtype())
				&& !"property".equals(entity.getSubtype())
				|| entity.getType() == EShallowEntityType.STATEMENT && "local variable".equals(entity.getSubtype())) {
			return extractDeclaration(removeTrailingSemicolon(tokens));
		}
		if (entity.getType() == EShallowEntityType.STATEMENT && HEADER_DECLARING_SUBTYPES.contains(entity.getSubtype())) {
			List<IToken> header = getFirstParenthesisContent(tokens);
			int end = header.size();
			// The declaration ends at ';', ':' or 'in', so "foreach (var x in xs)" gives "var x"
			// and "for (int i = 0; ...)" gives "int i = 0".
			for (int i = 0; i < header.size(); i++) {
				ETokenType type = header.get(i).getType();
				if (type == ETokenType.SEMICOLON || type == ETokenType.COLON || type == ETokenType.IN) {
					end = i;
					break;
				}
			}
			return extractDeclaration(header.subList(0, end));
		}
		return Collections.emptyList();
	}

	/** Removes a final semicolon. */
	private static List<IToken> removeTrailingSemicolon(List<IToken> tokens) {
		if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).getType() == ETokenType.SEMICOLON) {
			return tokens.subList(0, tokens.size() - 1);
		}
		return tokens;
	}

	/** Returns the tokens within the first parentheses that are not inside brackets. */
	private static List<IToken> getFirstParenthesisContent(List<IToken> tokens) {
		// Parentheses inside brackets, such as the arguments of a C# attribute, are not taken as
		// the first group.
		int bracketDepth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LBRACK) {
				bracketDepth++;
			} else if (type == ETokenType.RBRACK) {
				bracketDepth--;
			} else if (type == ETokenType.LPAREN && bracketDepth == 0) {
				int depth = 0;
				// Depth counts the opening parenthesis itself; the returned content excludes the
				// outer pair.
				for (int j = i; j < tokens.size(); j++) {
					ETokenType inner = tokens.get(j).getType();
					if (inner == ETokenType.LPAREN) {
						depth++;
					} else if (inner == ETokenType.RPAREN && --depth == 0) {
						return tokens.subList(i + 1, j);
					}
				}
				// With no matching closing parenthesis, everything after the opening one is
				// returned.
				return tokens.subList(i + 1, tokens.size());
			}
		}
		// Without any top-level parenthesis the result is empty, so no parameters or header
		// variables are found.
		return Collections.emptyList();
	}

	/** Extracts the parameters of a method head. */
	private static List<TypedVariable> extractParameters(List<IToken> tokens) {
		List<TypedVariable> result = new ArrayList<>();
		for (List<IToken> parameter : splitTopLevel(getFirstParenthesisContent(tokens))) {
			TypedVariable variable = parseSingleDeclaration(parameter, null, EnumSet.noneOf(ETokenType.class));
			if (variable != null) {
				result.add(variable);
			}
		}
		return result;
	}

	/** Extracts the variables of a declaration (possibly with several declarators). */
	private static List<TypedVariable> extractDeclaration(List<IToken> tokens) {
		List<TypedVariable> result = new ArrayList<>();
		List<List<IToken>> declarators = splitTopLevel(tokens);
		if (declarators.isEmpty()) {
			return result;
		}
		Set<ETokenType> modifiers = EnumSet.noneOf(ETokenType.class);
		// The first declarator fixes the type and later ones reuse it. "int a, *p" gives "int a"
		// and "int* p".
		TypedVariable first = parseSingleDeclaration(declarators.get(0), null, modifiers);
		// If the first declarator has no usable type and name, the whole declaration yields
		// nothing.
		if (first == null) {
			return result;
		}
		result.add(first);
		// All declarators share one modifier set, so modifiers found in the first also apply to
		// the rest.
		for (List<IToken> declarator : declarators.subList(1, declarators.size())) {
			TypedVariable variable = parseSingleDeclaration(declarator, first.getTypeName(), modifiers);
			if (variable != null) {
				result.add(variable);
			}
		}
		return result;
	}

	/** Splits the tokens at commas outside of parentheses, brackets, braces and angle brackets. */
	private static List<List<IToken>> splitTopLevel(List<IToken> tokens) {
		List<List<IToken>> result = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			// Angle brackets count as nesting so "Map<K, V> m" is not split.
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE
					|| type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE
					|| type == ETokenType.GT) {
				depth--;
			} else if (type == ETokenType.RSHIFT) {
				// ">>" closes two generic levels at once, as in "List<List<T>>".
				depth -= 2;
			} else if (type == ETokenType.COMMA && depth <= 0) {
				result.add(tokens.subList(start, i));
				start = i + 1;
				depth = 0;
			}
		}
		// A trailing comma adds no empty part; empty input gives an empty list.
		if (start < tokens.size()) {
			result.add(tokens.subList(start, tokens.size()));
		}
		return result;
	}

	/**
	 * Parses a single declaration ("final List<String> name = ..."). If the type name is given (for
	 * further declarators), the tokens only hold the declarator. The modifiers found are added to the
	 * given set (and apply to further declarators).
	 */
	private static TypedVariable parseSingleDeclaration(List<IToken> tokens, String typeName,
			Set<ETokenType> modifiers) {
		List<IToken> relevant = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			// Everything from '=' on is the initializer and is ignored.
			if (type == ETokenType.EQ) {
				break;
			}
			// Skips '@', the name, further ". name" pairs and an argument group, as in "@a.b.C(x)
			// String s".
			if (type == ETokenType.AT_OPERATOR) {
				i += 2;
				while (i + 1 < tokens.size() && tokens.get(i).getType() == ETokenType.DOT) {
					i += 2;
				}
				if (i < tokens.size() && tokens.get(i).getType() == ETokenType.LPAREN) {
					i = skipGroup(tokens, i);
				}
				continue;
			}
			// A leading bracket group is skipped only before any type token, so array brackets
			// after a type stay part of it.
			if (type == ETokenType.LBRACK && relevant.isEmpty()) {
				i = skipGroup(tokens, i);
				continue;
			}
			// Modifiers are left out of the type text and recorded in the shared set.
			if (MODIFIERS.contains(type)) {
				modifiers.add(type);
				i++;
				continue;
			}
			relevant.add(token);
			i++;
		}
		// array dimensions after the name (C style)
		while (relevant.size() > 1 && relevant.get(relevant.size() - 1).getType() == ETokenType.RBRACK) {
			int open = relevant.size() - 1;
			while (open > 0 && relevant.get(open).getType() != ETokenType.LBRACK) {
				open--;
			}
			if (open == 0 || relevant.get(open - 1).getType() != ETokenType.IDENTIFIER) {
				break;
			}
			relevant = relevant.subList(0, open);
		}
		if (relevant.isEmpty()) {
			return null;
		}
		IToken nameToken = relevant.get(relevant.size() - 1);
		// C#'s "value" has its own token type but is a valid name
		if (nameToken.getType() != ETokenType.IDENTIFIER && nameToken.getType() != ETokenType.VALUE) {
			return null;
		}
		List<IToken> typeTokens = relevant.subList(0, relevant.size() - 1);
		if (typeName == null) {
			// A bare name without a type, such as an untyped parameter, is not reported.
			if (typeTokens.isEmpty()) {
				return null;
			}
			typeName = joinTypeTokens(typeTokens);
		} else if (!typeTokens.isEmpty()) {
			// Leftover tokens of later declarators, such as '*' or '&', are appended to the shared
			// type.
			typeName = typeName + joinTypeTokens(typeTokens);
		}
		return new TypedVariable(nameToken.getText(), typeName, modifiers);
	}

	/** Returns the index after the bracket group starting at the index. */
	private static int skipGroup(List<IToken> tokens, int openIndex) {
		// Parentheses and brackets share one depth. If the group is unbalanced, the returned index
		// is the list size.
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				depth++;
			} else if ((type == ETokenType.RPAREN || type == ETokenType.RBRACK) && --depth == 0) {
				return i + 1;
			}
		}
		return tokens.size();
	}

	/** Joins type tokens, separating adjacent words by a space ("unsigned int", "List<String>"). */
	private static String joinTypeTokens(List<IToken> tokens) {
		StringBuilder builder = new StringBuilder();
		IToken previous = null;
		for (IToken token : tokens) {
			// A space goes only between two words, giving "unsigned int" but "List<String>" and
			// "int*".
			if (previous != null && isWord(previous) && isWord(token)) {
				builder.append(' ');
			}
			builder.append(token.getText());
			previous = token;
		}
		return builder.toString();
	}

	/** Returns whether the token is an identifier or keyword. */
	private static boolean isWord(IToken token) {
		return token.getType() == ETokenType.IDENTIFIER || token.getType().isKeyword();
	}
}
