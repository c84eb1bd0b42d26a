package com.melnevo.index.report.coverage;

import java.io.IOException;

import com.melnevo.index.report.parser.ReportParserException;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Report parser for JaCoCo's XML report: the files are the <code>sourcefile</code> elements of each
 * <code>package</code>, the lines their <code>line</code> elements with missed and covered instructions
 * (<code>mi</code>, <code>ci</code>) and branches (<code>mb</code>, <code>cb</code>).
 */
public class JaCoCoReportParser extends CoverageReportParserBase {

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		try {
			// Integer.parseInt failures inside the handler leave parseSAX as NumberFormatException
			// and are wrapped here like the XML errors.
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), new JaCoCoReportHandler(coverageInfoRetriever));
		} catch (SAXException | IOException | NumberFormatException e) {
			throw new ReportParserException(e);
		}
	}

	/** The SAX handler that collects the line coverage. */
	private static class JaCoCoReportHandler extends OfflineSaxHandlerBase {

		/** The retriever that the coverage is added to. */
		private final CoverageInfoRetriever coverageInfoRetriever;

		/** The name of the current package, as a path. */
		private String currentPackage = "";

		/** The coverage of the current source file, or null outside one. */
		private LineCoverageInfo currentCoverage;

		/** Constructor. */
		private JaCoCoReportHandler(CoverageInfoRetriever coverageInfoRetriever) {
			this.coverageInfoRetriever = coverageInfoRetriever;
		}

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "package":
				currentPackage = attributes.getValue("name");
				break;
			case "sourcefile":
				String name = attributes.getValue("name");
				// A package with an empty name is the default package, so the file name stands
				// alone; package "com/a" and file "B.java" give "com/a/B.java".
				String path = currentPackage.isEmpty() ? name : currentPackage + "/" + name;
				currentCoverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(path);
				break;
			case "line":
				// A line element outside any sourcefile has no file to belong to and is ignored.
				if (currentCoverage != null) {
					currentCoverage.addLineCoverage(Integer.parseInt(attributes.getValue("nr")),
							getCoverage(attributes));
				}
				break;
			default:
				break;
			}
		}

		/** {@inheritDoc} */
		@Override
		public void endElement(String uri, String localName, String qName) {
			if (qName.equals("sourcefile")) {
				// Reset so that later line elements cannot be attributed to the file that just
				// ended.
				currentCoverage = null;
			}
		}

		/** Fully covered without missed instructions or branches, not covered without covered instructions. */
		private static ELineCoverage getCoverage(Attributes attributes) {
			int missedInstructions = Integer.parseInt(attributes.getValue("mi"));
			int coveredInstructions = Integer.parseInt(attributes.getValue("ci"));
			int missedBranches = Integer.parseInt(attributes.getValue("mb"));
			// Checked before the missed counts, so a line with no covered instructions is never
			// partially covered. mi=2, ci=3, mb=0 gives partial; mi=0, ci=3, mb=0 gives full.
			if (coveredInstructions == 0) {
				return ELineCoverage.NOT_COVERED;
			}
			if (missedInstructions == 0 && missedBranches == 0) {
				return ELineCoverage.FULLY_COVERED;
			}
			return ELineCoverage.PARTIALLY_COVERED;
		}
	}
}
