package eu.cqse.check.framework.preprocessor.c;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.cqse.check.framework.preprocessor.IPreprocessor;
import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;

/**
 * Local C/C++ preprocessor: evaluates conditional compilation (#if, #ifdef, #ifndef, #elif, #else,
 * #endif) with the macros defined in the file (undefined names count as 0), removes the directives
 * and expands object-like and function-like macros of the file. Include directives are kept as
 * they are. Expanded tokens are placed at the position of the macro use.
 */
public class CPreprocessor implements IPreprocessor {

	/** Pattern of include directives; group 1 is the included name. */
	public static final Pattern INCLUDE_PATTERN = Pattern.compile("#\\s*(?:include|import)\\s*[<\"]([^>\"]+)[>\"]");

	/** Pattern of directives: group 1 is the keyword, group 2 the rest. */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("#\\s*([A-Za-z_]*)(.*)", Pattern.DOTALL);

	/** Pattern of comments in directives; group 1 is a string or character literal, which is kept. */
	private static final Pattern COMMENT_PATTERN = Pattern
			.compile("(\"[^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+\"|'[^'\\\\]*+(?:\\\\.[^'\\\\]*+)*+')|/\\*.*?\\*/|//.*");

	/** Pattern of macro definitions: name, optional parameter list and body. */
	private static final Pattern DEFINE_PATTERN = Pattern.compile("([A-Za-z_]\\w*)(\\(([^)]*)\\))?(.*)",
			Pattern.DOTALL);

	/** Maximum depth of nested macro expansion. */
	private static final int MAX_EXPANSION_DEPTH = 32;

	/** The macros defined so far. */
	private final Map<String, Macro> macros = new HashMap<>();

	/** {@inheritDoc} */
	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		macros.clear();
		List<IToken> result = new ArrayList<>();
		Deque<ConditionState> conditions = new ArrayDeque<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
				handleDirective(token, conditions);
				continue;
			}
			if (!isActive(conditions)) {
				continue;
			}
			if (token.getType() == ETokenType.IDENTIFIER && macros.containsKey(token.getText())) {
				i = expand(tokens, i, result, token, new HashSet<>(), 0);
				continue;
			}
			result.add(token);
		}
		return result;
	}

	/** Returns whether all enclosing conditions are active. */
	private static boolean isActive(Deque<ConditionState> conditions) {
		for (ConditionState state : conditions) {
			if (!state.active) {
				return false;
			}
		}
		return true;
	}

	/** Handles a directive (definitions only count in active regions). */
	private void handleDirective(IToken token, Deque<ConditionState> conditions) {
		String text = COMMENT_PATTERN.matcher(token.getText().replaceAll("\\\\\\r?\\n", " "))
				.replaceAll(match -> match.group(1) == null ? " " : Matcher.quoteReplacement(match.group(1)));
		Matcher matcher = DIRECTIVE_PATTERN.matcher(text.trim());
		if (!matcher.matches()) {
			return;
		}
		String keyword = matcher.group(1);
		String rest = matcher.group(2).trim();
		boolean parentActive = isActive(conditions);
		switch (keyword) {
		case "if":
			pushCondition(conditions, parentActive && evaluate(rest, token));
			break;
		case "ifdef":
			pushCondition(conditions, parentActive && macros.containsKey(firstWord(rest)));
			break;
		case "ifndef":
			pushCondition(conditions, parentActive && !macros.containsKey(firstWord(rest)));
			break;
		case "elif":
			if (!conditions.isEmpty()) {
				ConditionState state = conditions.pop();
				boolean active = !state.anyBranchTaken && isActive(conditions) && evaluate(rest, token);
				conditions.push(new ConditionState(active, state.anyBranchTaken || active));
			}
			break;
		case "else":
			if (!conditions.isEmpty()) {
				ConditionState state = conditions.pop();
				boolean active = !state.anyBranchTaken && isActive(conditions);
				conditions.push(new ConditionState(active, true));
			}
			break;
		case "endif":
			if (!conditions.isEmpty()) {
				conditions.pop();
			}
			break;
		case "define":
			if (parentActive) {
				define(rest, token);
			}
			break;
		case "undef":
			if (parentActive) {
				macros.remove(firstWord(rest));
			}
			break;
		default:
			break;
		}
	}

	/** Pushes a new condition. */
	private static void pushCondition(Deque<ConditionState> conditions, boolean active) {
		conditions.push(new ConditionState(active, active));
	}

	/** Returns the first word of the text. */
	private static String firstWord(String text) {
		Matcher matcher = Pattern.compile("[A-Za-z_]\\w*").matcher(text);
		if (matcher.find()) {
			return matcher.group();
		}
		return "";
	}

	/** Records a macro definition. */
	private void define(String definition, IToken directive) {
		Matcher matcher = DEFINE_PATTERN.matcher(definition);
		if (!matcher.matches()) {
			return;
		}
		String name = matcher.group(1);
		List<String> parameters = null;
		if (matcher.group(2) != null) {
			parameters = new ArrayList<>();
			for (String parameter : matcher.group(3).split(",")) {
				if (!parameter.trim().isEmpty()) {
					parameters.add(parameter.trim());
				}
			}
		}
		List<IToken> body = ScannerUtils.getTokens(matcher.group(4).trim(), ELanguage.CPP, directive.getOriginId());
		macros.put(name, new Macro(parameters, body));
	}

	/**
	 * Expands the macro used at the given index and adds the result (placed at the position of the
	 * use) to the result list. Returns the index of the last token consumed.
	 */
	private int expand(List<IToken> tokens, int index, List<IToken> result, IToken use, Set<String> active,
			int depth) {
		IToken token = tokens.get(index);
		Macro macro = macros.get(token.getText());
		if (macro == null || active.contains(token.getText()) || depth > MAX_EXPANSION_DEPTH) {
			result.add(place(token, use));
			return index;
		}
		List<IToken> replacement = macro.body;
		int lastIndex = index;
		if (macro.parameters != null) {
			if (index + 1 >= tokens.size() || tokens.get(index + 1).getType() != ETokenType.LPAREN) {
				// function-like macro name without arguments is no use
				result.add(place(token, use));
				return index;
			}
			List<List<IToken>> arguments = new ArrayList<>();
			lastIndex = readArguments(tokens, index + 1, arguments);
			replacement = substitute(macro, arguments);
		}
		active.add(token.getText());
		for (int i = 0; i < replacement.size(); i++) {
			i = expand(replacement, i, result, use, active, depth + 1);
		}
		active.remove(token.getText());
		return lastIndex;
	}

	/** Reads the arguments of a macro use starting at the opening parenthesis. Returns the index of the closing one. */
	private static int readArguments(List<IToken> tokens, int openIndex, List<List<IToken>> arguments) {
		int depth = 0;
		List<IToken> current = new ArrayList<>();
		for (int i = openIndex; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN) {
				depth++;
				if (depth == 1) {
					continue;
				}
			} else if (type == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					arguments.add(current);
					return i;
				}
			} else if (type == ETokenType.COMMA && depth == 1) {
				arguments.add(current);
				current = new ArrayList<>();
				continue;
			}
			current.add(token);
		}
		arguments.add(current);
		return tokens.size() - 1;
	}

	/** Returns the macro body with the parameters replaced by the arguments. */
	private static List<IToken> substitute(Macro macro, List<List<IToken>> arguments) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : macro.body) {
			int parameterIndex = macro.parameters.indexOf(token.getText());
			if (token.getType() == ETokenType.IDENTIFIER && parameterIndex >= 0) {
				if (parameterIndex < arguments.size()) {
					result.addAll(arguments.get(parameterIndex));
				}
			} else if (token.getType() == ETokenType.IDENTIFIER && "__VA_ARGS__".equals(token.getText())) {
				for (int i = macro.parameters.size() - 1; i < arguments.size(); i++) {
					if (i >= macro.parameters.size()) {
						result.add(token.newToken(ETokenType.COMMA, token.getOffset(), token.getLineNumber(), ",",
								token.getOriginId()));
					}
					if (i >= 0) {
						result.addAll(arguments.get(i));
					}
				}
			} else if (token.getType() != ETokenType.HASH) {
				result.add(token);
			}
		}
		return result;
	}

	/** Returns the token placed at the position of the macro use. */
	private static IToken place(IToken token, IToken use) {
		if (token == use) {
			return token;
		}
		return token.newToken(token.getType(), use.getOffset(), use.getLineNumber(), token.getText(),
				use.getOriginId());
	}

	/** Evaluates the condition of an #if or #elif (undefined names count as 0). */
	private boolean evaluate(String condition, IToken directive) {
		List<IToken> conditionTokens = ScannerUtils.getTokens(condition, ELanguage.CPP, directive.getOriginId());
		List<IToken> expanded = new ArrayList<>();
		for (int i = 0; i < conditionTokens.size(); i++) {
			IToken token = conditionTokens.get(i);
			if (token.getType() == ETokenType.IDENTIFIER && "defined".equals(token.getText())) {
				int nameIndex = i + 1;
				boolean parenthesized = nameIndex < conditionTokens.size()
						&& conditionTokens.get(nameIndex).getType() == ETokenType.LPAREN;
				if (parenthesized) {
					nameIndex++;
				}
				String name = "";
				if (nameIndex < conditionTokens.size()) {
					name = conditionTokens.get(nameIndex).getText();
				}
				String value = macros.containsKey(name) ? "1" : "0";
				expanded.add(token.newToken(ETokenType.INTEGER_LITERAL, token.getOffset(), token.getLineNumber(), value,
						token.getOriginId()));
				i = parenthesized ? nameIndex + 1 : nameIndex;
				continue;
			}
			if (token.getType() == ETokenType.IDENTIFIER && macros.containsKey(token.getText())) {
				i = expand(conditionTokens, i, expanded, token, new HashSet<>(), 0);
				continue;
			}
			expanded.add(token);
		}
		try {
			return new ConditionEvaluator(expanded).evaluate() != 0;
		} catch (IllegalArgumentException e) {
			// unparsable conditions count as false, like undefined macros
			return false;
		}
	}

	/** A macro definition. */
	private static final class Macro {

		/** The parameter names (null for object-like macros). */
		private final List<String> parameters;

		/** The body tokens. */
		private final List<IToken> body;

		/** Constructor. */
		private Macro(List<String> parameters, List<IToken> body) {
			this.parameters = parameters;
			this.body = Collections.unmodifiableList(body);
		}
	}

	/** The state of a conditional compilation block. */
	private static final class ConditionState {

		/** Whether the current branch is active. */
		private final boolean active;

		/** Whether any branch of the block was taken. */
		private final boolean anyBranchTaken;

		/** Constructor. */
		private ConditionState(boolean active, boolean anyBranchTaken) {
			this.active = active;
			this.anyBranchTaken = anyBranchTaken;
		}
	}
}
