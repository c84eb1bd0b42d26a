package eu.cqse.check.framework.util.abap;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/**
 * Recognizes calls in ABAP statements: CALL METHOD, functional method calls (obj->m( ... ),
 * cl=>m( ... ), m( ... )), CALL FUNCTION, PERFORM and CREATE OBJECT.
 */
public class AbapMethodCallRecognizer {

	/** Keywords introducing named parameters of calls. */
	private static final Set<ETokenType> PARAMETER_KEYWORDS = EnumSet.of(ETokenType.EXPORTING, ETokenType.IMPORTING,
			ETokenType.CHANGING, ETokenType.TABLES, ETokenType.EXCEPTIONS);

	/** Returns information on the call in the statement tokens, or empty if they contain none. */
	public static Optional<MethodCallInfo> parse(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return Optional.empty();
		}
		ETokenType first = tokens.get(0).getType();
		// CALL METHOD and CALL FUNCTION need a third token at index 2, which is the reference or
		// the function name.
		if (first == ETokenType.CALL && tokens.size() > 2) {
			ETokenType second = tokens.get(1).getType();
			if (second == ETokenType.METHOD) {
				// In the keyword form there is no assignee, and parameters may follow without
				// parentheses.
				return parseMethodReference(tokens, 2, null, true);
			}
			if (second == ETokenType.FUNCTION) {
				// The function name is a literal such as 'Z_FUNC', which gives Z_FUNC. It serves
				// as both method and container name, and the call counts as static.
				String name = stripQuotes(tokens.get(2).getText());
				return Optional.of(new MethodCallInfo(name, name, true, false, null,
						readNamedParameters(tokens, 3)));
			}
			return Optional.empty();
		}
		if (first == ETokenType.PERFORM && tokens.size() > 1) {
			String name = tokens.get(1).getText();
			// A form name in parentheses is not recognized as a call.
			if (tokens.get(1).getType() == ETokenType.LPAREN) {
				return Optional.empty();
			}
			// Parameters of PERFORM are not read, so the map is always empty.
			return Optional.of(new MethodCallInfo(name, "", false, true, null, Collections.emptyMap()));
		}
		if (first == ETokenType.CREATE && tokens.size() > 2 && tokens.get(1).getType() == ETokenType.OBJECT) {
			String container = "";
			// Searches after CREATE OBJECT var for TYPE followed by a name. TYPE ( ... ) leaves
			// the container empty. The bound i + 1 keeps the name index in range.
			for (int i = 3; i + 1 < tokens.size(); i++) {
				if (tokens.get(i).getType() == ETokenType.TYPE
						&& tokens.get(i + 1).getType() != ETokenType.LPAREN) {
					container = tokens.get(i + 1).getText();
					break;
				}
			}
			// The created variable is reported as the assignee of the constructor call.
			return Optional.of(new MethodCallInfo("constructor", container, false, false,
					AbapLanguageFeatureParser.normalizeVariable(tokens.get(2).getText()),
					readNamedParameters(tokens, 3)));
		}
		// functional call, possibly with assignment: [target =] ref( ... )
		int start = 0;
		String assignee = null;
		// Only a single identifier before = counts as target. The reference then starts at index
		// 2.
		if (tokens.size() > 2 && tokens.get(1).getType() == ETokenType.EQ
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(0))) {
			assignee = AbapLanguageFeatureParser.normalizeVariable(tokens.get(0).getText());
			start = 2;
		}
		return parseMethodReference(tokens, start, assignee, false);
	}

	/**
	 * Parses a method reference (obj->m, cl=>m or m) at the start index, followed by a parameter
	 * list in parentheses (functional form) or by parameter keywords (CALL METHOD form).
	 */
	private static Optional<MethodCallInfo> parseMethodReference(List<IToken> tokens, int start, String assignee,
			boolean callMethodForm) {
		int i = start;
		String container = "";
		boolean staticCall = false;
		String methodName = null;
		// Each obj-> or cl=> step consumes two tokens, and only the last container survives:
		// a->b->m( gives container b. A separator with no token after it is taken as the method
		// name.
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			if (!AbapLanguageFeatureParser.isPossiblyIdentifier(token)) {
				return Optional.empty();
			}
			if (i + 2 < tokens.size() && (tokens.get(i + 1).getType() == ETokenType.ARROW
					|| tokens.get(i + 1).getType() == ETokenType.EQGT)) {
				// Only the last separator decides whether the call is static.
				staticCall = tokens.get(i + 1).getType() == ETokenType.EQGT;
				container = token.getText();
				i += 2;
				continue;
			}
			methodName = token.getText();
			i++;
			break;
		}
		if (methodName == null) {
			return Optional.empty();
		}
		// names with interface prefix (intf~method) are kept as a whole
		while (i + 1 < tokens.size() && tokens.get(i).getType() == ETokenType.COMP
				&& tokens.get(i).getOffset() == tokens.get(i - 1).getEndOffset() + 1) {
			methodName = methodName + "~" + tokens.get(i + 1).getText();
			i += 2;
		}
		Map<String, String> parameters;
		// The parenthesis must also touch the name: m( x ) is functional, m ( x ) is not.
		if (i < tokens.size() && tokens.get(i).getType() == ETokenType.LPAREN
				&& tokens.get(i).getOffset() == tokens.get(i - 1).getEndOffset() + 1) {
			parameters = readFunctionalParameters(tokens, i + 1);
		} else if (callMethodForm) {
			parameters = readNamedParameters(tokens, i);
		} else {
			// Outside CALL METHOD, a name without an attached parenthesis, such as x = y, is no
			// call.
			return Optional.empty();
		}
		return Optional.of(new MethodCallInfo(methodName, container, staticCall, false, assignee, parameters));
	}

	/**
	 * Reads the named parameters of a functional call starting after the opening parenthesis. Without
	 * keywords the pairs are exporting parameters.
	 */
	private static Map<String, String> readFunctionalParameters(List<IToken> tokens, int start) {
		int end = start;
		// Depth starts at 1 because the opening parenthesis is already consumed. Without a
		// matching close, end becomes the list size.
		int depth = 1;
		while (end < tokens.size()) {
			ETokenType type = tokens.get(end).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN && --depth == 0) {
				break;
			}
			end++;
		}
		// Cutting the list at the closing parenthesis keeps indices unchanged and drops pairs
		// after the call.
		return readNamedParameters(tokens.subList(0, end), start);
	}

	/** Reads "formal = actual" pairs at nesting depth 0 from the start index on. */
	private static Map<String, String> readNamedParameters(List<IToken> tokens, int start) {
		Map<String, String> parameters = new LinkedHashMap<>();
		int depth = 0;
		// The bound keeps the formal name, the = and the actual in range.
		for (int i = start; i + 2 < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (depth == 0 && !PARAMETER_KEYWORDS.contains(type)
					&& tokens.get(i + 1).getType() == ETokenType.EQ
					&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(i))) {
				// A repeated formal name overwrites the value but keeps its first position.
				parameters.put(tokens.get(i).getText().toLowerCase(Locale.ROOT), tokens.get(i + 2).getText());
			}
		}
		return parameters;
	}

	/** Removes enclosing quotes of a literal. */
	private static String stripQuotes(String text) {
		// Only the first character is checked, yet both ends are cut. The length check avoids
		// cutting a lone quote.
		if (text.length() >= 2 && (text.startsWith("'") || text.startsWith("`"))) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/** Information on a recognized call. */
	public static class MethodCallInfo {

		/** The called method (form, function) name. */
		private final String methodName;

		/** The container (class, object or function name), empty if unknown. */
		private final String methodContainerName;

		/** Whether the call is static (class=>method or CALL FUNCTION). */
		private final boolean staticCall;

		/** Whether the call is a PERFORM. */
		private final boolean formCall;

		/** The variable the result is assigned to, or null. */
		private final String assignee;

		/** The named parameters (formal name in lower case to actual parameter text). */
		private final Map<String, String> namedParameters;

		/** Constructor. */
		public MethodCallInfo(String methodName, String methodContainerName, boolean staticCall, boolean formCall,
				String assignee, Map<String, String> namedParameters) {
			this.methodName = methodName;
			this.methodContainerName = methodContainerName;
			this.staticCall = staticCall;
			this.formCall = formCall;
			this.assignee = assignee;
			this.namedParameters = namedParameters;
		}

		/** Returns the called method name. */
		public String getMethodName() {
			return methodName;
		}

		/** Returns the container name (empty if unknown). */
		public String getMethodContainerName() {
			return methodContainerName;
		}

		/** Returns whether the call is static. */
		public boolean isStaticCall() {
			return staticCall;
		}

		/** Returns whether the call is a PERFORM. */
		public boolean isFormCall() {
			return formCall;
		}

		/** Returns the variable the result is assigned to, or null. */
		public String getAssignee() {
			return assignee;
		}

		/** Returns the named parameters (formal name in lower case to actual parameter text). */
		public Map<String, String> getNamedParameters() {
			return namedParameters;
		}
	}
}
