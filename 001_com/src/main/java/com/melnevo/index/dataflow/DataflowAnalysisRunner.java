/*
 * Runs the configured dataflow analysis on the control-flow graphs of each element and gathers
 * every graph's findings into one shared map. process hands each element to analyzeElement, which
 * skips elements in languages without dataflow heuristics or without graphs, then analyzes graph
 * by graph and merges the results. A failure in one graph is logged and does not stop the
 * remaining graphs or elements.
 */
package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.DataflowFalsePositiveFilterFactory;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/** Runs one of our data flow analyses. */
@ASolmeRioProcessor(
		description = "Runs a dataflow analysis and creates findings.")
public class DataflowAnalysisRunner {

	/** Holds the dataflow configuration used for the findings. */
	@ASolmeRioFieldParameter(parameter = DataflowConfigurationParameters.CONFIG_PARAMETER_NAME,
			attribute = "object",
			description = "The configuration of the dataflow heuristics.", optional = false)
	public DataflowConfigurationParameters config;

	/** The type of analysis that is being executed. */
	@ASolmeRioFieldParameter(parameter = "analysis", attribute = "type",
			description = "The analysis that is being executed.")
	public EDataflowAnalysis analysisType;

	/** Results of the control-flow-graph construction. */
	private final Map<String, CfgConstructorResult> cfgConstructorResults;

	/** Logger. */
	private final ISolmeRioLogger logger;

	/** Constructor. */
	public DataflowAnalysisRunner(Map<String, CfgConstructorResult> cfgConstructorResults, ISolmeRioLogger logger) {
		// Keyed by element uniform path, which is how analyzeElement looks up an element's graphs.
		this.cfgConstructorResults = cfgConstructorResults;
		this.logger = logger;
	}

	/** The findings, indexed by the element identifiers. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Run the analysis and return the findings. */
	public ListMap<String, IndexFinding> process(Collection<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			analyzeElement(element);
		}

		// The map is a field that is never cleared, so a second call to process returns the
		// earlier findings as well.
		return findings;
	}

	/** Run the analysis for one element. */
	private void analyzeElement(TokenElementInfo element) {

		// Unsupported languages are skipped silently, unlike missing graphs, which are logged
		// below.
		if (!DataFlowHeuristicFactory.supportsLanguage(element.getLanguage())) {
			return;
		}

		CfgConstructorResult cfgConstructorResult = cfgConstructorResults.get(element.getUniformPath());
		// A null result and a null graph list are both treated as missing; an empty list passes
		// and yields no findings.
		if (cfgConstructorResult == null || cfgConstructorResult.getGraphs() == null) {
			logger.warn("Did not find any control flow graphs on element " + element.getUniformPath()
					+ ". Ignoring this element completely.");
			return;
		}

		for (ControlFlowGraph controlFlowGraph : cfgConstructorResult.getGraphs()) {
			try {
				IDataflowAnalysis analysis = analysisType.createAnalysis();
				// Filters depend only on analysis type, language and config, yet are rebuilt for
				// every graph.
				List<IFalsePositiveFilter> filters = DataflowFalsePositiveFilterFactory.createFilters(analysisType,
						element.getLanguage(), config);

				ListMap<String, IndexFinding> findings = analysis.analyze(element, controlFlowGraph,
						filters, logger, cfgConstructorResult.getEntities());

				// The local findings shadows the field, so this. is required to merge into the
				// shared map.
				this.findings.addAll(findings);

			} catch (SolmeRioException | RuntimeException e) {
				// Catching RuntimeException as well keeps one broken method from aborting the
				// whole run.
				logger.error("Data flow analysis " + analysisType + " failed badly in "
						+ "element " + element.getUniformPath() + ", method "
						+ controlFlowGraph.getMethodName(), e);
			}
		}
	}

}
