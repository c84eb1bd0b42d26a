package org.solmerio.engine.controlflowgraph.heuristics.clike;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.VariableWrite.EVariableWriteType;
import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.ETokenType.ETokenClass;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.util.tokens.TokenPattern;

/**
 * Base of the def-use heuristics of C-like languages (C, C++, C#, Java). Works on the tokens of
 * a statement: identifiers followed by "=" are written, declared names in declarations are
 * defined, identifiers followed by a dereference operator are dereferenced and all other
 * identifiers that are not member names, called methods or type names are read.
 */
public abstract class CLikeDefUseHeuristicBase implements IDefUseHeuristic {

	/** The operators that modify a variable based on its own value ("+=", "++", ...). */
	private static final ETokenType[] SELF_MODIFICATION_OPERATORS = { ETokenType.PLUSEQ, ETokenType.MINUSEQ,
			ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ, ETokenType.OREQ,
			ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ, ETokenType.PLUSPLUS,
			ETokenType.MINUSMINUS };

	/** Matches a prefix increment or decrement ("++x", "--x"); group 0 is the variable. */
	public static final TokenPattern PREFIX_SELF_MODIFICATION_PATTERN = new TokenPattern()
			.alternative(ETokenType.PLUSPLUS, ETokenType.MINUSMINUS).sequence(ETokenType.IDENTIFIER).group(0);

	/**
	 * Matches a self modification of a variable, prefix ("++x") or postfix ("x++", "x += 2");
	 * group 0 is the variable.
	 */
	public static final TokenPattern SELF_MODIFICATION_PATTERN = new TokenPattern().alternative(
			new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0).sequence((Object) SELF_MODIFICATION_OPERATORS),
			PREFIX_SELF_MODIFICATION_PATTERN);

	/** Keywords that name built-in types (a declared name may follow them). */
	private static final Set<ETokenType> TYPE_KEYWORDS = EnumSet.of(ETokenType.BOOLEAN, ETokenType.BOOL,
			ETokenType.BYTE, ETokenType.SBYTE, ETokenType.CHAR, ETokenType.SHORT, ETokenType.USHORT, ETokenType.INT,
			ETokenType.UINT, ETokenType.LONG, ETokenType.ULONG, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.DECIMAL, ETokenType.STRING, ETokenType.OBJECT, ETokenType.DYNAMIC, ETokenType.VAR);

	/** Literal texts that are the default value of a type. */
	private static final Set<String> DEFAULT_VALUES = new HashSet<>(
			java.util.Arrays.asList("null", "0", "0L", "0l", "0.0", "0.0f", "0f", "false", "default"));

	/** The variables declared at file scope. */
	private final Set<String> fileScopeVariables = new LinkedHashSet<>();

	/** Returns the token types that, directly before an identifier, make it the name of a member, not a variable. */
	protected abstract Set<ETokenType> getNotAllowedBeforeIdentifier();

	/** Returns the token types that, directly after a variable, dereference it. */
	protected abstract Set<ETokenType> getDereferenceOperators();

	@Override
	public void addToFileScope(String variable) {
		fileScopeVariables.add(variable);
	}

	@Override
	public Set<String> getFileScopeVariables() {
		// A read-only view, not a copy: names added later with addToFileScope show through to
		// holders of the returned set.
		return Collections.unmodifiableSet(fileScopeVariables);
	}

	/**
	 * Takes the last identifier of each parameter before a top-level comma or the closing
	 * parenthesis and skips default values. Commas inside "<...>" or "[...]" sit deeper and do not
	 * split, so "(int a, Map<K, V> m = null)" gives a and m. A header without "(", or with "()",
	 * gives an empty list.
	 */
	@Override
	public List<String> getParameterNames(List<IToken> headerTokens) {
		List<String> names = new ArrayList<>();
		int open = indexOf(headerTokens, ETokenType.LPAREN, 0);
		if (open < 0) {
			return names;
		}
		int depth = 0;
		String lastIdentifier = null;
		boolean inDefaultValue = false;
		for (int i = open; i < headerTokens.size(); i++) {
			ETokenType type = headerTokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LT || type == ETokenType.LBRACK) {
				depth++;
				if (depth == 1) {
					continue;
				}
			} else if (type == ETokenType.RPAREN || type == ETokenType.GT || type == ETokenType.RBRACK) {
				depth--;
			}
			// Depth 0 is reached only at the ")" closing the list, so the loop stops there and
			// ignores the rest of the header.
			if (depth == 0 || depth == 1 && type == ETokenType.COMMA) {
				if (lastIdentifier != null) {
					names.add(lastIdentifier);
				}
				lastIdentifier = null;
				inDefaultValue = false;
				if (depth == 0) {
					break;
				}
			} else if (depth == 1 && type == ETokenType.EQ) {
				inDefaultValue = true;
			} else if (depth == 1 && type == ETokenType.IDENTIFIER && !inDefaultValue) {
				lastIdentifier = headerTokens.get(i).getText();
			}
		}
		return names;
	}

	/**
	 * Declared names become definitions and identifiers followed by "=" become assignments. Self
	 * modifications become a read plus an assignment, and all other variable identifiers become
	 * reads; dereferenced ones are also recorded as dereferences.
	 */
	@Override
	public VariableReadWriteInfo analyze(List<IToken> tokens, boolean isDeclaration) {
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		Set<Integer> declaredIndices = new HashSet<>();
		if (isDeclaration) {
			declaredIndices = findDeclaredNames(tokens);
		}
		// Identifiers before the first declared name are types or modifiers and are skipped by the
		// check below. The value stays 0 when nothing is declared, so then nothing is skipped.
		int firstDeclaredName = 0;
		if (!declaredIndices.isEmpty()) {
			firstDeclaredName = Collections.min(declaredIndices);
		}
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			ETokenType previous = typeAt(tokens, i - 1);
			ETokenType next = typeAt(tokens, i + 1);
			String name = token.getText();
			if (declaredIndices.contains(i)) {
				if (next == ETokenType.EQ) {
					info.addDefinition(createWrite(name, tokens, i + 2));
				} else if (next == ETokenType.COLON || next == ETokenType.IN) {
					// loop variable of a for-each loop: gets the elements of the iterated expression
					info.addDefinition(new VariableWrite(name, EVariableWriteType.OTHER, null, null, false));
				} else {
					// Declared without an initializer, as in "int x;".
					info.addDefinition(new VariableWrite(name, EVariableWriteType.EMPTY, null, null, false));
				}
				continue;
			}
			// An identifier followed by another identifier is a type ("Foo x"), one followed by
			// "(" is a call, and one followed by an arrow is a lambda parameter. The null test
			// guards only the first operand, since && binds tighter than ||.
			if (previous != null && getNotAllowedBeforeIdentifier().contains(previous) || next == ETokenType.LPAREN
					|| next == ETokenType.IDENTIFIER || next != null && isLambdaArrow(next) || i < firstDeclaredName) {
				// member name, called method or type name (in declarations, before the declared names)
				continue;
			}
			// "==" is a token of its own, so comparisons never reach this branch.
			if (next == ETokenType.EQ) {
				info.addAssignment(createWrite(name, tokens, i + 2));
			} else if (isSelfModification(previous, next)) {
				info.addRead(name);
				info.addAssignment(new VariableWrite(name, EVariableWriteType.OTHER, name, null, false));
			} else {
				// A dereferenced variable also counts as a read.
				if (next != null && getDereferenceOperators().contains(next)) {
					info.addDereference(name);
				}
				info.addRead(name);
			}
		}
		return info;
	}

	/** Returns whether the tokens around a variable modify it based on its own value. */
	private static boolean isSelfModification(ETokenType previous, ETokenType next) {
		for (ETokenType operator : SELF_MODIFICATION_OPERATORS) {
			if (operator == next) {
				return true;
			}
		}
		return previous == ETokenType.PLUSPLUS || previous == ETokenType.MINUSMINUS;
	}

	/**
	 * Returns the indices of the names a declaration declares: identifiers after a type (a type
	 * name, built-in type, "&gt;" or "]") or after a comma following a declared name, that are
	 * followed by "=", ";", ",", ":" or ")".
	 */
	private Set<Integer> findDeclaredNames(List<IToken> tokens) {
		Set<Integer> declared = new HashSet<>();
		int depth = 0;
		int declarationDepth = -1;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACE) {
				depth--;
			}
			if (type != ETokenType.IDENTIFIER) {
				continue;
			}
			ETokenType previous = typeAt(tokens, i - 1);
			ETokenType next = typeAt(tokens, i + 1);
			// A name that ends the token list also counts.
			boolean followedByEnd = next == null || next == ETokenType.EQ || next == ETokenType.SEMICOLON
					|| next == ETokenType.COMMA || next == ETokenType.COLON || next == ETokenType.RPAREN
					|| next == ETokenType.IN;
			boolean afterType = isAfterType(tokens, i);
			boolean afterDeclarator = previous == ETokenType.COMMA && depth == declarationDepth && !declared.isEmpty();
			if (followedByEnd && (afterType || afterDeclarator)) {
				if (declared.isEmpty()) {
					declarationDepth = depth;
				}
				declared.add(i);
			}
		}
		return declared;
	}

	/** Returns whether the token before the index ends a type (a type name, built-in type, "&gt;" or "]"). */
	protected boolean isAfterType(List<IToken> tokens, int index) {
		ETokenType previous = typeAt(tokens, index - 1);
		return previous == ETokenType.IDENTIFIER || previous == ETokenType.GT || previous == ETokenType.RBRACK
				|| previous != null && TYPE_KEYWORDS.contains(previous);
	}

	/** Returns whether the token type after an identifier is the arrow of a lambda ("x -&gt; ...", "x =&gt; ..."). */
	protected boolean isLambdaArrow(ETokenType type) {
		return type == ETokenType.ARROW || type == ETokenType.EQGT;
	}

	/** Creates the write of the value starting at the index (up to the end of the expression). */
	private static VariableWrite createWrite(String name, List<IToken> tokens, int valueStart) {
		List<IToken> value = new ArrayList<>();
		int depth = 0;
		for (int i = valueStart; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACE || type == ETokenType.LBRACK) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACE || type == ETokenType.RBRACK) {
				if (depth == 0) {
					break;
				}
				depth--;
			} else if (depth == 0 && (type == ETokenType.COMMA || type == ETokenType.SEMICOLON)) {
				break;
			}
			value.add(tokens.get(i));
		}
		// Checked first, so a null literal is a NULL write that is marked as a default value.
		if (value.size() == 1 && value.get(0).getType() == ETokenType.NULL_LITERAL) {
			return new VariableWrite(name, EVariableWriteType.NULL, "null", null, true);
		}
		// Tokens are joined with single spaces, so "f(1)" becomes "f ( 1 )", not the source
		// spelling.
		StringBuilder text = new StringBuilder();
		for (IToken token : value) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(token.getText());
		}
		// This returns before the default check; the text is only "new", whatever follows.
		if (!value.isEmpty() && value.get(0).getType() == ETokenType.NEW) {
			return new VariableWrite(name, EVariableWriteType.VALUE, "new", null, false);
		}
		// A default value is either one of the listed single texts or a value starting with a
		// "default" token, as in "default(int)".
		boolean defaultValue = value.size() == 1 && DEFAULT_VALUES.contains(value.get(0).getText())
				|| !value.isEmpty() && value.get(0).getType() == ETokenType.DEFAULT;
		// A single identifier copies another variable, whose name is passed as well.
		if (value.size() == 1 && value.get(0).getType() == ETokenType.IDENTIFIER) {
			return new VariableWrite(name, EVariableWriteType.VARIABLE, text.toString(), value.get(0).getText(),
					defaultValue);
		}
		if (value.size() == 1 && value.get(0).getType().getTokenClass() == ETokenClass.LITERAL) {
			return new VariableWrite(name, EVariableWriteType.VALUE, text.toString(), null, defaultValue);
		}
		return new VariableWrite(name, EVariableWriteType.OTHER, text.toString(), null, defaultValue);
	}

	@Override
	public Condition analyzeCondition(List<IToken> tokens) {
		// Insertion order is kept, and a variable compared twice appears once.
		Set<String> nullChecked = new LinkedHashSet<>();
		// Looks at each triple "left op right", so fewer than three tokens give no null checks.
		for (int i = 0; i + 2 < tokens.size(); i++) {
			ETokenType operator = tokens.get(i + 1).getType();
			if (operator != ETokenType.EQEQ && operator != ETokenType.NOTEQ) {
				continue;
			}
			IToken left = tokens.get(i);
			IToken right = tokens.get(i + 2);
			// "a.x == null" checks a member, not a variable, so a member-access token before the
			// identifier excludes it.
			if (left.getType() == ETokenType.IDENTIFIER && right.getType() == ETokenType.NULL_LITERAL
					&& !getNotAllowedBeforeIdentifier().contains(typeAt(tokens, i - 1))) {
				nullChecked.add(left.getText());
			} else if (left.getType() == ETokenType.NULL_LITERAL && right.getType() == ETokenType.IDENTIFIER
					&& typeAt(tokens, i + 3) != ETokenType.DOT) {
				nullChecked.add(right.getText());
			}
		}
		return new Condition(tokens, nullChecked);
	}

	/** Returns the type of the token at the index or {@code null} outside the list. */
	protected static ETokenType typeAt(List<IToken> tokens, int index) {
		// Returning null outside the list lets callers look at neighbours of the first and last
		// token without bounds checks.
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getType();
	}

	/** Returns the index of the first token of the type from the start, or -1. */
	private static int indexOf(List<IToken> tokens, ETokenType type, int start) {
		for (int i = start; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == type) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the token is a literal. */
	protected static boolean isLiteral(IToken token) {
		return token.getType().getTokenClass() == ETokenClass.LITERAL;
	}
}
