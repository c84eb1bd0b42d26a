package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters out dead stores of trivial variable definitions.
 */
public class TrivialVariableDefinitionDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {

		// Only definitions are inspected, and only the first one for this variable decides the
		// result.
		for (VariableWrite write : statement.getReadWriteInfo().getDefinitions()) {
			if (!write.getChangedVariable().equals(variable)) {
				continue;
			}

			// Plain literal values and null writes go on to the version check; any other write
			// type, or a "new" value, keeps the finding.
			if (!isAssignedValueIsLiteral(write) && write.getType() != VariableWrite.EVariableWriteType.NULL) {
				return false;
			}

			// if there is more than one version of a variable and that variable is overwritten by a
			// literal value, it indicates that the variable is defined and then immediately overwritten by
			// a string literal, which is usually an artifact or a false positive
			// If the statement is a variable
			// declaration, then this is also always a trivial assignment
			return FalsePositiveFilterUtils.hasMoreThanOneVersion(statement, variable);
		}

		return false;
	}

	/**
	 * Checks if the assigned value of the definition is a plain value and not a
	 * 'new' statement (and is therefore a trivial value, i.e. an empty string
	 * literal or similar).
	 */
	private static boolean isAssignedValueIsLiteral(VariableWrite write) {
		// Only an assigned value of exactly "new" is excluded; other allocation forms still count
		// as literal here.
		return write.getType() == VariableWrite.EVariableWriteType.VALUE && !write.getAssignedValue().equals("new");
	}

}
