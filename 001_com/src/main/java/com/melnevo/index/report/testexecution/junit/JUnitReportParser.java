package com.melnevo.index.report.testexecution.junit;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for JUnit reports in XML format.
 */
public class JUnitReportParser extends TestReportParserBase {

	/**
	 * Exception which allows to propagate a desire to completely skip parsing the
	 * current report. Messages in this exception will be logged as warning.
	 */
	private static class SkipReportException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public SkipReportException(String message) {
			super(message);
		}
	}

	/** The name of the XML element for a test case. */
	private static final String TESTCASE_ELEMENT = "testcase";

	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new JUnitSaxHandler());
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		} catch (SkipReportException e) {
			LOGGER.warn("Skipped parsing of report " + reportPath.orElse("<unknown>") + ": " + e.getMessage(), e);
		}
	}

	/**
	 * A SAX handler used to parse a JUnit XML report.
	 */
	private class JUnitSaxHandler extends DefaultHandler {
		/** The current test case being parsed. */
		private TestExecution.Builder currentTestCase;

		private final StringBuilder currentText = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// Text is reset at every start tag, so a failure message holds only the text after the
			// last opening tag inside the testcase.
			currentText.setLength(0);

			if (TESTCASE_ELEMENT.equals(localName)) {
				enterTestCase(attributes);
			} else if ("failsafe-summary".equalsIgnoreCase(localName)) {
				// Thrown as an unchecked exception so it passes through the SAX callbacks and is
				// caught in parseReport, which logs and skips the report instead of failing.
				throw new SkipReportException("Invalid file format. JUnit summary files should not be uploaded!");
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			switch (localName) {
			case TESTCASE_ELEMENT:
				// Reporting happens on the closing tag so that nested failure, error or skipped
				// elements have already set the result.
				reportTestExecution(currentTestCase);
				currentTestCase = null;
				break;
			case "failure":
				handleFailedTest(ETestExecutionResult.FAILURE);
				break;
			case "error":
				handleFailedTest(ETestExecutionResult.ERROR);
				break;
			case "skipped":
				// Unlike failure and error, no null check guards this, so a skipped element
				// outside a testcase throws a NullPointerException.
				currentTestCase.setResult(ETestExecutionResult.SKIPPED);
				break;
			}
		}

		/**
		 * Called when {@code </failure>} or {@code </error>} is encountered. Captures
		 * the contents of the XML tag  as failure message.
		 */
		private void handleFailedTest(ETestExecutionResult resultType) throws SAXException {
			if (currentTestCase == null) {
				throw new SAXException("Encountered failure or error element outside of testcase element!");
			}

			currentTestCase.setResult(resultType);

			currentTestCase.setFailureMessage(currentText.toString());
		}

		/** Called when a new {@code <testcase>} XML tag is entered. */
		private void enterTestCase(Attributes attributes) throws SAXException {
			if (currentTestCase != null) {
				throw new SAXException("Not expecting nested test cases!");
			}

			String name = attributes.getValue("name");
			String className = attributes.getValue("classname");

			// Without a class name the test name itself is taken as a relative path.
			if (StringUtils.isEmpty(className)) {
				currentTestCase = TestExecution.Builder
						.fromPath(UniformPathCompatibilityUtil.convertRelative(name));
			} else {
				currentTestCase = TestExecution.Builder.fromClassAndName(className,
						name);
			}

			String timeValue = attributes.getValue("time");
			if (timeValue != null) {
				// A non-numeric time attribute makes parseDouble throw NumberFormatException,
				// which is not caught here.
				currentTestCase.setDurationInSeconds(Double.parseDouble(timeValue));
			}

			// Boolean.valueOf is true only for "true" in any case; a missing attribute yields
			// false, so the test starts as passed until a child element overrides it.
			if (Boolean.valueOf(attributes.getValue("ignored"))) {
				currentTestCase.setResult(ETestExecutionResult.IGNORED);
			} else {
				currentTestCase.setResult(ETestExecutionResult.PASSED);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text outside test cases is never collected.
			if (currentTestCase != null) {
				currentText.append(ch, start, length);
			}
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			// Recoverable parse errors are rethrown so malformed XML aborts parsing instead of
			// being ignored.
			throw e;
		}
	}
}
