package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import eu.cqse.check.framework.scanner.ELanguage;

/**
 * The Simulink, Rhapsody and external-metrics families of a project's analysis, run by the engine on
 * model files and code that the test commits.
 */
class ModelAndMetricsFamiliesTest extends AnalysisFamilyTestBase {

	/** Returns a profile of the languages with the tools. */
	private static AnalysisProfile profile(Set<ELanguage> languages, EAnalysisTool... tools) {
		// MELNEVO is always included; the tools may be empty, as EnumSet.of takes it as the first
		// element.
		return new AnalysisProfile("profile", languages, EnumSet.of(EAnalysisTool.MELNEVO, tools));
	}

	/**
	 * A Simulink model (MDL) of a gain block whose input is fed and whose output is open is read
	 * into the model information and the open port is a finding.
	 */
	@Test
	void simulinkModel() throws Exception {
		// Constant In has only an output port, and the line feeds Gain's one input, so Gain's
		// output is the only open port.
		analyse(profile(EnumSet.of(ELanguage.SIMULINK)), "model/demo.mdl",
				"Model {\n\tName \"demo\"\n\tSystem {\n\t\tName \"demo\"\n"
						+ "\t\tBlock {\n\t\t\tBlockType Constant\n\t\t\tName \"In\"\n\t\t\tSID \"1\"\n\t\t\tPorts [0, 1]\n\t\t}\n"
						+ "\t\tBlock {\n\t\t\tBlockType Gain\n\t\t\tName \"Gain\"\n\t\t\tSID \"2\"\n\t\t\tPorts [1, 1]\n\t\t}\n"
						+ "\t\tLine {\n\t\t\tSrcBlock \"In\"\n\t\t\tSrcPort 1\n\t\t\tDstBlock \"Gain\"\n\t\t\tDstPort 1\n\t\t}\n"
						+ "\t}\n}\n");
		assertEquals(List.of("model/demo.mdl"),
				openHead(SimulinkModelInfoIndex.class).getUniformPathsForModelName("demo"));
		// Set equality: any other finding of the model fails the test.
		assertEquals(Set.of("Unconnected port model/demo.mdl:demo/Gain"), readFindings());
	}

	/**
	 * The code of the operations of a Rhapsody model (RPY) is extracted and analysed as C++: its
	 * commented-out code is a finding of the model file.
	 */
	@Test
	void rhapsodyModel() throws Exception {
		// The profile holds only C++; the operation's body has two lines of commented-out code.
		analyse(profile(EnumSet.of(ELanguage.CPP)), "model/demo.rpy",
				"I-Logix-RPY-Archive version 8.1.4 C++ 8045\n\n{ IProject\n\t- _name = \"Demo\";\n"
						+ "\t- Operations = { IPrimitiveOperation\n\t\t- _name = \"compute\";\n"
						+ "\t\t- _body = \"int x = 2;\n// x = compute(3);\n// if (x > 2) { return x; }\nreturn x;\";\n"
						+ "\t}\n}\n");
		Set<String> findings = readFindings();
		// Only containment is checked, so other findings of the extracted code do not fail the
		// test.
		assertTrue(findings.contains("Commented Out Code model/demo.rpy:5-6"), findings.toString());
	}

	/**
	 * An external metric described on the server is part of the schema of a project whose profile
	 * selects custom metrics; each analysed file gets the metric's default value until an upload
	 * sets it.
	 */
	@Test
	void externalMetricDefaults() throws Exception {
		// The description is stored before the analysis so that the project's schema includes the
		// metric.
		server.getIndexLayer().openGlobalIndex(ExternalMetricsDescriptionIndex.class).putMetrics(List.of(
				new MetricSchemaChangeEntry("review-effort", "Reviews", new MetricDirectorySchemaEntry("Review effort",
						"Hours spent in reviews", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
						List.of()))));
		analyse(profile(EnumSet.of(ELanguage.JAVA), EAnalysisTool.CUSTOM_METRICS), "src/Main.java",
				"public class Main {\n}\n");
		// Each pair is a metric id and a uniform path.
		PairList<String, String> metric = new PairList<>();
		metric.add("review-effort", "src/Main.java");
		// No upload set the metric, so the file holds its default.
		assertEquals(List.of(0.0), openHead(MetricsIndex.class).getValues(metric));
	}
}
