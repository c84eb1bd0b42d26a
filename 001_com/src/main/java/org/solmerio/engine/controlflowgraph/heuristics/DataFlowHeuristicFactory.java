package org.solmerio.engine.controlflowgraph.heuristics;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.heuristics.cpp.CppDataFlowHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.cpp.CppDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.cs.CsDataFlowHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.cs.CsDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.java.JavaDefUseHeuristic;
import org.solmerio.engine.core.core.SolmeRioException;

import eu.cqse.check.framework.scanner.ELanguage;

/** Creates the data flow heuristics of the languages that have one. */
public class DataFlowHeuristicFactory {

	/** The languages with data flow heuristics. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections
			.unmodifiableSet(EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP));

	/** Returns whether the language has a data flow heuristic. */
	public static boolean supportsLanguage(ELanguage language) {
		// Must list exactly the languages both switches below handle; a language only listed here
		// makes the create methods throw.
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/** Creates the data flow heuristic of the language. */
	public static IDataFlowHeuristic createDataFlowHeuristic(ELanguage language) throws SolmeRioException {
		// Each call returns a new instance, so callers share no state. A null language throws
		// NullPointerException at the switch.
		switch (language) {
		case JAVA:
			return new JavaDataFlowHeuristic();
		case CS:
			return new CsDataFlowHeuristic();
		case CPP:
			return new CppDataFlowHeuristic();
		default:
			throw new SolmeRioException("No data flow heuristic for " + language);
		}
	}

	/** Creates the def-use heuristic of the language. */
	public static IDefUseHeuristic createDefUseHeuristic(ELanguage language) throws SolmeRioException {
		switch (language) {
		case JAVA:
			return new JavaDefUseHeuristic();
		case CS:
			return new CsDefUseHeuristic();
		case CPP:
			return new CppDefUseHeuristic();
		default:
			throw new SolmeRioException("No def-use heuristic for " + language);
		}
	}
}
