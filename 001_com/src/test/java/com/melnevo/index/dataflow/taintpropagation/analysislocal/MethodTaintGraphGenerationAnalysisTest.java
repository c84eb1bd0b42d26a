package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.CFGConstructor;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.ScannerUtils;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.core.logging.Log4JILoggerAdapter;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Generates the taint graphs of small Java methods whose values reach a printing sink. */
class MethodTaintGraphGenerationAnalysisTest {

	/**
	 * The analysis gets the same path as the token element, so the control flow graphs and the
	 * element describe one file.
	 */
	private static final String PATH = "src/A.java";

	/**
	 * The value read from r passes through s and t before it is printed. The expected graph holds
	 * neither local.
	 */
	private static final String CODE = "class A {\n" //
			+ "  void m(java.io.BufferedReader r) {\n" //
			+ "    String s = r.readLine();\n" //
			+ "    String t = s;\n" //
			+ "    System.out.println(t);\n" //
			+ "  }\n" //
			+ "}\n";

	/** A call whose result is printed. */
	private static final String CALL_CODE = "class A {\n" //
			+ "  void m(String s) {\n" //
			+ "    u = convert(s);\n" //
			+ "    System.out.println(u);\n" //
			+ "  }\n" //
			+ "}\n";

	/** The graph links the printing sink directly to the reading source, without the locals. */
	@Test
	void sinkIsInfluencedBySourceOnly() throws Exception {
		// Map equality also requires that no other reference type has influences of its own, so
		// the source appears only as a value.
		assertEquals(Map.of(EReferenceType.SINK, Set.of(EReferenceType.SOURCE)), getInfluenceTypesByType(CODE));
	}

	/** A variable assigned the result of a call is influenced by the value the call returns. */
	@Test
	void sinkIsInfluencedByCallResult() throws Exception {
		// The parameter s reaches the sink only through the call, so it must not show up among the
		// sink's influences.
		assertEquals(Map.of(EReferenceType.SINK, Set.of(EReferenceType.METHOD_CALL_RETURN)),
				getInfluenceTypesByType(CALL_CODE));
	}

	/**
	 * Generates the taint graph of the single method in the code and returns, for each type of
	 * reference in the graph, the types of its influences.
	 */
	private static Map<EReferenceType, Set<EReferenceType>> getInfluenceTypesByType(String code) throws Exception {
		TokenElementInfo element = TokenElementInfo.createWithLocalPreprocessing(PATH, ELanguage.JAVA, code);
		List<ShallowEntity> entities = ShallowParserFactory.createParser(ELanguage.JAVA)
				.parseTopLevel(ScannerUtils.getTokens(code, ELanguage.JAVA));
		List<ControlFlowGraph> graphs = CFGConstructor.getControlFlowGraphs(ELanguage.JAVA, PATH, entities);

		// Runs with an empty set of taint analysis options, so the expectations hold for the
		// analysis without any option switched on.
		MethodTaintGraphGenerationAnalysis analysis = new MethodTaintGraphGenerationAnalysis(1,
				EnumSet.noneOf(ETaintAnalysisOptions.class), graphs, new HashMap<>());
		// Each code sample declares a single method, so the first control flow graph is that of m.
		analysis.analyze(element, graphs.get(0), null, new Log4JILoggerAdapter(LogManager.getLogger()), entities);
		MethodTaintGraph graph = analysis.getResultingTaintGraph().get();

		Map<EReferenceType, Set<EReferenceType>> influenceTypesByType = new HashMap<>();
		for (Map.Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> entry : graph.getInfluenceGraph()
				.entrySet()) {
			// References of the same type share one key, and put replaces an earlier entry instead
			// of merging it. The expected maps can therefore describe at most one reference per
			// type.
			influenceTypesByType.put(entry.getKey().getType(),
					entry.getValue().stream().map(TaintGraphReferenceBase::getType).collect(Collectors.toSet()));
		}
		return influenceTypesByType;
	}
}
