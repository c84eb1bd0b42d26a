/*
 * Parses an XUnit XML report with a SAX handler that starts in the test state and sends test and
 * failure elements to two handlers. The test handler builds a TestExecution from the element's
 * type, name, result and time attributes and keeps it in the shared currentResult field. The
 * failure handler adds its text to that builder as the failure message. When the test element
 * ends, the builder is reported and the field is cleared. Because currentResult is instance state,
 * one parser instance works through one report at a time.
 */
package com.melnevo.index.report.testexecution.xunit;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.ElementEnumSaxHandler;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads an XUnit test report and extracts the individual tests and their outcomes.
 */
public class XUnitReportParser extends TestReportParserBase {

    /**
     * Builder for the test element that is currently open; it is null between tests, and that is
     * how nested tests are detected.
     */
    private TestExecution.Builder currentResult;

    @Override
    protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
        // EXUnitElement.TEST is passed as the element state the handler starts in.
        ElementEnumSaxHandler<EXUnitElement> saxHandler = new ElementEnumSaxHandler<>(EXUnitElement.TEST);
        saxHandler.setElementHandler(EXUnitElement.TEST, testHandler);
        saxHandler.setElementHandler(EXUnitElement.FAILURE, failureHandler);

        try {
            XMLUtils.parseSAX(report, saxHandler);
        } catch (SAXException | IOException e) {
            throw new ReportParserException(e);
        }
    }

    private final ElementEnumSaxHandler.ElementHandler<EXUnitElement> failureHandler =
            new ElementEnumSaxHandler.TextElementHandler<EXUnitElement>() {
                @Override
                public void onText(EXUnitElement element, String text) {
                    currentResult.setFailureMessage(text);
                }
            };

    private final ElementEnumSaxHandler.ElementHandler<EXUnitElement> testHandler = new ElementEnumSaxHandler.ElementHandler<EXUnitElement>() {

        @Override
        public void onStartElement(EXUnitElement element, Attributes attributes) throws SAXException {
            if (currentResult != null) {
                throw new SAXException("Not expecting nested test cases!");
            }
            String className = getAttribute(attributes, EXUnitAttribute.TYPE);
            String qualifiedName = getAttribute(attributes, EXUnitAttribute.NAME);
            // Removes the class prefix from the qualified name, e.g. type "a.B" and name
            // "a.B.testX" give "testX".
            String name = StringUtils.stripPrefix(qualifiedName, className + ".");
            currentResult = TestExecution.Builder.fromClassAndName(className, name);
            String result = getAttribute(attributes, EXUnitAttribute.RESULT);
            currentResult.setResult(testOutcomeToResult(result));
            String timeString = getAttribute(attributes, EXUnitAttribute.TIME);
            // The time attribute is optional; when it is present it is parsed as a duration in
            // seconds.
            if (!StringUtils.isEmpty(timeString)) {
                currentResult.setDurationInSeconds(Double.parseDouble(timeString));
            }
        }

        @Override
        public void onEndElement(EXUnitElement element) throws SAXException {
            reportTestExecution(currentResult);
            // Clearing the builder lets the next test element start without tripping the
            // nested-test check.
            currentResult = null;
        }

        private ETestExecutionResult testOutcomeToResult(String testOutcome) {
            // Matching is case-sensitive, so any other outcome, e.g. "NotRun" or "pass", maps to
            // IGNORED.
            switch (testOutcome) {
                case "Pass":
                    return ETestExecutionResult.PASSED;
                case "Skip":
                    return ETestExecutionResult.SKIPPED;
                case "Fail":
                    return ETestExecutionResult.FAILURE;
                default:
                    return ETestExecutionResult.IGNORED;
            }
        }

    };

    private static String getAttribute(Attributes attributes, Enum<?> name) {
        // Attribute names are the enum constant names in lower case, e.g. TYPE becomes "type".
        return attributes.getValue(name.name().toLowerCase());
    }

}
