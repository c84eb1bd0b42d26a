/*
 * Runs a second forward, path-sensitive pass over the same control flow graph and turns the first
 * pass's nullness facts into findings. Per path, each variable is NOT_REPORTED or REPORTED. A
 * dereference of an interesting variable that is still NOT_REPORTED adds a finding to `findings`
 * and flips the variable to REPORTED. A NON_NULL fact at a dereference flips it back, so one path
 * reports a variable again only after it was known to be non-null. Paths through loop return edges
 * are cut off with a sentinel map, which `isFeasible` recognises by reference.
 */
package com.melnevo.index.dataflow.nullpointer;

import com.melnevo.index.dataflow.DataFlowGraph;
import com.melnevo.index.dataflow.DataflowAnalysisResult;
import com.melnevo.index.dataflow.DataflowFindingsCreatorBase;
import com.melnevo.index.dataflow.EDirection;
import com.melnevo.index.dataflow.EnumLatticeBase;
import com.melnevo.index.dataflow.IDataFlowGraph;
import com.melnevo.index.dataflow.IDataflowFindingsCreator;
import com.melnevo.index.dataflow.ILattice;
import com.melnevo.index.dataflow.PathSensitiveAnalysisState;
import com.melnevo.index.dataflow.PathSensitiveDataflowAnalysisBase;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.nullpointer.NullPointerLattice.ENullness;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * An analysis that uses the results of the null pointer analysis to create findings for null dereferences, reporting
 * each variable again only after it has been known to be non-null.
 */
public class NullPointerFindingCreationAnalysis
		extends PathSensitiveDataflowAnalysisBase<NullPointerFindingCreationAnalysis.EFindingReportedState> {

	/**
	 * Every finding created here carries this category and the group name below.
	 */
	public static final String FINDING_CATEGORY = "Dataflow";
	public static final String FINDINGS_GROUP = "Null pointer dereference";

	/**
	 * Nullness facts from the first pass, read per node through `getSecondMap`.
	 */
	private DataflowAnalysisResult<String, ENullness> initialAnalysisResult;
	private List<IFalsePositiveFilter> filters;
	private List<ShallowEntity> fileEntities;
	/**
	 * Filled as a side effect while `analyze` runs. The enclosing creator reads this list directly
	 * afterwards.
	 */
	protected final List<IndexFinding> findings = new ArrayList<>();

	/**
	 * The empty marker is neither a proper error state nor non-error state so
	 * it's safe to reuse here
	 */
	private final Map<String, EFindingReportedState> infeasibleState = Collections.unmodifiableMap(
			new AbstractMap<String, EFindingReportedState>() {

				// An empty entry set makes the sentinel act as an empty map. Because it is matched
				// by reference, an ordinary empty state is never treated as infeasible.
				@Override
				public Set<Entry<String, EFindingReportedState>> entrySet() {
					return Collections.emptySet();
				}
			}
	);

	/**
	 * Only stores its inputs. `findings` stays empty until `analyze` is called on the instance.
	 */
	public NullPointerFindingCreationAnalysis(DataflowAnalysisResult<String, ENullness> result,
											  List<ShallowEntity> fileEntities, List<IFalsePositiveFilter> filters) {
		this.initialAnalysisResult = result;
		this.filters = filters;
		this.fileEntities = fileEntities;
	}

	@Override
	protected Map<String, EFindingReportedState> transformValues(ControlFlowNode controlFlowNode,
																 PathSensitiveAnalysisState<EFindingReportedState> state) throws SolmeRioException {

		// Returning the sentinel makes `isFeasible` reject the path, so a loop body is not walked
		// a second time.
		if (controlFlowNode.continuesWithLoopReturnEdge()) {
			// paths over a loop return edge are treated as infeasible
			return infeasibleState;
		}

		Map<String, EFindingReportedState> newState = new HashMap<>(state.getValueState());

		UnmodifiableMap<String, ENullness> dataflowAnalysisFactsForNode = initialAnalysisResult.getFacts()
				.getSecondMap(controlFlowNode);
		// The test reads the incoming state, not `newState`. A finding is made only where the
		// variable is explicitly NOT_REPORTED, so a missing entry never reports. For example, with
		// `x` NOT_REPORTED and MAYBE_NULL plus a null check, the first dereference reports and
		// sets REPORTED. Later dereferences stay silent until a node where `x` is NON_NULL.
		for (String varName : controlFlowNode.getReadWriteInfo().getDereferences()) {
			ENullness nullness = dataflowAnalysisFactsForNode.get(varName);
			if (state.getValueState().get(varName) == EFindingReportedState.NOT_REPORTED
					&& isInterestingFinding(varName, nullness, controlFlowNode)) {
				IndexFinding finding = createFinding(controlFlowNode, varName);
				findings.add(finding);
				newState.put(varName, EFindingReportedState.REPORTED);
			} else if (resetsReportingState(nullness)) {
				newState.put(varName, EFindingReportedState.NOT_REPORTED);
			}
		}

		return newState;
	}

	private static boolean resetsReportingState(ENullness nullness) {
		return nullness == ENullness.NON_NULL;
	}

	/**
	 * NULL qualifies, as does MAYBE_NULL when the variable is null-checked before or after the
	 * node with no write in between. C++ uses that occur only inside `sizeof(...)` are excluded,
	 * and any matching false-positive filter suppresses the finding.
	 */
	private boolean isInterestingFinding(String varName, ENullness nullness, ControlFlowNode controlFlowNode)
			throws SolmeRioException {
		return NullPointerFindingsCreationUtils.isInterestingNullness(nullness, varName, controlFlowNode) &&
				!DataflowFindingsCreatorBase.isFilteredFinding(varName, controlFlowNode, controlFlowGraph,
						fileEntities, element, filters);
	}

	/**
	 * The location covers all of the node's tokens, meaning the whole statement rather than just
	 * the variable.
	 */
	private IndexFinding createFinding(ControlFlowNode controlFlowNode, String varName) {
		List<IToken> nodeTokens = controlFlowNode.getTokens();
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(nodeTokens, element, offsetTransformer,
				rawLineOffsetConverter);
		return new IndexFinding(FINDINGS_GROUP, FINDING_CATEGORY,
				NullPointerFindingsCreationUtils.createMessage(varName), location);
	}

	/**
	 * The base check must pass first, and then the sentinel is excluded by identity.
	 */
	@Override
	protected boolean isFeasible(PathSensitiveAnalysisState<EFindingReportedState> transformationResult) {
		return super.isFeasible(transformationResult)
				&& transformationResult.getValueState() != infeasibleState;
	}

	@Override
	protected IDataFlowGraph createDataFlowGraph(ControlFlowGraph controlFlowGraph) {
		return new DataFlowGraph(controlFlowGraph);
	}

	@Override
	protected IDataflowFindingsCreator<DataflowAnalysisResult<String, EFindingReportedState>> createFindingsCreator(
			List<IFalsePositiveFilter> filters) {
		// This pass makes no findings through a creator, because its results are collected in
		// `findings` during `transformValues`.
		return IDataflowFindingsCreator.createNoOpFindingCreator();
	}

	@Override
	protected EDirection getDirection() {
		return EDirection.FORWARD;
	}

	@Override
	protected ILattice<EFindingReportedState> getLattice() {
		// A new lattice is built on each call. No pair gets a combination beyond what
		// EnumLatticeBase supplies itself.
		return new EnumLatticeBase<EFindingReportedState>(EFindingReportedState.class) {
			@Override
			protected void addNonTrivialCombinations(
					TwoDimHashMap<EFindingReportedState, EFindingReportedState, EFindingReportedState> leastUpperBound) {
				// All combinations are trivial
			}
		};
	}

	/**
	 * The per-variable, per-path reporting state that this analysis propagates.
	 */
	public static enum EFindingReportedState {

		/** Detailed nullness analysis revealed no reportable null pointer dereference yet */
		NOT_REPORTED,
		/** A null pointer dereference has been reported */
		REPORTED;
	}

}
