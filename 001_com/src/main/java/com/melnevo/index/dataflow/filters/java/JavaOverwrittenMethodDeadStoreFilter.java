/*
 * Decides whether a Java control flow graph belongs to an overriding method, for use by the
 * inherited dead-store filter base. This is true when an @Override annotation appears among the
 * graph's entities before the first entity of subtype method, or when the last entity is a lambda.
 */
package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Filter the dead stores occurring in overwritten Java methods.
 */
public class JavaOverwrittenMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		// An empty entity list fails this assertion before getLast is reached.
		CCSMAssert.isFalse(controlFlowGraph.getEntities().isEmpty(), "control flow graph without entities");

		List<ShallowEntity> shallowEntities = controlFlowGraph.getEntities();
		ShallowEntity methodEntity = CollectionUtils.getLast(shallowEntities);
		if (hasOverrideAnnotation(shallowEntities)) {
			return true;
		}

		// A lambda counts as overriding even though it has no annotation.
		if ("lambda".equals(methodEntity.getSubtype())) {
			return true;
		}

		return false;
	}

	/** Collect the shallow entities until we hit the method declaration, and search for a @Override annotation. */
	private boolean hasOverrideAnnotation(List<ShallowEntity> shallowEntities) {
		// Entities are scanned in list order, and the first method-subtype entity ends the search
		// with false. For example, [@Override annotation, method] gives true, while [method,
		// @Override annotation] gives false.
		for (ShallowEntity shallowEntity : shallowEntities) {
			if ("method".equals(shallowEntity.getSubtype())) {
				return false;
			}

			if (JavaDataFlowHeuristic.OVERRIDE_ANNOTATION_MATCHER.matches(shallowEntity)) {
				return true;
			}
		}
		return false;
	}
}
