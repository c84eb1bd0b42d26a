/*
 * Builds control flow graphs of small Java, C# and C++ methods and checks their edges and the
 * variable reads and writes recorded on each node. Every test goes the same way: scan the code,
 * shallow-parse the top level, then call CFGConstructor.getControlFlowGraphs, expecting exactly
 * one graph. Nodes are found by their token texts joined with single spaces, so expected strings
 * such as "t = s ;" follow the scanner's tokens, not the source's spacing. Lists of successors are
 * compared in the order the graph returns them.
 */
package com.melnevo.index.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.VariableWrite.EVariableWriteType;

import eu.cqse.check.framework.scanner.ELanguage;
import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.scanner.ScannerUtils;
import eu.cqse.check.framework.shallowparser.ShallowParserFactory;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

/** Builds control flow graphs of small methods and checks their edges and variable writes. */
class CFGConstructorTest {

	/** A method with a branch, a loop and an early return. */
	private static final String JAVA_CODE = "class A {\n" //
			+ "  int m(String s, int n) {\n" //
			+ "    String t = null;\n" //
			+ "    if (s != null) {\n" //
			+ "      t = s;\n" //
			+ "    } else {\n" //
			+ "      return 0;\n" //
			+ "    }\n" //
			+ "    while (n > 0) {\n" //
			+ "      n--;\n" //
			+ "    }\n" //
			+ "    return t.length();\n" //
			+ "  }\n" //
			+ "}\n";

	/** Branches fork at the condition, the loop returns to its head and both returns reach the exit. */
	@Test
	void edgesFollowBranchesLoopsAndReturns() throws Exception {
		ControlFlowGraph graph = buildSingleGraph(JAVA_CODE, ELanguage.JAVA);
		// The method name carries its class, as "A.m".
		assertEquals("A.m", graph.getMethodName());

		// The if node leads to assume nodes, one per branch, and the branch statements come one
		// step further on, so they are collected from the assume nodes' successors.
		ControlFlowNode condition = findNode(graph, "if ( s != null ) {");
		List<ControlFlowNode> branches = new ArrayList<>();
		for (ControlFlowNode assume : condition.getSuccessors()) {
			assertTrue(assume.isAssumeNode());
			branches.addAll(assume.getSuccessors());
		}
		assertEquals(List.of("t = s ;", "return 0 ;"), texts(branches));

		ControlFlowNode loop = findNode(graph, "while ( n > 0 ) {");
		// The loop head has two successors: the body and the statement after the loop.
		assertEquals(List.of("n -- ;", "return t . length ( ) ;"), texts(loop.getSuccessors()));
		// This is the back edge from the loop body to the loop head.
		assertEquals(List.of("while ( n > 0 ) {"), texts(findNode(graph, "n -- ;").getSuccessors()));

		// There are exactly two predecessors, one for each return statement.
		assertEquals(2, graph.getExitNode().getPredecessors().size());
		assertTrue(findNode(graph, "return 0 ;").getSuccessors().contains(graph.getExitNode()));
		// Calling t.length() records t as dereferenced on the return node.
		assertTrue(findNode(graph, "return t . length ( ) ;").getReadWriteInfo().getDereferences().contains("t"));
	}

	/** Declarations are definitions, later writes assignments; the kind of value decides the write type. */
	@Test
	void writesAreClassifiedByValue() throws Exception {
		ControlFlowGraph graph = buildSingleGraph(JAVA_CODE, ELanguage.JAVA);

		VariableWrite declaration = single(findNode(graph, "String t = null ;").getReadWriteInfo().getDefinitions());
		assertEquals("t", declaration.getChangedVariable());
		// A declaration initialized with null counts as a NULL write and as a default
		// initialization.
		assertEquals(EVariableWriteType.NULL, declaration.getType());
		assertTrue(declaration.isDefaultInitialization());

		VariableWrite copy = single(findNode(graph, "t = s ;").getReadWriteInfo().getAssignments());
		// Assigning another variable gives a VARIABLE write whose value variable is that source,
		// here s.
		assertEquals(EVariableWriteType.VARIABLE, copy.getType());
		assertEquals("s", copy.getValueVariable());

		// The root node defines the parameters in declaration order: s, then n.
		assertEquals(List.of("s", "n"), writtenVariables(graph.getRoot().getReadWriteInfo().getDefinitions()));
	}

	/** C# goes through the same builder, with "foreach ... in" defining the loop variable. */
	@Test
	void csForeachDefinesLoopVariable() throws Exception {
		String code = "class B { void M(List<string> list) { foreach (var s in list) { Use(s); } } }";
		ControlFlowGraph graph = buildSingleGraph(code, ELanguage.CS);
		ControlFlowNode loop = findNode(graph, "foreach ( var s in list ) {");
		assertEquals(List.of("s"), writtenVariables(loop.getReadWriteInfo().getDefinitions()));
		assertTrue(loop.getReadWriteInfo().getReads().contains("list"));
		// The body of the foreach loop leads back to the loop head.
		assertEquals(List.of("foreach ( var s in list ) {"), texts(findNode(graph, "Use ( s ) ;").getSuccessors()));
	}

	/** A variable passed as a later argument in a declaration's initializer is read, not declared. */
	@Test
	void laterArgumentOfInitializerIsRead() throws Exception {
		String code = "class C { int m(int a, int b) { int r = Math.max(a, b); return r; } }";
		ControlFlowNode declaration = findNode(buildSingleGraph(code, ELanguage.JAVA),
				"int r = Math . max ( a , b ) ;");
		assertEquals(List.of("r"), writtenVariables(declaration.getReadWriteInfo().getDefinitions()));
		// Only r is defined; the second argument b is recorded as a read.
		assertTrue(declaration.getReadWriteInfo().getReads().contains("b"));
	}

	/** A C function whose return type starts with "struct" is a method with a graph of its own. */
	@Test
	void cFunctionReturningStructPointerHasGraph() throws Exception {
		// C code is parsed as CPP; a return type starting with "struct" must still produce a graph
		// named "make".
		assertEquals("make", buildSingleGraph("struct P *make(int n) {\n\treturn 0;\n}\n", ELanguage.CPP)
				.getMethodName());
	}

	/**
	 * Fails unless exactly one graph comes out; "test/A" is passed as the path for every sample.
	 */
	private static ControlFlowGraph buildSingleGraph(String code, ELanguage language) throws Exception {
		List<IToken> tokens = ScannerUtils.getTokens(code, language);
		List<ShallowEntity> entities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
		List<ControlFlowGraph> graphs = CFGConstructor.getControlFlowGraphs(language, "test/A", entities);
		assertEquals(1, graphs.size());
		return graphs.get(0);
	}

	/**
	 * Searches in depth-first order and returns the first node whose text matches, so a duplicate
	 * text resolves to its first hit; on a miss, it throws with every node's text.
	 */
	private static ControlFlowNode findNode(ControlFlowGraph graph, String text) {
		for (ControlFlowNode node : graph.listDepthFirst()) {
			if (text(node).equals(text)) {
				return node;
			}
		}
		throw new AssertionError("No node " + text + " in " + texts(graph.listDepthFirst()));
	}

	private static List<String> texts(List<ControlFlowNode> nodes) {
		List<String> texts = new ArrayList<>();
		for (ControlFlowNode node : nodes) {
			texts.add(text(node));
		}
		return texts;
	}

	private static String text(ControlFlowNode node) {
		List<String> parts = new ArrayList<>();
		for (IToken token : node.getTokens()) {
			parts.add(token.getText());
		}
		return String.join(" ", parts);
	}

	/**
	 * Copies the writes into a list and requires exactly one, printing the list on failure.
	 */
	private static VariableWrite single(Iterable<VariableWrite> writes) {
		List<VariableWrite> list = new ArrayList<>();
		writes.forEach(list::add);
		assertEquals(1, list.size(), list.toString());
		return list.get(0);
	}

	/**
	 * Keeps the iteration order, which the ordered assertions above depend on.
	 */
	private static List<String> writtenVariables(Iterable<VariableWrite> writes) {
		List<String> names = new ArrayList<>();
		for (VariableWrite write : writes) {
			names.add(write.getChangedVariable());
		}
		return names;
	}
}
