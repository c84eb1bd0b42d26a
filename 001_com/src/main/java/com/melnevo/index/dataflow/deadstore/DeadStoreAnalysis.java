/*
 * Runs a backward liveness analysis for every variable of a control flow graph and its nested
 * lambda graphs, using the UNKNOWN, DEAD, LIVE lattice. initializeAnalysis first fills the
 * per-instance set of defined variables, and getDefaultState and getStartingInput use it to give
 * every variable an entry. transform takes the state arriving from later nodes and yields the
 * state before a node. Unread values become DEAD, writes make a variable DEAD and reads make it
 * LIVE. Findings for DEAD writes are produced by the creator returned from createFindingsCreator.
 */
package com.melnevo.index.dataflow.deadstore;

import com.melnevo.index.dataflow.DataFlowGraphIncludingLambdas;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathInsensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.TernaryLattice;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CDataflowUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Dataflow analysis for the dead store detector.
 */
public class DeadStoreAnalysis extends PathInsensitiveDataflowAnalysisBase<String, DeadStoreAnalysis.ELiveness> {

	/**
	 * UNKNOWN is bottom, DEAD is middle and LIVE is top, so where paths meet, DEAD joined with
	 * LIVE gives LIVE: a read on any later path keeps the variable live.
	 */
	private static final TernaryLattice<ELiveness> LATTICE = new TernaryLattice<>(ELiveness.UNKNOWN, ELiveness.DEAD,
			ELiveness.LIVE);

	/**
	 * Holds the variables of the CFG being analysed and all of its nested lambda CFGs.
	 */
	private final Set<String> definedVariablesInCurrentCfgCache = new HashSet<>();

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected Deque<WorkItem> initializeAnalysis(ControlFlowGraph cfg) throws SolmeRioException {
		// Cleared and refilled before the base initialization, so states built from it cover only
		// this CFG's variables and none left over from an earlier run.
		definedVariablesInCurrentCfgCache.clear();
		initializeDefinedVariablesCache(cfg);
		Deque<WorkItem> analysisStack = super.initializeAnalysis(cfg);
		CCSMAssert.isTrue(cfg.getExitNode().isSynthetic(), "The dead store analysis needs a synthetic exit node.");
		return analysisStack;
	}

	/**
	 * Initializes an internal cache with all defined variables of a CFG including it's deeply nested lambda CFGs. This
	 * allows the creation of default states for the analysis.
	 */
	private void initializeDefinedVariablesCache(ControlFlowGraph cfg) {
		// Breadth-wise worklist over the lambda nesting; a CFG already in the identity set is
		// logged and skipped, which keeps the loop finite.
		Deque<ControlFlowGraph> todo = new ArrayDeque<>();
		IdentityHashSet<ControlFlowGraph> seen = new IdentityHashSet<>();

		todo.add(cfg);
		while (!todo.isEmpty()) {
			ControlFlowGraph current = todo.pollFirst();
			if (!seen.add(current)) {
				LOGGER.error("CFG for method " + cfg.getMethodName() + " in " + element.getUniformPath()
						+ " contains cycle in lambda-cfg nesting.");
				continue;
			}
			definedVariablesInCurrentCfgCache.addAll(current.getDefinedVariables());
			// Lambdas of every node are queued, so lambdas nested at any depth are reached.
			current.listDepthFirst().stream().map(ControlFlowNode::getLambdas).forEach(todo::addAll);
		}
	}

	@Override
	public EDirection getDirection() {
		// Liveness depends on reads that come later, so states flow from the exit towards the
		// entry.
		return EDirection.BACKWARD;
	}

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
		return new DataFlowGraphIncludingLambdas(controlFlowGraph);
	}

	@Override
	protected ILattice<ELiveness> getLattice() {
		return LATTICE;
	}

	@Override
	protected Map<String, ELiveness> getDefaultState(ControlFlowNode node) {
		// Every cached variable starts at bottom (UNKNOWN).
		Map<String, ELiveness> state = new HashMap<>();
		for (String variable : definedVariablesInCurrentCfgCache) {
			state.put(variable, getLattice().getBottom());
		}
		return state;
	}

	@Override
	protected UnmodifiableMap<String, ELiveness> getStartingInput(ControlFlowGraph cfg) {
		// State at the exit: in C++, a write through a pointer or address parameter with a mutable
		// value stays visible to the caller, so such parameters start LIVE; all others start
		// UNKNOWN.
		Map<String, ELiveness> state = new HashMap<>();

		for (String variable : definedVariablesInCurrentCfgCache) {
			if (isMutablePointerParameter(variable, cfg)) {
				state.put(variable, ELiveness.LIVE);
			} else {
				state.put(variable, getLattice().getBottom());
			}
		}

		return CollectionUtils.asUnmodifiable(state);
	}

	private boolean isMutablePointerParameter(String variable, ControlFlowGraph cfg) {
		// Outside C++ no variable gets the LIVE start.
		if (!element.getLanguage().equals(ELanguage.CPP)) {
			return false;
		}
		return CDataflowUtils.isPointerOrAddressParameterWithMutableValue(variable, cfg);
	}

	@Override
	protected UnmodifiableMap<String, ELiveness> transform(ControlFlowNode block,
														   UnmodifiableMap<String, ELiveness> inState) {
		// Copies the input so the incoming map is left untouched.
		Map<String, ELiveness> outState = new HashMap<>(inState);

		if (block.isAssumeNode()) {
			// assume() blocks cannot write a variable
			return CollectionUtils.asUnmodifiable(outState);
		}

		// all writes that are not observed by any read are dead
		for (Map.Entry<String, ELiveness> entry : outState.entrySet()) {
			// A variable with no read on any later path is marked DEAD here.
			if (entry.getValue() == ELiveness.UNKNOWN) {
				outState.put(entry.getKey(), ELiveness.DEAD);
			}
		}

		// all variables that are written are replaced with a dead state
		for (VariableWrite write : block.getReadWriteInfo().getAllWrites()) {
			// Writes are applied before reads, so a node such as x = x + 1 leaves x LIVE.
			outState.put(write.getChangedVariable(), ELiveness.DEAD);
		}

		// all variables that are read or dereferenced are live
		for (String readVariable : CollectionUtils.unionSet(block.getReadWriteInfo().getReads(),
				block.getReadWriteInfo().getDereferences())) {
			outState.put(readVariable, ELiveness.LIVE);

			// In ABAP, reading a structure also counts as reading its components.
			if (element.getLanguage() == ELanguage.ABAP) {
				reviveAbapStructMembers(readVariable, outState);
			}
		}

		return CollectionUtils.asUnmodifiable(outState);
	}

	/**
	 * Matches by prefix plus "-": reading "ls" marks "ls-name" and "ls-a-b" LIVE but not
	 * "lsx-name".
	 */
	private static void reviveAbapStructMembers(String structName, Map<String, ELiveness> outState) {
		for (Map.Entry<String, ELiveness> entry : outState.entrySet()) {
			if (entry.getKey().startsWith(structName + "-")) {
				outState.put(entry.getKey(), ELiveness.LIVE);
			}
		}
	}

	/** Liveness of a variable. */
	public enum ELiveness {

		/** Variable liveness is unknown. This may indicate cases in which two paths do not agree on the liveness. */
		UNKNOWN,

		/** The variable is dead. */
		DEAD,

		/** The variable is live. */
		LIVE
	}

	@Override
	public IDataflowFindingsCreator<DataflowAnalysisResult<String, ELiveness>> createFindingsCreator(List<IFalsePositiveFilter> filters) {
		return new DeadStoreAnalysisFindingsCreator(filters);
	}
}
