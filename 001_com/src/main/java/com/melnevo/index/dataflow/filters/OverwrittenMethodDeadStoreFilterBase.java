package com.melnevo.index.dataflow.filters;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * False positive filter for dead stores on overwritten methods. A
 * function/method is overwritten if it is impossible to write explicit
 * functions for that method, but local variable declarations still happen in
 * that method. An example for this is C++ copy assignment or the derived case
 * of move assignment. This filter filters false positives with dead stores
 * like:
 * <p>
 * In:<br>
 * class A inherits B {<br>
 * <br>
 * A&operator=(const A& a) {<br>
 * a = b;<br>
 * }<br>
 * }<br>
 * <br>
 * Out:<br>
 * A### a = a_in
 */
public abstract class OverwrittenMethodDeadStoreFilterBase implements IFalsePositiveFilter {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// Both conditions must hold: the method is one of the overwritten kinds and the variable
		// is one of its parameters.
		if (isOverwrittenMethod(controlFlowGraph)
				&& FalsePositiveFilterUtils.isMethodParameter(variable, controlFlowGraph)) {
			// Filters only when the parameter has a single version, i.e. it is never reassigned
			// inside the method; a reassigned parameter keeps its finding.
			return !FalsePositiveFilterUtils.hasMoreThanOneVersion(statement, variable);
		}

		return false;
	}

	/**
	 * True if the method is an overwritten method.
	 */
	protected abstract boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph);
}
