package com.melnevo.index.dataflow;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Base class that simplifies common operations needed in
 * {@link IDataflowFindingsCreator} implementations.
 */
public abstract class DataflowFindingsCreatorBase<ResultT extends DataflowAnalysisResult<?, ?>>
		implements IDataflowFindingsCreator<ResultT> {

	/** Finding category for all dataflow analyses */
	public static final String FINDING_CATEGORY = "Dataflow";

	/**
	 * List of filters to eliminate false positive dataflow findings
	 */
	private final List<IFalsePositiveFilter> filters;

	/** The finding group these findings will be added to. */
	private final String groupName;

	/** The created findings */
	protected final ListMap<String, IndexFinding> findings = new ListMap<>();

	/**
	 * Both arguments are stored as given. The filter list is read on every createFinding call, so
	 * it must not be null even when no filtering is wanted.
	 */
	public DataflowFindingsCreatorBase(List<IFalsePositiveFilter> filters, String groupName) {
		this.filters = filters;
		this.groupName = groupName;
	}

	@Override
	public ListMap<String, IndexFinding> createFindings(TokenElementInfo element, ResultT result,
			List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {

		// Findings accumulate in the shared findings map across calls. The returned map is that
		// same instance rather than a per-call copy, so repeated calls on one creator keep earlier
		// findings.
		this.createFindingsInGroup(element, result, fileEntities, offsetTransformer, rawLineOffsetConverter);
		return findings;
	}

	/**
	 * Called in {@link #createFindings(TokenElementInfo, DataflowAnalysisResult, List, StringOffsetTransformer, LineOffsetConverter)},
	 * this method should use the result to create and save findings in {@link #findings} via
	 * {@link #createFinding(TokenElementInfo, ControlFlowGraph, ControlFlowNode, String, List, StringOffsetTransformer, LineOffsetConverter)}.
	 */
	protected abstract void createFindingsInGroup(TokenElementInfo element, ResultT result,
			List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException;

	/**
	 * Creates a dataflow finding at the location of the given
	 * <code>statement</code> without saving it.
	 */
	protected IndexFinding createFinding(TokenElementInfo element, ControlFlowGraph cfg, ControlFlowNode statement,
			String variable, List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException {

		// A filtered statement produces no finding and returns null, so callers must check for
		// null before using the result.
		if (isFilteredFinding(variable, statement, cfg, fileEntities, element, filters)) {
			return null;
		}

		List<IToken> tokens = statement.getTokens();
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(tokens, element, offsetTransformer,
				rawLineOffsetConverter);
		// The stored group name and the fixed category are attached to every finding this creator
		// makes.
		IndexFinding finding = new IndexFinding(this.groupName, FINDING_CATEGORY, this.getMessage(variable, statement,
				element.getLanguage()), location);
		// The finding is always recorded under the element's uniform path here, even though the
		// javadoc above says it is not saved.
		this.findings.add(element.getUniformPath(), finding);
		return finding;
	}

	/**
	 * Check if a finding is a false positive with any of the given
	 * <code>filters</code>
	 */
	public static boolean isFilteredFinding(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo element, List<IFalsePositiveFilter> filters)
			throws SolmeRioException {
		// Filters are tried in list order and the first match stops the loop, so later filters are
		// not consulted. An empty list never filters anything.
		for (IFalsePositiveFilter filter : filters) {
			if (filter.isFiltered(variable, statement, cfg, fileEntities, element)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the message to display in the dataflow finding to be created at
	 * <code>statement</code>.
	 */
	protected abstract String getMessage(String variable, ControlFlowNode statement, ELanguage language);

	/**
	 * Get all findings that were created.
	 */
	public ListMap<String, IndexFinding> getFindings() {
		// This returns the live map, not a copy, so changes made by the caller are visible to this
		// creator.
		return this.findings;
	}

}
