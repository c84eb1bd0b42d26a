/*
 * Builds an enriched taint graph in which one source directly influences one sink, and gives it
 * the single path between them. It stores the graph through EnrichedMethodTaintGraphIndex on a
 * fresh in-memory store, then reads it back by the uniform path alone. The influences and paths
 * read back must equal the ones written, so the references have to survive the store round trip
 * with equal values.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.Token;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.Pair;

/** Stores an enriched taint graph in the index and reads it back by the uniform path of its method. */
class EnrichedMethodTaintGraphIndexTest {

	/**
	 * Reading back uses this path, not the method identifier, so the identifier must be built from
	 * the same string.
	 */
	private static final String PATH = "src/zreport.abap";

	/** The graph read back has the same influences and taint paths. */
	@Test
	void storedGraphIsReadBack() throws Exception {
		// The read returns graphs keyed by this identifier, and the graph is picked out of that
		// result with it.
		String methodId = TaintAnalysisUtils.buildMethodIdentifier(PATH, "RUN");
		TextRegionLocation location = new TextRegionLocation(PATH, PATH, 0, 10, 1, 1);
		TaintGraphSource source = new TaintGraphSource(
				new Token(ETokenType.IDENTIFIER, "p_input", 0, 1, ELanguage.ABAP, PATH), "p_input", location, methodId);
		// The sink names the same variable as the source, so no local sits between them.
		TaintGraphSink sink = new TaintGraphSink(new Token(ETokenType.IDENTIFIER, "call", 30, 3, ELanguage.ABAP, PATH),
				location, "p_input", "Calls p_input", ETaintSinkType.OS_COMMAND, methodId);
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences = Map.of(sink, Set.of(source));
		// The taint paths are given here instead of being computed, so only storage is tested.
		MethodTaintGraphWithPaths graph = new MethodTaintGraphWithPaths(methodId, influences,
				Map.of(new Pair<>(source, sink), Set.of(List.of(source, sink))), 1);

		// A fresh store holds nothing else, so the read can only return this graph.
		EnrichedMethodTaintGraphIndex index = new EnrichedMethodTaintGraphIndex(new InMemoryStore());
		index.updateMethodTaintGraphs(Map.of(methodId, graph), Set.of());
		MethodTaintGraphWithPaths readGraph = index.getMethodTaintGraphs(PATH).get(methodId);

		// This compares with equals across the round trip, so the reference types must implement
		// equality on their stored fields.
		assertEquals(influences, readGraph.getInfluenceGraph());
		assertEquals(graph.getTaintPaths(), readGraph.getTaintPaths());
	}
}
