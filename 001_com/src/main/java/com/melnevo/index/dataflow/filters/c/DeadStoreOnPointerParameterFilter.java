package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CDataflowUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters out C dead stores of parameters with mutable values on the function
 * entry when the parameter is a pointer. C can very much be compared to an
 * assembler: by default everything in function calls is called by value unlike
 * Java, where objects are passed around by reference. If a pointer is passed as
 * parameter it is very likely it is used in the function. If the variable is an
 * absolute data type, then this heuristic is disabled.
 */
public class DeadStoreOnPointerParameterFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> entities, TokenElementInfo element) {
		// Only the root node, the function entry where parameters get their values, is considered.
		return statement == controlFlowGraph.getRoot()
				&& CDataflowUtils.isPointerOrAddressParameterWithMutableValue(variable, controlFlowGraph);
	}

}
