package com.melnevo.index.dataflow;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Responsible for creating {@link IndexFinding IndexFindings} to be added to a
 * {@link ListMap} of uniform path to findings list.
 */
public interface IDataflowFindingsCreator<ResultT extends DataflowAnalysisResult<?, ?>> {

	/**
	 * Create dataflow findings for all dataflow issues detected at one method.
	 * 
	 * @param fileEntities
	 *            list of {@link ShallowEntity} instances of the current file,
	 *            used for filtering purposes.
	 */
	ListMap<String, IndexFinding> createFindings(TokenElementInfo element, ResultT result,
			List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) throws SolmeRioException;

	/**
	 * Creates a finding creator that throws all results away.
	 */
	static <T extends DataflowAnalysisResult<?, ?>> IDataflowFindingsCreator<T> createNoOpFindingCreator() {
		// The no-op creator ignores its inputs, never throws, and returns a new empty map on every
		// call.
		return new IDataflowFindingsCreator<T>() {
			@Override
			public ListMap<String, IndexFinding> createFindings(TokenElementInfo element, T result,
					List<ShallowEntity> fileEntities, StringOffsetTransformer offsetTransformer,
					LineOffsetConverter rawLineOffsetConverter) {
				return new ListMap<>();
			}
		};
	}
}
