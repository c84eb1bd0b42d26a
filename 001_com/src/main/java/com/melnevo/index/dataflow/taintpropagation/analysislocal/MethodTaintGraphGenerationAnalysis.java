/*
 * Builds the influence graph of one method by a forward dataflow run over its control flow graph.
 * Node states map reference names to references, while a single TaintInfluenceMap, shared by every
 * state, node handler and join, records which references influence which. initializeAnalysis
 * records the graph first and seeds the work items with cached results of initializer graphs. Each
 * node then passes through a fresh MethodTaintAnalysisNodeHandler. Only the exit node's state
 * becomes the result, which finalizeAnalysis turns into a MethodTaintGraph and caches when the
 * graph is initializer code.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.DataFlowGraph;
import com.melnevo.index.dataflow.DataflowAnalysisBase;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/** Forward dataflow analysis that builds the {@link MethodTaintGraph} of a single method.
 *
 * <p>It tracks the references - i.e. fields, parameters, local variables - of the method
 * together with the references influencing them. */
public class MethodTaintGraphGenerationAnalysis extends DataflowAnalysisBase<MethodTaintGraphGenerationAnalysisState, MethodTaintGraphGenerationAnalysisState, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> {

    /**
     * Belongs to this analysis instance and grows across all nodes; the shown code only adds
     * influences to it, never removes them.
     */
    private final TaintInfluenceMap influenceMap = new TaintInfluenceMap();

    /**
     * Read by the node handler, the initializer and abortAnalysis, which checks
     * STORE_PARTIAL_GRAPH_ON_ABORT.
     */
    private EnumSet<ETaintAnalysisOptions> options;

    /**
     * Assigned in initializeAnalysis; getDefaultState, join, transform and statistics read its
     * method name, so they must not run before it is set.
     */
    private ControlFlowGraph analyzedCfg;

    /**
     * Supplied by the caller and shared with other analyses: finalizeAnalysis writes only results
     * of initializer graphs, and initializeAnalysis reads them, so an initializer graph
     * contributes only if it was analyzed earlier with the same cache.
     */
    private final Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache;
    
    /**
     * Sentinel handed to every node handler; a handler returning this exact instance marks the
     * path infeasible, which isFeasible detects by identity, not equals.
     */
    private final MethodTaintGraphGenerationAnalysisState infeasibleState = new MethodTaintGraphGenerationAnalysisState(new ControlFlowNode(), "dummyMethodIdentifier");
    /**
     * Passed unchanged into the MethodTaintGraph built in finalizeAnalysis.
     */
    private long commitTimestamp;
    
    /**
     * Filled by statistics when a run did not complete.
     */
    public Optional<String> analysisAbortMessage = Optional.empty();
	/**
	 * Scanned in initializeAnalysis for initializer graphs whose cached results seed this method.
	 */
	private final List<ControlFlowGraph> allGraphs;

	/**
	 * Stays null unless finalizeAnalysis runs, e.g. after an abort without
	 * STORE_PARTIAL_GRAPH_ON_ABORT.
	 */
	private MethodTaintGraph resultingTaintGraph;
    
    /** Set as soon as an analysis was aborted */
	public static boolean debugAnalysisWasAborted = false;
	
	/**
	 * Static, so shared by all instances; keyed by method identifier, a later run of the same
	 * method overwrites the count.
	 */
	public static HashMap<String, Integer> debugAnalysisIterationPerMethod = new HashMap<>();
    
    public MethodTaintGraphGenerationAnalysis(long commitTimestamp, EnumSet<ETaintAnalysisOptions> options,
    		List<ControlFlowGraph> allGraphs,
    		Map<ControlFlowGraph, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> cfgResultCache) {
    	this.options = options;
    	this.commitTimestamp = commitTimestamp;
    	this.allGraphs = allGraphs;
    	this.cfgResultCache = cfgResultCache;
    }

    @Override
    public EDirection getDirection() {
        return EDirection.FORWARD;
    }

    @Override
    protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
        return new DataFlowGraph(controlFlowGraph);
    }

    @Override
    protected MethodTaintGraphGenerationAnalysisState getDefaultState(ControlFlowNode node) {
    	String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(), this.analyzedCfg.getMethodName());
        return new MethodTaintGraphGenerationAnalysisState(node, methodIdentifier);
    }

    @Override
    protected MethodTaintGraphGenerationAnalysisState transform(ControlFlowNode cfgNode, MethodTaintGraphGenerationAnalysisState inState) {
    	// A new creator per call restarts the counter, so each time node 17 is processed again its
    	// new SSAs come out as "17", "17-1" and so on, as before.
    	SSAcreator ssaCreatorForNode = new SSAcreator(cfgNode.getId());
    	MethodTaintAnalysisNodeHandler nodeHandler = new MethodTaintAnalysisNodeHandler(options, infeasibleState,
    			getElement(), offsetTransformer, rawLineOffsetConverter, ssaCreatorForNode, logger, analyzedCfg, influenceMap);
    	
    	// The handler may return infeasibleState instead of a real state.
    	MethodTaintGraphGenerationAnalysisState outState = nodeHandler.processNode(cfgNode, inState);
    	
    	boolean debug = false;
    	if (debug) {
        	String location = "no location";
        	if (!cfgNode.getTokens().isEmpty()) {
        		location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(), element, offsetTransformer, rawLineOffsetConverter).toString();
        	}
        	System.out.println("transform on CFG Node "+cfgNode.getId()+": "+cfgNode+"@"+location);
        	System.out.println("INPUT State : "+inState);
        	System.out.println("OUTPUT State: "+outState);
        	System.out.println();
    	}
    	
    	return outState;
    }
    
    /** Maps each referenceName to its TaintGraphReferenceBase. If none is present in the state yet, its created as a local var. */
    public static Set<TaintGraphReferenceBase> getReferences(Set<String> set, MethodTaintGraphGenerationAnalysisState state, SSAcreator ssaCreator) {
    	// Names that map to the same reference collapse into one entry; an empty name set gives an
    	// empty result.
    	Set<TaintGraphReferenceBase> references = new HashSet<>();
    	for (String variableName : set) {
    		references.add(getReference(variableName, state, ssaCreator));
    	}
    	return references;
    }

    /** returns the currently saved reference. If none is present, create a new local var (and save in the state) */
	public static TaintGraphReferenceBase getReference(String variableName, MethodTaintGraphGenerationAnalysisState state, SSAcreator ssaCreator) {
    	// Found references are returned as stored; otherwise a LOCAL reference with the node's
    	// next SSA is created and put into the state, so later lookups in the same state return
    	// that same object.
    	if (state.containsReferenceFor(variableName)) {
    		return state.getReferenceFor(variableName);
    	} else {
    		VariableTaintGraphReference local = new VariableTaintGraphReference(variableName,
    				ssaCreator.getNextSSA(), TaintGraphReferenceBase.EReferenceType.LOCAL, null, state.getMethodIdentifier());
    		state.putReferenceFor(variableName, local);
    		return local;
    	}
    }
    
    @Override
    protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
    	// Set before anything else because the default-state and join methods build the method
    	// identifier from it.
    	analyzedCfg = cfg;
        Deque<WorkItem> initialWorkItemStack = super.initializeAnalysis(cfg);
        
        Set<DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> analyIsResultForInitializerMethods = new HashSet<>();
        for (ControlFlowGraph fileCFG : allGraphs) {
			// Only graphs whose results were already cached count; graphs not yet analyzed give
			// null and are skipped.
			if (fileCFG.isInitializerCode()) {
				DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result = getCFGAnalyisResult(fileCFG);
				if (result != null) {
					analyIsResultForInitializerMethods.add(result);
				}
			}
		}
        MethodTaintAnalysisInitializer initializer = new MethodTaintAnalysisInitializer(this.getElement(), options);
        initialWorkItemStack = initializer.initializeAnalysis(cfg, initialWorkItemStack, analyIsResultForInitializerMethods);

        return initialWorkItemStack;
    }

    @Override
    protected int getMaxIterations() {
        // Cap on iterations, checked apart from the time limit below.
        return 600000;
    }
    
    @Override
    protected long getMaxAnalysisTime() {
    	return 1000 * 60 * 5;
    }

    @Override
    protected void statistics(int iterations, long millis, boolean analysisSuccessfullyCompleted) {
    	// Seconds are the remainder after whole minutes: for 125000 ms, minutes are 2 and seconds
    	// 125 - 120 = 5, giving "2 min, 5 sec".
    	String timeFormatted = String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(millis),
				TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    	
    	// Logs only runs over one minute or aborted ones.
    	if (millis > 60*1000 || !analysisSuccessfullyCompleted) {
    		String optionalAborted = "";
    		if (!analysisSuccessfullyCompleted) {
    			optionalAborted = "(aborted)";
    		}
    		this.logger.debug("Long TaintGraphGeneration"+optionalAborted+": iterations: "+iterations+", time: "+timeFormatted+", method: "+analyzedCfg.getMethodName());
        }
    	
    	if (!analysisSuccessfullyCompleted) {
    		debugAnalysisWasAborted = true;
    		analysisAbortMessage = Optional.of("TaintGraphGeneration aborted. Time: "+timeFormatted+"; "+iterations+" iterations");
    	}
    	
    	// Records iterations for every run, completed or not.
    	debugAnalysisIterationPerMethod.put(TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(), this.analyzedCfg.getMethodName()), iterations);
    }
    
    /** This analysis creates no findings */
    @Override
    public IDataflowFindingsCreator<DataflowAnalysisResult<TaintGraphReferenceBase,Set<TaintGraphReferenceBase>>> createFindingsCreator(List<IFalsePositiveFilter> filters)
    {
    	return IDataflowFindingsCreator.createNoOpFindingCreator();
    }

    /** The result of the TaintGraphGeneration analysis only relates to the whole ControlFlowGraph.
     * That's why we only take the ExitNode's out state as the analysis results */
    @Override
    protected DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getResult(ControlFlowGraph cfg,
    		Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) {
        Map<ControlFlowNode, Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>>> finalNodeMap = new HashMap<>();
        // The exit node may have no out state, e.g. when the run stopped early; the result then
        // holds no facts.
        if (outStates.get(cfg.getExitNode()) != null) {
        	MethodTaintGraphGenerationAnalysisState finalState = outStates.get(cfg.getExitNode());
        	// Combines the shared influence map with the exit state's references and method call
        	// references through clearLocalReferences.
        	finalNodeMap.put(cfg.getExitNode(),
        			MethodTaintGraph.clearLocalReferences(influenceMap.getUnmodifiableInnerMap(),
                            				  finalState.getUnmodifiableReferenceMap(),
                            				  finalState.getMethodCallReferences()));
        }

        return new DataflowAnalysisResult<>(cfg, finalNodeMap);
    }

    @Override
	protected void finalizeAnalysis(ControlFlowGraph cfg,
			DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result) {
		// the result only holds facts for the exit node
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> resultMap = result.getFacts().getSecondMap(cfg.getExitNode());
		// A missing exit entry still yields a graph, built from an empty map.
		if (resultMap == null) {
			resultMap = Collections.emptyMap();
		}
		String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(), cfg.getMethodName());
		this.resultingTaintGraph = MethodTaintGraph.fromMap(methodIdentifier, resultMap, commitTimestamp);
		
		// Caches only initializer code results; other graphs are not stored.
		putCFGAnalyisResult(cfg, result);
	}
    
    public Optional<MethodTaintGraph> getResultingTaintGraph() {
    	return Optional.ofNullable(resultingTaintGraph);
    }
    
    @Override
    protected void abortAnalysis(ControlFlowGraph cfg, Map<ControlFlowNode, MethodTaintGraphGenerationAnalysisState> outStates) throws StorageException {
    	super.abortAnalysis(cfg, outStates);
    	// Without the option, an abort leaves resultingTaintGraph unset; with it, whatever out
    	// states exist are turned into a graph.
    	if (options.contains(ETaintAnalysisOptions.STORE_PARTIAL_GRAPH_ON_ABORT)) {
    		DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result = getResult(cfg, outStates);
    		this.finalizeAnalysis(cfg, result);
    	}
    }
    
    /** return true, if the ControlFlowNode lead to new influences on references.
     * With new influences on the node, we want to continue the analysis of the successors.. */
    @Override
    protected boolean addToOutState(MethodTaintGraphGenerationAnalysisState transformationResult,
    								MethodTaintGraphGenerationAnalysisState outputState, ControlFlowNode node) {
    	
    	// Returns true when the node's result added a new name or new influences, which tells the
    	// base class to visit the successors again.
    	return outputState.addNewReferences(transformationResult, this.influenceMap);
    }

    @Override
	protected boolean isFeasible(MethodTaintGraphGenerationAnalysisState transformationResult) {
        return transformationResult != infeasibleState;
    }

	@Override
	protected MethodTaintGraphGenerationAnalysisState getStartingInput(ControlFlowGraph cfg) {
		return getDefaultState(getStartNode());
	}

	@Override
	protected MethodTaintGraphGenerationAnalysisState join(List<MethodTaintGraphGenerationAnalysisState> states, ControlFlowNode node) {
		String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(), this.analyzedCfg.getMethodName());
		// Handled here because the state's own join returns null for an empty list; for non-empty
		// lists the node argument is unused and the joined state takes the first state's node.
		if (states.isEmpty()) {
			return new MethodTaintGraphGenerationAnalysisState(node, methodIdentifier);
		}
		return MethodTaintGraphGenerationAnalysisState.join(states, influenceMap);
	}
	
	/** Per CFG Node, we create the SSAs for the references assigned in that CFGNode.
	 * The first SSA of a node is the node's id without a counter, the following ones append a counter. */
	class SSAcreator {
		private int cfgNodeId;
		/** how many references were assigned in the assigment at the CFG-Node scope*/
		private int inStatementAssignmentCounter = 0;
		
		/**
		 * One creator serves exactly one node; its counter counts the SSAs handed out so far.
		 */
		private SSAcreator(int cfgNodeId) {
			this.cfgNodeId = cfgNodeId;
		}
		
		String getNextSSA() {
			// The first call returns the plain id, e.g. "42"; the counter then becomes 1, so later
			// calls give "42-1", "42-2".
			if (inStatementAssignmentCounter == 0) {
				inStatementAssignmentCounter++;
				return String.valueOf(cfgNodeId);
			} else {
				return String.valueOf(cfgNodeId) +"-" + (inStatementAssignmentCounter++);
			}
		}
	}
	
	private void putCFGAnalyisResult(ControlFlowGraph cfg, DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> result) {
		// Results of other graphs are never cached, since only initializer results are read back.
		if (!cfg.isInitializerCode()) {
			return;
		}
		cfgResultCache.put(cfg, result);
	}
	
	protected DataflowAnalysisResult<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getCFGAnalyisResult(ControlFlowGraph cfg) {
		// Returns null when the graph has no cached result.
		return cfgResultCache.get(cfg);
	}

}
