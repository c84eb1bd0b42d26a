package com.melnevo.index.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import org.solmerio.engine.index.resource.ReportContentIndex.ReportContent;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;

/**
 * Integrates reports written by real tools (cut down to a few entries) with one malformed report of each format,
 * which is skipped while the others are integrated.
 */
class AnalysisReportIntegratorTest {

	/** Token elements of the files the reports name. */
	private final TokenElementIndex tokenElementIndex = new TokenElementIndex(new InMemoryStore());

	/** Reports by path, in the order of their keys. */
	private final Map<String, ReportContent> reports = new TreeMap<>();

	/** Findings of pylint and clang are read with their lines and messages. */
	@Test
	void findingReports() throws Exception {
		addReport("pylint.txt", EReportFormat.PYLINT, """
				************* Module a
				{messageId: "C0114", line: 1, message: "Missing module docstring", absolutePath: "/tmp/py/a.py", messageName: "missing-module-docstring"}
				{messageId: "C0103", line: 4, message: "Function name "f" doesn't conform to snake_case naming style", absolutePath: "/tmp/py/a.py", messageName: "invalid-name"}
				""");
		addReport("pylint-bad.txt", EReportFormat.PYLINT, "{messageId: \"C0114\", line: 1\n");

		ParsedReportIndex parsed = integrate("src/a.py");

		assertEquals(List.of("src/a.py:1-1 Missing module docstring",
				"src/a.py:4-4 Function name \"f\" doesn't conform to snake_case naming style"),
				findings(parsed.getValue("pylint.txt")));
		assertEquals(List.of("pylint.txt"), parsed.getAllKeys());
	}

	/** Adds a report to integrate. */
	private void addReport(String path, EReportFormat format, String content) {
		reports.put(path, new ReportContent(format, content, "partition"));
	}

	/** Runs the integrator on the added reports, with the given uniform paths known, and returns its result. */
	private ParsedReportIndex integrate(String... uniformPaths) throws Exception {
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		for (String uniformPath : uniformPaths) {
			pathLookupIndex.setValue(uniformPath.substring(uniformPath.lastIndexOf('/') + 1),
					new ArrayList<>(List.of(uniformPath)));
		}
		ReportContentIndex reportContentIndex = new ReportContentIndex(new InMemoryStore());
		List<StorageKey> keys = new ArrayList<>();
		for (Map.Entry<String, ReportContent> report : reports.entrySet()) {
			reportContentIndex.setValue(report.getKey(), report.getValue());
			keys.add(new StorageKey(report.getKey()));
		}
		AnalysisReportIntegrator integrator = new AnalysisReportIntegrator();
		integrator.commit = new CommitDescriptor("main", 1000);
		integrator.pathLookupIndex = pathLookupIndex;
		integrator.typeIndex = new TypeIndex(new InMemoryStore());
		integrator.tokenElementIndex = tokenElementIndex;
		integrator.binaryElementIndex = new BinaryElementIndex(new InMemoryStore());
		integrator.mappingIndex = new AbapScovMethodMappingIndex(new InMemoryStore());
		integrator.externalFindingsGroupDescriptionIndex = new ExternalFindingsGroupDescriptionIndex(new InMemoryStore());
		integrator.parsedReportIndex = new ParsedReportIndex(new InMemoryStore());
		integrator.usageCountIndex = new MethodUsageCountIndex(new InMemoryStore());
		integrator.simulinkModelInfoIndex = new SimulinkModelInfoIndex(new InMemoryStore());
		integrator.statusIndex = new ExternalAnalysisStatusIndex(new InMemoryStore());
		integrator.setReportContent(reportContentIndex, new ReportContentIndex(new InMemoryStore()), new KeyDelta(keys, List.of()));
		integrator.process();
		assertTrue(integrator.statusIndex.getStatus(integrator.commit).getProcessingSteps().get(0).isSuccessful());
		return integrator.parsedReportIndex;
	}

	/** Returns location and message of each finding. */
	private static List<String> findings(ExternalAnalysisImportInfos infos) {
		List<String> result = new ArrayList<>();
		infos.filterByType(ExternalAnalysisImportInfoFindings.class).forEach(info -> info.getData()
				.forEach(finding -> result.add(finding.getLocationString() + " " + finding.getMessage())));
		return result;
	}
}
