package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.shallowparser.TokenStreamUtils;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Filters dead-store findings for methods that can be overwritten.
 */
public class CsOverwrittenMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		// The first entity is read right after this assertion, so an empty entity list fails here
		// instead.
		CCSMAssert.isFalse(controlFlowGraph.getEntities()
						.isEmpty(),
				"control flow graph without entities");

		ShallowEntity methodEntity = controlFlowGraph.getEntities()
				.get(0);

		// check if the method is an override or hides another method due to the
		// new keyword
		if (TokenStreamUtils.containsAny(methodEntity.ownStartTokens(), ETokenType.OVERRIDE, ETokenType.NEW)) {
			// The new keyword also counts, since hiding a method fixes the signature just as
			// overriding does.
			return true;
		}

		// check if the cfg represents a lambda expression
		if ("lambda".equals(methodEntity.getSubtype())) {
			// A lambda's parameters are fixed by the delegate type it is assigned to.
			return true;
		}

		return false;
	}

}
