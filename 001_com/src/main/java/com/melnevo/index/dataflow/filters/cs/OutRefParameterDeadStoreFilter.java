package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.FalsePositiveFilterUtils;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.util.CsLanguageFeatureParser;
import eu.cqse.check.framework.util.tokens.TokenPattern;
import eu.cqse.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.cs.CsDefUseHeuristic;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters out out-parameters or ref-parameters that occur as assignment. Both out and ref parameters map the value of
 * the variable to the passed object. See
 * <a href="https://docs.microsoft.com/en-us/dotnet/articles/csharp/language-reference/keywords/ref">Microsoft docs</a>
 * for details
 *
 * public void Foo()
 * {
 *   string outVar;
 *   MyTryMethod(out outVar);
 *   ...
 * }
 *
 * public void Bar()
 * {
 *   int refVar; // initialized to 0 outside of method
 *   MyMethodByRef(ref refVar); // assigns refVar = 1
 *   refVar++; // refVar = 2
 *   ...
 * }
 */
public class OutRefParameterDeadStoreFilter implements IFalsePositiveFilter {

	/**
	 * Alternatives are tried in order: "Type name", then "primitive, string or var name", then a
	 * bare name. Group 0 is always the last identifier, and a following dereference operator
	 * rejects the match.
	 */
	private static final TokenPattern OUT_PARAMETER_PATTERN =
			/* Example statement: (MyTryMethod(out someVar1, out someVar2))
			 *                                    ^          ^    ^
			 *                                    |          |    |
			 *                            ETokenType.OUT     |   ETokenType.IDENTIFIER
			 *                                               |
			 *                                             Primitive type (matched together with IDENTIFIER)
			 *
			 * There are four possible constellations of tokens. For each scenario, the last
			 * identifier will be registered as group (and other parts are optional).
			 *  - ETokenType.OUT ETokenType.IDENTIFIER
			 *  - ETokenType.OUT ETokenType.IDENTIFIER ETokenType.IDENTIFIER
			 *  - ETokenType.OUT ETokenType.PRIMITIVE_TYPE ETokenType.IDENTIFIER
			 *  - ETokenType.OUT ETokenType.VAR ETokenType.IDENTIFIER
			 */
			new TokenPattern().sequence(ETokenType.OUT)
					.alternative(new TokenPattern().sequence(ETokenType.IDENTIFIER).sequence(ETokenType.IDENTIFIER).group(0),
							new TokenPattern().alternative(ETokenType.STRING, CsLanguageFeatureParser.PRIMITIVE_TYPE_TOKENS, ETokenType.VAR)
									.sequence(ETokenType.IDENTIFIER).group(0),
							new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0))
					.notFollowedBy(CsDefUseHeuristic.DEREFERENCE_OPERATORS);

	/**
	 * Group 0 is the identifier after "ref" and an optional primitive type; a following
	 * dereference operator rejects the match, so "ref a.b" is not treated as a write of "a".
	 */
	private static final TokenPattern REF_PARAMETER_PATTERN =
			/* Example statement: (MyMethod(ref someVar0, ref object someVar1, ref a.b.c.source2))
			 *                                 ^   ^               ^                  ^
			 *                                 |   |               |           ETokenClass.IDENTIFIER (class qualified name)
			 *                                 |   |      Explicit class name - part of the same pattern assignment
			 *                                 |   |
			 *                                 |   Optional explicit type name
			 *                          ETokenType.REF
			 */
			new TokenPattern().sequence(ETokenType.REF)
					.optional(CsLanguageFeatureParser.PRIMITIVE_TYPE_TOKENS).sequence(ETokenType.ETokenClass.IDENTIFIER).group(0)
					.notFollowedBy(CsDefUseHeuristic.DEREFERENCE_OPERATORS);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
							  List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// Either an out or ref argument at a call site, or an out parameter declared by the method
		// itself.
		return isRefOrOutParameterInMethodCall(variable, statement) || isOutParameterInMethodDefinition(variable, cfg);
	}

	/**
	 * Filters out out/ref-parameters that occur in a statement.
	 */
	private static boolean isRefOrOutParameterInMethodCall(String variable, ControlFlowNode statement) {
		List<IToken> tokens = statement.getTokens();
		// Cheap precheck: the variable's text must appear inside the parentheses of some call,
		// otherwise neither pattern can apply.
		if (!isPassedAsMethodParameter(tokens, variable)) {
			return false;
		}
		if(isRefParameter(tokens, variable)) {
			// ref-variables can be filtered always since they can be read as well (and Java classes don't have the ability
			// to write objects). If ref-variables are only written without a following read, a warning should be triggered,
			// but not as of now.
			return true;
		}
		// An out argument is filtered only if the statement reads the variable again after it, or
		// it is the underscore discard.
		return isOutParameter(tokens, variable) && (isOutParameterUsedInStatementAfterward(tokens, variable) || FalsePositiveFilterUtils.isUnderscoreDiscard(variable));
	}

	private static boolean isPassedAsMethodParameter(List<IToken> tokens, String variable) {
		// Every "identifier (" sequence is treated as a call; nested parentheses are skipped, so
		// arguments of inner calls count for the outer call too.
		for(Integer index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, new ETokenType[]{ETokenType.IDENTIFIER, ETokenType.LPAREN})) {
			List<IToken> methodParameters = TokenStreamUtils.tokensBetweenWithNesting(tokens, index + 1, ETokenType.LPAREN, ETokenType.RPAREN);
			// Compares token text only, so any token equal to the variable name counts, whatever
			// its role.
			Optional<IToken> parameter = methodParameters.stream().filter(token -> token.getText().equals(variable)).findFirst();
			if(parameter.isPresent()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isRefParameter(List<IToken> tokens, String variable) {
		for (TokenPatternMatch match : REF_PARAMETER_PATTERN.findAll(tokens)) {
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOutParameter(List<IToken> tokens, String variable) {
		for (TokenPatternMatch match : OUT_PARAMETER_PATTERN.findAll(tokens)) {
			if (match.groupString(0).equals(variable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Out parameters of the analysed method appear as default-initialized writes on the root node.
	 */
	private static boolean isOutParameterInMethodDefinition(String variable, ControlFlowGraph cfg) {
		ControlFlowNode parameterControlFlowNode = cfg.getRoot();
		for(VariableWrite assignment : parameterControlFlowNode.getReadWriteInfo().getAllWrites()) {
			if(assignment.isDefaultInitialization() && assignment.getChangedVariable().equals(variable)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isOutParameterUsedInStatementAfterward(List<IToken> tokens, String variable) {
		// The call to get() cannot fail here because isPassedAsMethodParameter already found a
		// token with this text. The search starts at its first occurrence.
		IToken variableToken = tokens.stream().filter(token -> token.getText().equals(variable)).findFirst().get();
		return FalsePositiveFilterUtils.isVariableUsedInStatementAfterward(tokens, variable, tokens.indexOf(variableToken));
	}
}
