/*
 * Parses the inline MDL text into a SimulinkModel and checks what the analysis code derives from
 * it: the five model metrics, the block triples and pairs the clone detection builds from the
 * top-level blocks, the normalization label of a line, and that sub-expression parsing rejects an
 * entry without a name. Each test calls readModel itself, so no test sees a model built by
 * another. The clone test loads the block label lookup map into the registry returned by
 * getInstance before it reads the model and labels a line.
 */
package com.melnevo.index.simulink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkRegistry;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.xml.sax.InputSource;

import com.melnevo.index.simulink.analysis.metric.BlockCountMetric;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;
import com.melnevo.index.simulink.analysis.metric.NestingDepthMetric;
import com.melnevo.index.simulink.analysis.metric.StateCountMetric;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;
import com.melnevo.index.simulink.analysis.naming_convention.SubExpressionBasedNamingConventionAnalysisUtils;
import com.melnevo.index.simulink.clones.BlockNormalizer;
import com.melnevo.index.simulink.clones.BlockTripleGenerator;

/** Runs the Simulink metrics and the clone fragment building blocks on a model read from MDL text. */
class SimulinkModelAnalysisTest {

	/** A model with a constant feeding a sum and a subsystem, a library link and a chart with two states. */
	private static final String MODEL = String.join("\n", "Model {", "  Name \"demo\"", "  System {",
			"    Name \"demo\"", "    Block {", "      BlockType Constant", "      Name \"C\"", "      Ports [0, 1]",
			"      Value \"3\"", "    }", "    Block {", "      BlockType Sum", "      Name \"Add\"",
			"      Ports [2, 1]", "      Inputs \"|+-\"", "    }", "    Block {", "      BlockType SubSystem",
			"      Name \"Sub\"", "      Ports [1]", "      System {", "        Name \"Sub\"", "        Block {",
			"          BlockType Reference", "          Name \"Lib\"", "          SourceBlock \"lib/Filter\"",
			"        }", "      }", "    }", "    Line {", "      SrcBlock \"C\"", "      SrcPort 1",
			"      Branch {", "        DstBlock \"Add\"", "        DstPort 1", "      }", "      Branch {",
			"        DstBlock \"Sub\"", "        DstPort 1", "      }", "    }", "  }", "}", "Stateflow {",
			"  chart {", "    id 2", "    name \"Sub/Chart\"", "  }", "  state {", "    id 3",
			"    labelString \"A\"", "    chart 2", "    treeNode [2 4 0 0]", "  }", "  state {", "    id 4",
			"    labelString \"B\"", "    chart 2", "    treeNode [3 0 0 0]", "  }", "}", "");

	/** Reads the model. */
	private static SimulinkModel readModel() throws Exception {
		// The MDL text is passed as UTF-8 bytes. The try-with-resources closes the builder once
		// buildModel has returned.
		try (SimulinkModelBuilder builder = new SimulinkModelBuilder(
				new ByteArrayInputStream(MODEL.getBytes(StandardCharsets.UTF_8)), new NoOpLogger(), "demo.mdl",
				"demo.mdl")) {
			return builder.buildModel();
		}
	}

	/** The model metrics count blocks, subsystems, nesting, library links and states. */
	@Test
	void metricsOfModel() throws Exception {
		SimulinkModel model = readModel();
		// Four blocks means the Reference block Lib, nested inside Sub's own System, is counted
		// along with the three top-level blocks C, Add and Sub.
		assertEquals(4, new BlockCountMetric().calculateMetricValue(model));
		// Only Sub has BlockType SubSystem.
		assertEquals(1, new SubsystemCountMetric().calculateMetricValue(model));
		// The model has two System levels, demo and Sub, with Lib inside Sub. The metric reports 3
		// for this arrangement.
		assertEquals(3, new NestingDepthMetric().calculateMetricValue(model));
		// The one library link is Lib, whose SourceBlock is "lib/Filter".
		assertEquals(1, new LibraryLinkCountMetric().calculateMetricValue(model));
		// Both Stateflow state entries belong to chart 2, so two states are counted.
		assertEquals(2, new StateCountMetric().calculateMetricValue(model));
	}

	/** The connected top-level blocks form one triple, and lines are labeled by their normalized ends. */
	@Test
	void cloneFragmentsOfModel() throws Exception {
		// Loads the block label lookup map bundled beside SimulinkRegistry into the registry
		// before the model is read and the line is normalized.
		SimulinkRegistry.getInstance().loadSimulinkSource(new InputSource(
				Resource.of(SimulinkRegistry.class, "simulink-blocks/default_blockLabelLookupMap.xml").getAsStream()));
		SimulinkModel model = readModel();

		// Only the top-level blocks are passed, so Lib inside Sub takes no part.
		BlockTripleGenerator.TripleGenerationResult result = BlockTripleGenerator
				.generateTriples(model.getSubBlocks());
		// The single line from C branches to Add and Sub, so all three top-level blocks fall into
		// one triple. That leaves no pairs and no singletons.
		assertEquals(1, result.getTriples().size());
		assertTrue(result.getPairs().isEmpty());
		assertTrue(result.getSingletonBlocks().isEmpty());

		// Blocks are looked up by their full path, the system name followed by the block name.
		SimulinkBlock add = model.getBlock("demo/Add");
		List<SimulinkLine> inLines = add.getInLines();
		// Add declares two inputs, but only the branch to DstPort 1 reaches it, so it has one
		// incoming line.
		assertEquals(1, inLines.size());
		// The label joins the normalized source end and the normalized destination end with " ->
		// ". The destination's "+" matches the first sign after the bar in Add's Inputs "|+-".
		assertEquals("Constant::3:1 -> Sum:+",
				new BlockNormalizer(Collections.emptyMap()).getNormalizationLabel(inLines.get(0)));
	}

	/** A sub expression line without a name is a syntax error (an empty name would never finish injecting). */
	@Test
	void subExpressionWithoutName() {
		// "=[a-z]" has nothing before the equals sign.
		assertThrows(SolmeRioException.class,
				() -> SubExpressionBasedNamingConventionAnalysisUtils.parseSubExpressions("=[a-z]"));
	}
}
