package org.solmerio.engine.controlflowgraph.heuristics.java;

import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDataFlowHeuristicBase;

import eu.cqse.check.framework.shallowparser.framework.EShallowEntityType;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** The data flow heuristic of Java. */
public class JavaDataFlowHeuristic extends CLikeDataFlowHeuristicBase {

	/** Matches the entity of an "@Override" annotation. */
	public static final AnnotationMatcher OVERRIDE_ANNOTATION_MATCHER = new AnnotationMatcher("Override");

	/** Matches the entity of a "@SuppressWarnings" annotation. */
	public static final AnnotationMatcher SUPPRESS_WARNINGS_ANNOTATION_MATCHER = new AnnotationMatcher(
			"SuppressWarnings");

	/** Matches annotation entities by the simple name of the annotation. */
	public static class AnnotationMatcher {

		/** The simple name of the annotation. */
		private final String simpleName;

		/** Constructor. */
		private AnnotationMatcher(String simpleName) {
			this.simpleName = simpleName;
		}

		/** Returns whether the entity is an annotation with the name (also qualified, e.g. "java.lang.Override"). */
		public boolean matches(ShallowEntity entity) {
			// Only META entities of subtype "annotation" that have a name can match.
			if (entity.getType() != EShallowEntityType.META || !"annotation".equals(entity.getSubtype())
					|| entity.getName() == null) {
				return false;
			}
			String name = entity.getName();
			if (name.startsWith("@")) {
				name = name.substring(1);
			}
			// The dot keeps "MyOverride" from matching "Override", while "java.lang.Override" does
			// match.
			return name.equals(simpleName) || name.endsWith("." + simpleName);
		}
	}
}
