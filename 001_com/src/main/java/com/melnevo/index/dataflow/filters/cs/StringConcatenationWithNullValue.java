/*
 * Suppresses a finding for a C# local variable declared as string when the flagged statement
 * extends it with +=, as in s += x. isFiltered first finds the variable's local-variable
 * declaration among the control flow graph's statement entities. It then asks
 * isStringConcatetanitonOperand whether += directly follows the variable, checks that the
 * statement records an assignment to it, and finally reads the declared type from the
 * declaration's start tokens.
 */
package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.TokenStreamTextUtils;
import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.cqse.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;

public class StringConcatenationWithNullValue implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Only the first local-variable statement whose name matches is used, so a second
		// declaration with the same name is ignored.
		Optional<ShallowEntity> shallowEntity = ShallowEntityTraversalUtils.listEntitiesOfType(
				controlFlowGraph.getEntities(), EShallowEntityType.STATEMENT).stream()
				.filter(entity -> entity.getSubtype().equals("local variable"))
				.filter(entity -> entity.getName().equals(variable))
				.findFirst();
		if (shallowEntity.isPresent() &&
				isStringConcatetanitonOperand(statement, variable)) {
			Optional<VariableWrite> variableWrite = statement.getReadWriteInfo().getAssignments()
					.stream().filter(assignment -> assignment.getChangedVariable().equals(variable))
					.findFirst();
			// Without a recorded write to the variable there is no store to excuse, so nothing is
			// filtered.
			if(!variableWrite.isPresent()) {
				return false;
			}
			String variableType = LanguageFeatureParser.CS.getVariableTypeFromTokens(shallowEntity.get().ownStartTokens());
			// The type is compared case-insensitively with the enum name STRING, so both string
			// and String match.
			return variableType.equalsIgnoreCase(ETokenType.STRING.name());
		}
		return false;
	}

	private static boolean isStringConcatetanitonOperand(ControlFlowNode statement, String variablename) {
		List<IToken> statementTokens = statement.getTokens();
		// Only the variable's first occurrence is tested: for s += x the variable is at index 0
		// and PLUSEQ at 1, which gives true, while for t = s + x the token after s is PLUS, which
		// gives false.
		int variableIndex = TokenStreamTextUtils.findFirst(statementTokens, variablename);
		int plusEqualTokenIndex = variableIndex + 1;
		return variableIndex != TokenStreamTextUtils.NOT_FOUND &&
				plusEqualTokenIndex < statementTokens.size() &&
				statementTokens.get(plusEqualTokenIndex).getType() == ETokenType.PLUSEQ;
	}

}
