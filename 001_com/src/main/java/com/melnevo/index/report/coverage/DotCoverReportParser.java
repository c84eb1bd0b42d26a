package com.melnevo.index.report.coverage;

import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Report parser for parsing coverage reports in the DotCover Format.
 * @see <a href="https://www.jetbrains.com/dotcover/">DotCover Homepage.</a>
 */
public class DotCoverReportParser extends CoverageReportParserBase {

    @Override
    public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever) throws ReportParserException {
        // Only SAX and IO errors become a ReportParserException. A non-numeric Line or EndLine
        // escapes as a NumberFormatException.
        try {
            XMLUtils.parseSAX(report, new DotCoverXmlHandler(coverageInfoRetriever));
        } catch (SAXException | IOException e) {
            throw new ReportParserException(e);
        }
    }

    /**
     * A handler that accumulates line coverage from the dotCover XML report.
     * <p>
     * The dotCover XML report has the following structure:
     *
     * <pre>
     * {@code
     * <Root>
     *   <File Index="0", Name="C:\projects\foo\bar.cs" />
     *   <File Index="1", Name="C:\projects\foo\baz.cs" />
     *
     *   <Statement FileIndex="0" Covered="True" Line="10" EndLine="10" ... />
     * </Root>
     * }
     * </pre>
     *
     * For each {@code File} {@code Index} maps to a unique file location. The
     * {@code Statement}s refer to the file by its index.
     * <p>
     * There is no ordering within a dotCover XML report. We therefore have to
     * accumulate all covered (and uncovered) lines for each file index. Only
     * when we reach the end of the report, we can set the line coverage for each
     * file.
     */
    public static class DotCoverXmlHandler extends OfflineSaxHandlerBase {

        private final CoverageInfoRetriever retriever;
        /**
         * Lines are held per file index until Root closes, because a Statement may come before the
         * File that declares its index.
         */
        private final ListMap<String, Integer> coveredLinesByFileId = new ListMap<>();
        private final ListMap<String, Integer> uncoveredLinesByFileId = new ListMap<>();
        private final Map<String, String> fileIdToFileLocation = new HashMap<>();

        public DotCoverXmlHandler(CoverageInfoRetriever retriever) {
            this.retriever = retriever;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            switch (qName) {
                case "Statement":

                    // Covered is compared to "True" exactly, so "true" or any other value counts
                    // as not covered.
                    String fileId = getRequiredAttribute(attributes, "FileIndex");

                    // Example: <Statement FileIndex="0" Covered="True" Line="10" EndLine="10" ... />
                    boolean wasCovered = getRequiredAttribute(attributes, "Covered").equals("True");
                    int startLine = Integer.parseInt(getRequiredAttribute(attributes, "Line"));

                    // EndLine may not be present if the statement only spans one line
                    String endLineString = attributes.getValue("EndLine");
                    if (endLineString == null) {
                        addLines(wasCovered, fileId, startLine, startLine);
                    } else {
                        addLines(wasCovered, fileId, startLine, Integer.parseInt(endLineString));
                    }

                    break;
                case "File":

                    // Example: <File Index="0", Name="C:\projects\foo\bar.cs" />
                    String fileIndex = getRequiredAttribute(attributes, "Index");
                    String fileLocation = getRequiredAttribute(attributes, "Name");
                    fileIdToFileLocation.put(fileIndex, fileLocation);
                    break;
                default:
                    break;
            }
        }

        /**
         * Both ends are inclusive: Line="10" EndLine="12" adds 10, 11 and 12. An EndLine below
         * Line adds nothing, and overlapping statements add a line more than once.
         */
        private void addLines(boolean wasCovered, String fileId, int startLineInclusive, int endLineInclusive) {
            for (int i = startLineInclusive; i <= endLineInclusive; i++) {
                if (wasCovered) {
                    coveredLinesByFileId.add(fileId, i);
                } else {
                    uncoveredLinesByFileId.add(fileId, i);
                }
            }
        }

        /**
         * A missing attribute fails the assertion instead of being skipped.
         */
        private static String getRequiredAttribute(Attributes attributes, String attributeName) {
            String value = attributes.getValue(attributeName);
            CCSMAssert.isNotNull(value, "Missing required attribute '" + attributeName + "'");
            return value;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Coverage reaches the retriever only when an element named Root closes. A report
            // whose root has another name contributes nothing.
            if (!qName.equals("Root")) {
                return;
            }
            // We reached the end of the report - now all coverage should have already been accumulated:
            // Add the line coverage to the retriever.
            for (String fileId : fileIdToFileLocation.keySet()) {
                LineCoverageInfo lineCoverageInfo = retriever.getOrCreateLineCoverageInfo(fileIdToFileLocation.get(fileId));
                List<Integer> coveredLines = coveredLinesByFileId.getCollection(fileId);
                if (coveredLines != null) {
                    // Covered lines are added before uncovered ones for each file.
                    lineCoverageInfo.addLineCoverage(coveredLines, ELineCoverage.FULLY_COVERED);
                }
                List<Integer> uncoveredLines = uncoveredLinesByFileId.getCollection(fileId);
                if (uncoveredLines != null) {
                    lineCoverageInfo.addLineCoverage(uncoveredLines, ELineCoverage.NOT_COVERED);
                }
            }
        }
    }
}
