package org.solmerio.engine.controlflowgraph.heuristics.cpp;

import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDataFlowHeuristicBase;

/** The data flow heuristic of C++. */
public class CppDataFlowHeuristic extends CLikeDataFlowHeuristicBase {
	// the control flow of C++ follows the C-like rules of the base class
}
