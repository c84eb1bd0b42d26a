package org.solmerio.engine.index.run.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.AnalysisContributorBase;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseAnalysisConfiguration;
import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.ELicenseType;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralAnalysisConfiguration;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;
import com.melnevo.index.audit.checks.CatchSpecificExceptionCheck;
import com.melnevo.index.check.CheckOptionStore;
import com.melnevo.index.check.CheckPhaseResultDependencyIndex;
import com.melnevo.index.check.CheckPhaseResultIndex;
import com.melnevo.index.check.CheckProcessor;
import com.melnevo.index.check.InvertedCheckPhaseResultIndex;
import com.melnevo.index.comments.FindingUtils;

import eu.cqse.check.framework.core.CheckInfo;
import eu.cqse.check.framework.core.registry.CheckRegistry;
import eu.cqse.check.framework.scanner.ELanguage;

/**
 * The architecture, custom check and audit families of a project's analysis, run by the
 * engine on a Java repository made by the test. The licence-gated parts (audit checks and audit
 * analyses) are registered by the test as a licensed instance registers them.
 */
class CodeAnalysisFamiliesTest extends AnalysisFamilyTestBase {

	/** Whether the audit analyses are contributed switched on (as for a licensed, enabling profile). */
	private static volatile boolean auditAnalysesEnabled;

	/** Whether the contributor of the audit analyses is registered. */
	private static boolean auditContributorRegistered;

	/** A class reading input that catches a specific exception, with a repeated literal. */
	private static final String READER = "// Copyright 2026 Example, BSD license\npackage core;\n\npublic class Reader {\n"
			+ "\tui.View view;\n\n\tint read() {\n\t\ttry {\n\t\t\treturn System.in.read();\n"
			+ "\t\t} catch (java.io.IOException e) {\n\t\t\tSystem.out.println(\"input lost\");\n"
			+ "\t\t\tSystem.err.println(\"input lost\");\n\t\t\treturn -1;\n\t\t}\n\t}\n}\n";

	/** An architecture in which core must not use ui. */
	private static final String LAYERS = "<solmerio-architecture>\n<component name=\"core\"><code-mapping regex=\"core\\..*\"/>"
			+ "</component>\n<component name=\"ui\"><code-mapping regex=\"ui\\..*\"/></component>\n"
			+ "<deny from=\"core\" to=\"ui\"/>\n</solmerio-architecture>\n";

	/** A class of ui. */
	private static final String VIEW = "package ui;\n\npublic class View {\n}\n";

	/** Returns a Java profile with the given groups switched on (RED) in one indicator. */
	private static AnalysisProfile javaProfile(String... enabledGroupsAndFindings) {
		AnalysisProfile profile = new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA),
				EnumSet.of(EAnalysisTool.MELNEVO));
		QualityIndicator indicator = new QualityIndicator("Code Anomalies");
		for (int i = 0; i < enabledGroupsAndFindings.length; i += 2) {
			AnalysisGroup group = new AnalysisGroup(enabledGroupsAndFindings[i]);
			group.setOptionValue(enabledGroupsAndFindings[i + 1], "RED");
			indicator.addGroup(group);
		}
		profile.addQualityIndicator(indicator);
		return profile;
	}

	/**
	 * An architecture file in the repository (type-based, core must not use ui) is assessed: the
	 * assessment of the file is stored and the dependency of core on ui is a violation.
	 */
	@Test
	void architectureViolation() throws Exception {
		analyse(javaProfile(), "arch/layers.architecture", LAYERS, "src/core/Reader.java", READER, "src/ui/View.java",
				VIEW);
		assertArchitectureViolation();
	}

	/**
	 * An architecture uploaded through the server's request is assessed as one in the repository; an upload deleting
	 * it removes its assessment and its violation.
	 */
	@Test
	void architectureUpload() throws Exception {
		analyse(javaProfile(), "src/core/Reader.java", READER, "src/ui/View.java", VIEW);
		request("architecture " + PROJECT + " master {\"username\": \"alice\", \"message\": \"layers\", "
				+ "\"uniformPaths\": [\"arch/layers.architecture\"], \"architectures\": [\""
				+ writeFile("layers.architecture", LAYERS) + "\"]}");
		server.awaitAnalysis();
		assertArchitectureViolation();
		request("architecture " + PROJECT + " master {\"username\": \"alice\", \"message\": \"drop\", \"uniformPaths\": [], "
				+ "\"architectures\": [], \"deletedArchitectures\": [\"arch/layers.architecture\"]}");
		server.awaitAnalysis();
		assertEquals(null, openHead(ArchitectureAssessmentIndex.class).getValue("arch/layers.architecture"));
		assertFalse(readFindings().contains("Architecture violation src/core/Reader.java"), readFindings().toString());
	}

	/**
	 * Two architectures uploaded at once, both broken by the code, are each assessed with their violations, and so
	 * again after a later commit of code only; no run fails.
	 */
	@Test
	void twoArchitecturesUpload() throws Exception {
		analyse(javaProfile(), "src/core/Reader.java", READER, "src/ui/View.java", VIEW);
		request("architecture " + PROJECT + " master {\"username\": \"alice\", \"message\": \"two\", \"uniformPaths\": "
				+ "[\"arch/layers.architecture\", \"arch/modules.architecture\"], \"architectures\": [\""
				+ writeFile("layers.architecture", LAYERS) + "\", \"" + writeFile("modules.architecture", LAYERS) + "\"]}");
		server.awaitAnalysis();
		commit("src/core/Writer.java", "package core;\n\npublic class Writer {\n\tui.View view;\n}\n");
		retrieveGitChanges();
		for (String architecture : List.of("arch/layers.architecture", "arch/modules.architecture")) {
			assertTrue(openHead(ArchitectureAssessmentIndex.class).getValue(architecture) != null, architecture);
			assertEquals(1, openHead(FindingsIndex.class).getFindings(architecture, "src/core/Writer.java").size());
		}
		assertTrue(server.getIndexLayer().openNonHistorizedProjectIndex(ProjectWorkerLogIndex.class, PROJECT)
				.getEntries(LogIndexBase.EIndexLogLevel.INFO, 0, Long.MAX_VALUE).stream()
				.allMatch(run -> run.getFailedProcessors() == 0), readRuns().toString());
	}

	/** Checks that the architecture is assessed and the dependency of core on ui is a violation. */
	private void assertArchitectureViolation() throws Exception {
		assertTrue(openHead(ArchitectureAssessmentIndex.class).getValue("arch/layers.architecture") != null);
		Set<String> findings = readFindings();
		assertTrue(findings.contains("Architecture violation src/core/Reader.java"), findings.toString());
	}

	/**
	 * The audit checks, registered as a licensed instance registers them and switched on by the
	 * profile, are run by the check processor (custom checks).
	 */
	@Test
	void auditCheckFinding() throws Exception {
		CheckRegistry.getInstance().registerChecksByServiceLoader(CatchSpecificExceptionCheck.class.getPackage().getName());
		analyse(javaProfile("Exception Handling", "Catch of specific exception"), "src/core/Reader.java", READER);
		Set<String> findings = readFindings();
		assertTrue(findings.contains("Catch of specific exception src/core/Reader.java:10-10"), findings.toString());
	}

	/**
	 * A file both changed and invalidated for reanalysis in the same commit is analysed by the check processor once:
	 * its one catch of a specific exception is stored as one finding.
	 */
	@Test
	void checkProcessorAnalysesChangedAndInvalidatedFileOnce() throws Exception {
		CheckRegistry.getInstance().registerChecksByServiceLoader(CatchSpecificExceptionCheck.class.getPackage().getName());
		CheckProcessor processor = new CheckProcessor();
		processor.contentIndex = new TokenElementIndex(new InMemoryStore());
		processor.contentIndex.setValue("src/core/Reader.java",
				TokenElementInfo.createWithLocalPreprocessing("src/core/Reader.java", ELanguage.JAVA, READER));
		KeyDelta delta = new KeyDelta(List.of(new StorageKey("src/core/Reader.java")), List.of());
		processor.contentDelta = delta;
		processor.additionalInvalidationDelta = delta;
		processor.findingsIndex = new FindingsIndex(new InMemoryStore());
		processor.schemaIndex = new FindingsSchemaIndex(new InMemoryStore());
		processor.resultIndex = new CheckPhaseResultIndex(new InMemoryStore());
		processor.invertedResultIndex = new InvertedCheckPhaseResultIndex(new InMemoryStore());
		processor.phaseResultDependencyIndex = new CheckPhaseResultDependencyIndex(new InMemoryStore());
		processor.options = new CheckOptionStore().serializeAsXml();
		processor.addEnabledCheck(new CheckInfo(CatchSpecificExceptionCheck.class).getIdentifier());
		processor.init(new ProcessorRunInfo("checks", CheckProcessor.class, directory));
		processor.process();
		assertEquals(1, processor.findingsIndex.getFindings("checks", "src/core/Reader.java").size());
	}

	/**
	 * The audit analyses (redundant literals, copyright licences), contributed switched on as a
	 * licensed instance with a profile enabling them would, count the repeated literal in each file
	 * and find the licence of the file.
	 */
	@Test
	void auditAnalyses() throws Exception {
		synchronized (CodeAnalysisFamiliesTest.class) {
			if (!auditContributorRegistered) {
				ConfigRegistry.getInstance().addContributor(new AuditAnalysesContributor());
				auditContributorRegistered = true;
			}
		}
		auditAnalysesEnabled = true;
		try {
			analyse(javaProfile(), "src/core/Reader.java", READER, "src/core/Store.java",
					READER.replace("Reader", "Store"));
			assertEquals(Map.of("src/core/Reader.java", 2, "src/core/Store.java", 2),
					openHead(RedundantLiteralIndex.class).getValue("\"input lost\"").toMap());
			assertEquals(ELicenseType.BSD,
					openHead(CopyrightLicenseIndex.class).getValue("src/core/Reader.java").getLicenseType());

			// A literal that a later commit removes from a file is no longer counted for that file.
			commit("src/core/Store.java", READER.replace("Reader", "Store").replace("input lost", "store lost"));
			retrieveGitChanges();
		} finally {
			auditAnalysesEnabled = false;
		}
		assertEquals(Map.of("src/core/Reader.java", 2),
				openHead(RedundantLiteralIndex.class).getValue("\"input lost\"").toMap());
	}

	/**
	 * With the structure thresholds set by the profile, a long, deeply nested and complex method
	 * gets its three structure findings (at the method and at the nesting statement), each with the
	 * type ID and assessment the merge request comments read; a short flat method gets none.
	 */
	@Test
	void structureFindings() throws Exception {
		AnalysisProfile profile = javaProfile();
		AnalysisGroup structure = new AnalysisGroup("Structure");
		structure.setOptionValue("Nesting depth thresholds", "1, 3");
		structure.setOptionValue("Method length thresholds", "6, 8");
		structure.setOptionValue("Cyclomatic complexity thresholds", "2, 3");
		QualityIndicator indicator = new QualityIndicator("Structure");
		indicator.addGroup(structure);
		profile.addQualityIndicator(indicator);
		analyse(profile, "src/Shapes.java", "public class Shapes {\n\tint flat(int x) {\n\t\treturn x + 1;\n"
				+ "\t}\n\n\tint deep(int x) {\n\t\tint y = 0;\n\t\tfor (int i = 0; i < x; i++) {\n"
				+ "\t\t\tif (i > 2) {\n\t\t\t\twhile (y < i) {\n\t\t\t\t\ty++;\n\t\t\t\t}\n"
				+ "\t\t\t}\n\t\t}\n\t\treturn y;\n\t}\n}\n");
		Map<String, String> structureFindings = new TreeMap<>();
		readFindings("master").forEach((key, finding) -> {
			if (FindingUtils.isStructureFinding(finding)) {
				structureFindings.put(key, finding.getTypeId() + " " + finding.getAssessment());
			}
		});
		assertEquals(Map.of("Deep nesting src/Shapes.java:9-13", "structure-nesting-depth YELLOW",
				"Long method src/Shapes.java:6-16", "structure-method-length RED",
				"High complexity src/Shapes.java:6-16", "structure-complexity RED"), structureFindings);
	}

	/** Contributes the audit analyses, switched on while {@link #auditAnalysesEnabled}. */
	private static class AuditAnalysesContributor extends AnalysisContributorBase {

		/** Constructor. */
		private AuditAnalysesContributor() {
			registerCodeOnlyContributor(() -> {
				RedundantLiteralAnalysisConfiguration configuration = new RedundantLiteralAnalysisConfiguration();
				configuration.enabled = auditAnalysesEnabled;
				return configuration;
			});
			registerCodeOnlyContributor(() -> {
				CopyrightLicenseAnalysisConfiguration configuration = new CopyrightLicenseAnalysisConfiguration();
				configuration.enabled = auditAnalysesEnabled;
				return configuration;
			});
		}
	}
}
