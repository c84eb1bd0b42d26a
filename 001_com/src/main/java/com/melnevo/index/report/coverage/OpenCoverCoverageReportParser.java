package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;

import org.solmerio.engine.dotnet.coverage.LookupBasedCoverageCreator;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Parses a <a href="https://github.com/OpenCover/opencover">OpenCover</a> report.
 * First, it looks at the {@code <File>} elements to determine the path of each source file and its {@code uid}
 * attribute, which is unique to this file and registered as file mapping.
 * The {@code uid} is important, because it is referenced by the {@code fileid} attribute of other elements.
 * Second, it collects the line coverage of the {@code SequencePoint} elements from their visit count ({@code vc}).
 * Finally, the coverage of lines with {@code BranchPoint} elements is determined from the visit counts of all
 * branches on that line.
 */
public class OpenCoverCoverageReportParser extends CoverageReportParserBase {

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever retriever) throws ReportParserException {
		// A new creator and handler are made for each report, so file mappings from one report
		// never resolve fileids in another.
		LookupBasedCoverageCreator coverageCreator = new LookupBasedCoverageCreator(retriever);
		OpenCoverCoverageHandler lineCoverageHandler = new OpenCoverCoverageHandler(coverageCreator);

		try {
			XMLUtils.parseSAX(report, lineCoverageHandler);
		} catch (SAXException | IOException e) {
			// Only SAX and I/O failures are wrapped here; runtime exceptions from the handler,
			// such as bad numbers, pass through.
			throw new ReportParserException(e);
		}

		coverageCreator.storeCoverageInfo();
	}
}
