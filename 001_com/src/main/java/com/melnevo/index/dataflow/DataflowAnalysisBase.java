package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphDebuggingUtils;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.system.PerformanceMonitor;

/**
 * A generic data-flow analysis. Extend this class to write a new data-flow analysis. Let this class do the hard work
 * of running the analysis and creating findings.
 * 
 * @param StateT the type of states in the analysis (one state for each control flow node)
 * @param DataT the type of data which is propagated via the analysis (i.e., the argument and return value for
 *              {@code transform})
 * @param ResultT the type of result produced by the analysis (which is then processed by a
 *                {@link IDataflowFindingsCreator findings creator})
 */
public abstract class DataflowAnalysisBase<StateT, DataT, ResultT extends DataflowAnalysisResult<?, ?>>
		implements IDataflowAnalysis {

	/** Default maximum analysis time. */
	private static final int DEFAULT_MAX_ANALYSIS_TIME = 600000; // 10 minutes

	/** Logger */
	protected ISolmeRioLogger logger;

	/**
	 * The maximum number of control-flow graph nodes to iterate over in a single analysis. If the analysis needs more,
	 * it will be aborted.
	 */
	private static final int MAX_ITERATIONS = 200000;

	/**
	 * This maps each {@link ControlFlowNode} to its post condition. If a node is not in the map, it was not visited
	 * yet.
	 */
	private final Map<ControlFlowNode, StateT> outStates = new HashMap<>();

	/** Element on which the analysis is executed */
	protected TokenElementInfo element;

	/** Control flow graph on which the analysis is executed */
	protected ControlFlowGraph controlFlowGraph;

	/** Transformer for code with filter deletions */
	protected StringOffsetTransformer offsetTransformer;

	/** Line offset converter for code without filter deletions */
	protected LineOffsetConverter rawLineOffsetConverter;

	/** Data flow graph derived from {@link #controlFlowGraph}. */
	private IDataFlowGraph dataFlowGraph;

	/** System property to control generation of debug GraphViz output */
	private static final String GENERATE_GRAPHVIZ = "DataflowAnalysis.GENERATE_GRAPHVIZ";

	/**
	 * A work item which the analysis has to visit. It consists of the {@link ControlFlowNode node} to visit and the
	 * input which should be given to this {@link ControlFlowNode node}, as {@link #transform(ControlFlowNode, Object)}
	 * always needs both. Storing the input here avoids looking it up again when the item is analyzed.
	 */
	public class WorkItem {
		private final ControlFlowNode node;

		private final DataT input;

		/** Constructor. */
		public WorkItem(ControlFlowNode node, DataT input) {
			this.node = node;
			this.input = input;
		}

		public DataT getInput() {
			return this.input;
		}

		public ControlFlowNode getNode() {
			return this.node;
		}
	}

	@Override
	public ListMap<String, IndexFinding> analyze(TokenElementInfo element,
			ControlFlowGraph controlFlowGraph,
			List<IFalsePositiveFilter> filters,
			ISolmeRioLogger logger, List<ShallowEntity> fileEntities) throws SolmeRioException {

		this.logger = logger;
		this.element = element;
		this.offsetTransformer = new StringOffsetTransformer(element.getFilterDeletions());
		this.rawLineOffsetConverter = new LineOffsetConverter(element.getText());

		PerformanceMonitor performanceMonitor = PerformanceMonitor.create();

		Deque<WorkItem> workList = initializeAnalysis(controlFlowGraph);

		// Counts processed work items, not distinct nodes. One node can be popped many times
		// before its out state settles.
		int i = 0;
		while (!workList.isEmpty()) {

			// test whether we hit any of the limits
			if (i > getMaxIterations() || performanceMonitor.getMilliseconds() > getMaxAnalysisTime()) {
				abortAnalysis(controlFlowGraph, outStates);
				statistics(i, performanceMonitor.stop(), false);

				logger.warn("Dataflow analysis " + getClass().getSimpleName() + " took too many "
						+ "iterations for method " + controlFlowGraph.getMethodName() + " in element "
						+ element.getUniformPath() + ". Aborting.");
				// An empty map rather than partial findings, since the states have not reached a
				// fixed point.
				return new ListMap<>();
			}
			i++;

			performIterationStep(workList);
		}

		// Reached only when the work list is empty, meaning no out state changed any more.
		ResultT result = getResult(controlFlowGraph, outStates);
		finalizeAnalysis(controlFlowGraph, result);

		IDataflowFindingsCreator<ResultT> creator = createFindingsCreator(filters);
		ListMap<String, IndexFinding> findings = creator.createFindings(element, result, fileEntities, offsetTransformer,
				rawLineOffsetConverter);

		statistics(i, performanceMonitor.stop(), true);

		// Debug output is written only after findings are created, so a Graphviz failure here
		// throws without losing the work already done, though the findings are not returned.
		if (Boolean.getBoolean(GENERATE_GRAPHVIZ)) {
			generateGraphviz(controlFlowGraph);
		}

		return findings;
	}

	/**
	 * Create {@link IDataFlowGraph} for {@code cfg}.
	 */
	protected abstract IDataFlowGraph createDataFlowGraph(ControlFlowGraph cfg);

	/**
	 * Additional steps necessary after the analysis was aborted because of exceptional circumstances.
	 *
	 * @param cfg       The current control flow graph
	 * @param outStates the output states of the graph
	 */
	protected void abortAnalysis(ControlFlowGraph cfg,
			Map<ControlFlowNode, StateT> outStates) throws StorageException {
		// may be overridden
	}

	/**
	 * Additional statistics step in case the result of the analysis is needed
	 *
	 * @param iterations the iteration number
	 * @param millis     number of milliseconds the analysis has taken
	 * @param success    flag indicating whether the analysis has been successful or aborted
	 */
	protected void statistics(int iterations, long millis, boolean success) {
		// may be overridden
	}

	/** Returns the maximum number of iterations. */
	protected int getMaxIterations() {
		return MAX_ITERATIONS;
	}

	/**
	 * Returns the maximum duration the analysis is allowed to run. If the method takes longer, the analysis is aborted.
	 */
	protected long getMaxAnalysisTime() {
		return DEFAULT_MAX_ANALYSIS_TIME;
	}

	/**
	 * This is the core of the analysis. Suppose the analysis is running forward, then in every iteration step the first
	 * element of the work list is polled. Afterwards the {@link #transform} method is called with this element, so that
	 * the analysis can do its work. Subsequently, the result of this operation is compared with the current out-state of
	 * the block. If the transformation result of the block was not feasible, there is no out-state and the method is
	 * returned early. As every block has to be visited once to discover its dead stores, its successors are added to the
	 * work list if the out state needs to be updated or the block has not been visited yet.
	 */
	private void performIterationStep(Deque<WorkItem> workList) throws SolmeRioException {
		// The step pops from the front and new items are added at the back, so the work list is
		// processed first in, first out.
		WorkItem item = workList.pop();

		boolean firstVisit = false;

		/*
		 * As not every statement needs to have a "in" state, we need to add a default out state here. But, if there is already an out
		 * state, that must not be overwritten here.
		 */
		if (!outStates.containsKey(item.node)) {
			// The default state is put in place before transform runs, so addToOutState always
			// receives a non-null state to merge into.
			outStates.put(item.node, getDefaultState(item.node));
			firstVisit = true;
		}

		DataT transformationResult = transform(item.node, item.input);

		if (!isFeasible(transformationResult)) {
			// no out state -> no need to continue in this direction
			return;
		}

		// Successors are pushed again only when the state grew, or on the first visit. This is
		// what makes the loop terminate once the states stop changing.
		if (!addToOutState(transformationResult, outStates.get(item.node), item.node) && !firstVisit) {
			return;
		}

		/*
		 * This statement is reached if on this control-flow node the analysis has added something to the out state or if this control-flow
		 * node has been visited for the first time. This makes sure, that the first analyzed statements are also added after a method was
		 * default initialized.
		 */
		for (ControlFlowNode successor : getDataflowSuccessors(item.node)) {
			// Every successor receives the same transformation result object, so transform must
			// not mutate its input in place.
			workList.add(new WorkItem(successor, transformationResult));
		}
	}

	/** Returns whether the data flow is still feasible. */
	protected abstract boolean isFeasible(DataT transformationResult);

	/** Adds data to an output state. Returns {@code true} if the out state has been modified */
	protected abstract boolean addToOutState(DataT transformationResult,
			StateT outState,
			ControlFlowNode node);

	/**
	 * Computes and returns the in state of each visited node by joining the out states of its dataflow predecessors
	 * (see {@link #join(List, ControlFlowNode)}). Predecessors without an out state contribute the default state.
	 */
	protected Map<ControlFlowNode, StateT> computeInStates() {
		Map<ControlFlowNode, StateT> inStates = new HashMap<>();

		// Only nodes reached during the analysis get an in state. Unreached nodes are absent from
		// the map, not default-filled.
		for (ControlFlowNode node : outStates.keySet()) {
			List<StateT> states = new ArrayList<>();

			for (ControlFlowNode predecessor : getDataflowPredecessors(node)) {
				StateT state = outStates.get(predecessor);
				// A missing predecessor state falls back to the default state of the node being
				// joined, not of the predecessor.
				state = (state == null) ? getDefaultState(node) : state;
				states.add(state);
			}

			inStates.put(node, join(states, node));
		}

		return inStates;
	}

	/**
	 * Returns an {@link IDataflowFindingsCreator findings creator instance}.
	 */
	protected abstract IDataflowFindingsCreator<ResultT> createFindingsCreator(List<IFalsePositiveFilter> filters);

	/**
	 * Initializes all states used in the analysis and returns the initial worklist.
	 */
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		// Instances are reused across graphs, so states left over from an earlier graph must be
		// cleared before this one is analyzed.
		outStates.clear();
		controlFlowGraph = cfg;
		dataFlowGraph = createDataFlowGraph(cfg);

		Deque<WorkItem> queue = new ArrayDeque<>();
		// The work list starts with exactly one item: the entry node for forward analyses, or the
		// exit node for backward ones.
		queue.add(new WorkItem(getStartNode(), getStartingInput(cfg)));
		return queue;
	}

	/** Creates the default state for a node */
	protected abstract StateT getDefaultState(ControlFlowNode node);

	/** Returns the starting input for the first node */
	protected abstract DataT getStartingInput(ControlFlowGraph cfg);

	/** Returns the direction of the analysis. */
	protected abstract EDirection getDirection();

	/**
	 * Returns the successors of a {@link ControlFlowNode}, which are relevant for this direction of the data-flow
	 * values.
	 * <p>
	 * For forward analyses, these are the successors in the data flow graph.
	 * <p>
	 * For backward analyses, these are the predecessors in the data flow graph.
	 */
	private UnmodifiableList<ControlFlowNode> getDataflowSuccessors(ControlFlowNode block) {
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getSuccessors(block);
		}

		return dataFlowGraph.getPredecessors(block);
	}

	/**
	 * Returns the predecessors of a {@link ControlFlowNode}, which are relevant for this direction of the data-flow
	 * values.
	 * <p>
	 * For backward analyses, these are the successors in the data flow graph.
	 * <p>
	 * For forward analyses, these are the predecessors in the data flow graph.
	 */
	private UnmodifiableList<ControlFlowNode> getDataflowPredecessors(ControlFlowNode block) {
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getPredecessors(block);
		}

		return dataFlowGraph.getSuccessors(block);
	}

	/** Join operation usually applied at entry blocks. */
	protected abstract StateT join(List<StateT> states, ControlFlowNode node);

	/**
	 * Transformation operation usually applied at each edge out of a control flow node. The result of this operation is
	 * what is passed to {@link #addToOutState(Object, Object, ControlFlowNode)}.
	 */
	protected abstract DataT transform(ControlFlowNode node, DataT input) throws SolmeRioException;

	/** Creates the result of this analysis */
	protected abstract ResultT getResult(ControlFlowGraph cfg,
			Map<ControlFlowNode, StateT> outStates);

	/**
	 * Returns the starting {@link ControlFlowNode} of an analysis depending on the {@link #getDirection() direction}.
	 * <p>
	 * For {@link EDirection#BACKWARD backward} analyses this is the exit node and for
	 * {@link EDirection#FORWARD forward} analyses this is the entry node.
	 */
	protected ControlFlowNode getStartNode() {
		if (getDirection() == EDirection.FORWARD) {
			return dataFlowGraph.getEntry();
		}
		return dataFlowGraph.getExit();
	}

	/**
	 * Returns the {@link TokenElementInfo} associated with the current analysis.
	 */
	public TokenElementInfo getElement() {
		return element;
	}

	/**
	 * Extendable hook for finalizing an analysis.
	 *
	 * @param cfg the control-flow graph for the finalized analysis
	 */
	protected void finalizeAnalysis(ControlFlowGraph cfg, ResultT result) throws StorageException {
		// may be overridden
	}

	/**
	 * Generates an output file containing the GraphViz representation of the control flow graph (useful for debugging),
	 * if the GraphViz is setup on the system.
	 */
	private void generateGraphviz(ControlFlowGraph controlFlowGraph) throws SolmeRioException {
		String graphInDotFormat = GraphDebuggingUtils.getDotString(controlFlowGraph.getRoot(),
				node -> node.getId(),
				ControlFlowNode.LAMBDA_WALKER,
				this::getDataflowSuccessors);

		// Non-word characters become underscores, so a method name such as "foo(int)" yields
		// "foo_int__analysisGraph.png". The file is created relative to the working directory.
		File pngFile = new File(controlFlowGraph.getMethodName().replaceAll("\\W", "_") + "_analysisGraph.png");

		try {
			FileSystemUtils.ensureParentDirectoryExists(pngFile);
			new GraphvizGenerator().generateFile(graphInDotFormat, pngFile, EGraphvizOutputFormat.PNG);
			logger.log(ELogLevel.INFO, "Generated GraphViz file to " + pngFile.getAbsolutePath());
		} catch (IOException e) {
			throw new SolmeRioException("Dot is not available or could not create output file. Ignoring.", e);
		} catch (GraphvizException e) {
			throw new SolmeRioException("Exception during Graphviz execution. Ignoring " + pngFile, e);
		}
	}
}
