package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Filters false positives which occur for C# method return tuples. Methods with a return type containing a tuple with
 * named entries, can either return a matching tuple or a value, without creating a tuple. Returning a value is seen
 * as a double assignment. e.g.:
 *
 * public (int code, string message) GetError()
 * {
 *     return (-1, "Error");
 * }
 *
 * public int GetError()
 * {
 *     return -1;
 * }
 *
 * See the <a href="https://docs.microsoft.com/de-de/dotnet/csharp/tuples">Microsoft C# Docs for details</a>
 */
public class MethodReturnTupleDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities, TokenElementInfo element) {
		// Collects every variable the root node defines, so the check below can ask whether the
		// reported variable is one of the named tuple entries declared in the signature.
		Set<String> declaredMethodReturnTupleVariables = new HashSet<>(CollectionUtils.map(statement.getReadWriteInfo().getDefinitions(), VariableWrite::getChangedVariable));
		// Filtered only when all hold: the statement is the root node, it contains the method's
		// own name as an identifier, it defines the variable, and the graph also uses that
		// variable as a global.
		return statement.equals(controlFlowGraph.getRoot()) &&
				statement.getTokens().stream().anyMatch(token -> token.getType().isIdentifier() &&
				token.getText().equals(controlFlowGraph.getMethodName())) &&
				declaredMethodReturnTupleVariables.contains(variable) &&
				controlFlowGraph.getUsedGlobalVariables().contains(variable);
	}
}
