/*
 * Builds a small influence map for one method by hand: a source, a local variable and an
 * operating-system command sink. It removes the local with clearLocalReferences, turns the rest
 * into a MethodTaintGraph and runs the analyzer on it. The analyzer writes its result into a map
 * keyed by method identifier, and the test expects a single taint path that leads straight from
 * the source to the sink.
 */
package com.melnevo.index.dataflow.taintpropagation.analysisglobal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ETokenType;
import eu.cqse.check.framework.scanner.Token;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.Log4JILoggerAdapter;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;

/** Finds the taint path of a method whose source reaches a sink through a local variable. */
class MethodTaintGraphAnalyzerTest {

	/**
	 * Used as the uniform path in the method identifier, the tokens and the location, so that
	 * every reference belongs to the same element.
	 */
	private static final String PATH = "src/zreport.abap";

	/** The local variable between source and sink is left out of the graph and of the path. */
	@Test
	void sourceReachesSinkThroughLocal() {
		// Each reference carries this identifier, and the enriched graph is looked up under it at
		// the end.
		String methodId = TaintAnalysisUtils.buildMethodIdentifier(PATH, "RUN");
		TextRegionLocation location = new TextRegionLocation(PATH, PATH, 0, 10, 1, 1);
		TaintGraphSource source = new TaintGraphSource(
				new Token(ETokenType.IDENTIFIER, "p_input", 0, 1, ELanguage.ABAP, PATH), "p_input", location, methodId);
		// The name "lv_cmd" is also the key of the map given to clearLocalReferences below; that
		// map tells it this object is a local to remove.
		VariableTaintGraphReference local = new VariableTaintGraphReference("lv_cmd", "2", EReferenceType.LOCAL,
				null, methodId);
		TaintGraphSink sink = new TaintGraphSink(new Token(ETokenType.IDENTIFIER, "call", 30, 3, ELanguage.ABAP, PATH),
				location, "lv_cmd", "Calls lv_cmd", ETaintSinkType.OS_COMMAND, methodId);
		// The sink depends both on the local and directly on the source, so the source-to-sink
		// edge still exists once the local is cleared.
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influences = Map.of(local, Set.of(source), sink,
				Set.of(local, source));

		MethodTaintGraph graph = MethodTaintGraph.fromMap(methodId,
				MethodTaintGraph.clearLocalReferences(influences, Map.of("lv_cmd", local), Set.of()), 1);
		// processMethodTaintGraph puts its result into this map instead of returning it.
		Map<String, MethodTaintGraphWithPaths> enrichedGraphs = new HashMap<>();
		new MethodTaintGraphAnalyzer(Map.of(), new Log4JILoggerAdapter(LogManager.getLogger()),
				new CommitDescriptor("main", 1), EnumSet.noneOf(ETaintAnalysisOptions.class), 10)
						.processMethodTaintGraph(graph, enrichedGraphs);

		// The only expected pair is (source, sink), with one path of two elements; "lv_cmd"
		// appears in no path.
		assertEquals(Map.of(new Pair<>(source, sink), Set.of(List.of(source, sink))),
				enrichedGraphs.get(methodId).getTaintPaths());
	}
}
