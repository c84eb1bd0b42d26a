package com.melnevo.index.report.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.cqse.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoLineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Imports the line coverage of an IEC 61131-3 file from a report that names it with another path prefix, and that of a
 * C++ file from a Bullseye report.
 */
class IecCoverageReportParserTest {

	private static final String PATH = "plc/main.st";

	/** Lines with hits are covered, lines without hits are not. */
	@Test
	void linesAreCoveredByHits() throws Exception {
		TokenElementIndex tokenElementIndex = new TokenElementIndex(new InMemoryStore());
		tokenElementIndex.setValue(PATH,
				TokenElementInfo.createWithLocalPreprocessing(PATH, ELanguage.IEC61131, "a := 1;\nb := 2;\nc := 3;\n"));
		IecCoverageReportParser parser = new IecCoverageReportParser();
		parser.init(tokenElementIndex, null, path -> Optional.of(PATH).filter(uniformPath -> path.endsWith("main.st")),
				null, null);

		parser.parse("<coverage><file path=\"C:/build/plc/main.st\">"
				+ "<line number=\"1\" hits=\"3\"/><line number=\"3\" hits=\"0\"/></file></coverage>");
		List<ExternalAnalysisImportInfoLineCoverage> infos = parser.getInfos()
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class);

		assertEquals(1, infos.size());
		LineCoverageInfo coverage = infos.get(0).getData();
		assertEquals(Set.of(1), coverage.getFullyCoveredLines());
		assertEquals(Set.of(3), coverage.getUncoveredLines());
	}

	/** Of two report paths of the file, the one sharing the longer suffix with it is kept, whatever comes next. */
	@Test
	void longerCommonSuffixWins() throws Exception {
		TokenElementIndex tokenElementIndex = new TokenElementIndex(new InMemoryStore());
		tokenElementIndex.setValue(PATH,
				TokenElementInfo.createWithLocalPreprocessing(PATH, ELanguage.IEC61131, "a := 1;\n"));
		IecCoverageReportParser parser = new IecCoverageReportParser();
		parser.init(tokenElementIndex, null, path -> Optional.of(PATH).filter(uniformPath -> path.endsWith("main.st")),
				null, null);

		parser.parse("<coverage><file path=\"C:/build/plc/main.st\"><line number=\"1\" hits=\"3\"/></file>"
				+ "<file path=\"C:/bak/main.st\"><line number=\"1\" hits=\"0\"/></file></coverage>");

		LineCoverageInfo coverage = parser.getInfos().filterByType(ExternalAnalysisImportInfoLineCoverage.class).get(0)
				.getData();
		assertEquals(Set.of(1), coverage.getFullyCoveredLines());
	}

	/**
	 * A Bullseye report's ".." folder keeps the path of the folder it is in for the files after it (resolved here
	 * only by their whole path, as when another file has the same name).
	 */
	@Test
	void bullseyeParentFolderKeepsEnclosingPath() throws Exception {
		TokenElementIndex tokenElementIndex = new TokenElementIndex(new InMemoryStore());
		tokenElementIndex.setValue("src/a.cpp",
				TokenElementInfo.createWithLocalPreprocessing("src/a.cpp", ELanguage.CPP, "void g() {\n\tf();\n}\n"));
		BullseyeReportParser parser = new BullseyeReportParser();
		parser.init(tokenElementIndex, null,
				path -> Optional.of("src/a.cpp").filter(uniformPath -> path.endsWith("src/a.cpp")), null, null);

		String probe = "<probe line=\"1\" kind=\"function\" event=\"full\"/>";
		parser.parse("<BullseyeCoverage><folder name=\"src\"><folder name=\"..\"><folder name=\"lib\">"
				+ "<src name=\"b.cpp\">" + probe + "</src></folder></folder><src name=\"a.cpp\">" + probe
				+ "</src></folder></BullseyeCoverage>");

		assertEquals(1, parser.getInfos().filterByType(ExternalAnalysisImportInfoLineCoverage.class).size());
	}
}
