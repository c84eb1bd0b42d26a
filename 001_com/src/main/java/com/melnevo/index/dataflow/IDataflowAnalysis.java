package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/** Dataflow analysis to run on one method */
public interface IDataflowAnalysis {

	/** Analyze method given by the element according to its cfg */
	ListMap<String, IndexFinding> analyze(TokenElementInfo element, ControlFlowGraph coreCfg,
			List<IFalsePositiveFilter> filters, ISolmeRioLogger logger, List<ShallowEntity> fileEntities)
			throws SolmeRioException;

}
