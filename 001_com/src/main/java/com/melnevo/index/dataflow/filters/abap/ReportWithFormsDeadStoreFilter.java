package com.melnevo.index.dataflow.filters.abap;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters out dead stores caused by forms in reports.
 */
public class ReportWithFormsDeadStoreFilter implements IFalsePositiveFilter {

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		// The filter ignores the variable and statement: every dead store in a report file with
		// subroutines is suppressed.
		return isReport(controlFlowGraph.getEntities()) && containsSubroutines(fileEntities);
	}

	/**
	 * Checks if a list of entities contains a report
	 */
	private static boolean isReport(List<ShallowEntity> executableEntities) {
		// Only the first executable entity's subtype is compared, case-insensitively; an empty
		// list means not a report.
		return !executableEntities.isEmpty() && executableEntities.get(0).getSubtype().equalsIgnoreCase("report");
	}

	/**
	 * Checks if a file contains more than one method entity, i.e. subroutines
	 */
	private static boolean containsSubroutines(List<ShallowEntity> fileEntities) {
		// More than one method entity is required, since a single method entity alone does not
		// count as having subroutines.
		return ShallowEntityTraversalUtils.listEntitiesOfType(fileEntities, EShallowEntityType.METHOD).size() > 1;
	}

}
