package org.solmerio.engine.controlflowgraph.heuristics.cs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;

/** The def-use heuristic of C#. */
public class CsDefUseHeuristic extends CLikeDefUseHeuristicBase {

	/** Token types that, directly before an identifier, make it a member name (e.g. "a.b", "a?.b", "a-&gt;b"). */
	public static final Set<ETokenType> NOT_ALLOWED_BEFORE_IDENTIFIER = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.DOT, ETokenType.QUESTIONDOT, ETokenType.ARROW, ETokenType.SCOPE));

	/** Token types that dereference the variable before them ("a.b", "a-&gt;b", "a[i]"). */
	public static final Set<ETokenType> DEREFERENCE_OPERATORS = Collections
			.unmodifiableSet(EnumSet.of(ETokenType.DOT, ETokenType.ARROW, ETokenType.LBRACK));

	/** Contextual keywords: token types of their own, yet valid names of parameters and locals. */
	private static final Set<ETokenType> CONTEXTUAL_KEYWORDS = EnumSet.of(ETokenType.VALUE, ETokenType.GET,
			ETokenType.SET, ETokenType.INIT, ETokenType.VAR, ETokenType.WHERE, ETokenType.FROM, ETokenType.SELECT,
			ETokenType.GROUP, ETokenType.BY, ETokenType.INTO, ETokenType.JOIN, ETokenType.ON, ETokenType.EQUALS,
			ETokenType.LET, ETokenType.ORDERBY, ETokenType.WHEN, ETokenType.GLOBAL, ETokenType.RECORD,
			ETokenType.DYNAMIC, ETokenType.ASYNC, ETokenType.AWAIT, ETokenType.YIELD, ETokenType.PARTIAL,
			ETokenType.NAMEOF);

	/** Token types after a declared name. */
	private static final Set<ETokenType> AFTER_DECLARED_NAME = EnumSet.of(ETokenType.EQ, ETokenType.SEMICOLON,
			ETokenType.COMMA, ETokenType.RPAREN, ETokenType.IN);

	/** The contextual keywords that the executable declares as names of parameters or locals. */
	private final Set<String> keywordNames = new HashSet<>();

	/**
	 * The header counts as declaring, so keyword parameter names such as "value" are remembered
	 * for the body.
	 */
	@Override
	public List<String> getParameterNames(List<IToken> headerTokens) {
		return super.getParameterNames(asNames(headerTokens, true));
	}

	@Override
	public VariableReadWriteInfo analyze(List<IToken> tokens, boolean isDeclaration) {
		return super.analyze(asNames(tokens, isDeclaration), isDeclaration);
	}

	@Override
	public Condition analyzeCondition(List<IToken> tokens) {
		return super.analyzeCondition(asNames(tokens, false));
	}

	/**
	 * Returns the tokens with each contextual keyword that stands as a name made an identifier: one declared here
	 * (after a type, before "=", ";", ",", ")" or "in") or before as a parameter or local, where no name follows it
	 * (as in "var x" or "from x in").
	 */
	private List<IToken> asNames(List<IToken> tokens, boolean declaring) {
		// Replacements go into this copy, while the checks below still read the original tokens.
		List<IToken> names = new ArrayList<>(tokens);
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (!CONTEXTUAL_KEYWORDS.contains(token.getType())) {
				continue;
			}
			ETokenType next = typeAt(tokens, i + 1);
			// keywordNames outlives the call: a name added here is recognized in all later calls
			// on this instance. So a declaration has to be analyzed before the statements that use
			// the name.
			if (declaring && isAfterType(tokens, i) && AFTER_DECLARED_NAME.contains(next)) {
				keywordNames.add(token.getText());
			}
			// A keyword followed by a name is used as a keyword or type ("var x", "from x in") and
			// stays unchanged. The name was added just above, so its declaring occurrence is
			// converted too.
			if (keywordNames.contains(token.getText()) && next != ETokenType.IDENTIFIER
					&& !CONTEXTUAL_KEYWORDS.contains(next)) {
				// Only the token type changes; offset, line, text and origin stay the same.
				names.set(i, token.newToken(ETokenType.IDENTIFIER, token.getOffset(), token.getLineNumber(),
						token.getText(), token.getOriginId()));
			}
		}
		return names;
	}

	@Override
	protected Set<ETokenType> getNotAllowedBeforeIdentifier() {
		return NOT_ALLOWED_BEFORE_IDENTIFIER;
	}

	@Override
	protected Set<ETokenType> getDereferenceOperators() {
		return DEREFERENCE_OPERATORS;
	}
}
