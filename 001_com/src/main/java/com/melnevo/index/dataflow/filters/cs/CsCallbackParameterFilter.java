package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Removes findings about unused parameters of methods that follow the C# callback naming pattern "OnX",
 * e.g. OnPointerDown.
 */
public class CsCallbackParameterFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> entities, TokenElementInfo element) {
		// The check is case-insensitive and looks only at the name prefix, so any method whose
		// name starts with "on" is filtered, whatever the variable.
		return controlFlowGraph.getMethodName().toLowerCase().startsWith("on");
	}

}
