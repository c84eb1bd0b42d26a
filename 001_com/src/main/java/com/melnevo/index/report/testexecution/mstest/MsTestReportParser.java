package com.melnevo.index.report.testexecution.mstest;

import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.report.testexecution.TestReportParserBase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;
import java.util.TimeZone;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.ElementEnumSaxHandler;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for MSTest reports in XML (.trx) format.
 */
public class MsTestReportParser extends TestReportParserBase {

	/** Maps IDs to test executions. */
	private final HashMap<String, TestExecution.Builder> testExecutionsById = new HashMap<>();

	/** The current test execution being built. */
	private TestExecution.Builder currentTest;

	/** {@inheritDoc} */
	@Override
	protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// Illegal XML characters are fixed once, and the same text is parsed in both passes.
		String textContent = XMLUtils.fixIllegalXmlChars(report);

		// First pass: Get all tests executions and initialize the metadata
		ElementEnumSaxHandler<ETrxElement> saxHandler = new ElementEnumSaxHandler<>(ETrxElement.TESTRUN);
		// The first pass only builds the ID to builder map, because results may appear before
		// their test definitions in the file.
		saxHandler.setElementHandler(ETrxElement.UNITTEST, unitTestHandler);
		saxHandler.setElementHandler(ETrxElement.TESTMETHOD, unitTestHandler);
		parseSax(saxHandler, textContent);

		// Second pass: Get all test execution results and attach them to the tests
		saxHandler = new ElementEnumSaxHandler<>(ETrxElement.TESTRUN);
		// The second pass looks results up by test ID, so it needs the map to be complete from the
		// first pass.
		saxHandler.setElementHandler(ETrxElement.UNITTESTRESULT, testResultHandler);
		saxHandler.setElementHandler(ETrxElement.ERRORINFO, errorInfoHandler);
		parseSax(saxHandler, textContent);
	}

	private static void parseSax(ElementEnumSaxHandler<ETrxElement> saxHandler, String textContent)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(XMLUtils.toInputSource(textContent), saxHandler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	/** Handles test metadata (e.g. name, class name, etc..) */
	private final ElementEnumSaxHandler.ElementHandler<ETrxElement> unitTestHandler = new ElementEnumSaxHandler.ElementHandler<ETrxElement>() {

		/** Current ID. */
		private String currentTestId;

		/** {@inheritDoc} */
		@Override
		public void onStartElement(ETrxElement element, Attributes attributes) {
			if (element == ETrxElement.UNITTEST) {
				// Note this ID for the second pass.
				currentTestId = attributes.getValue(ETrxAttribute.id.name());
			} else {
				// Only the text before the first comma is kept, so "A.B, Assembly" becomes "A.B".
				String className = StringUtils
						.getFirstParts(attributes.getValue(ETrxAttribute.className.name()), 1, ',');
				String testName = attributes.getValue(ETrxAttribute.name.name());
				testExecutionsById.put(currentTestId, TestExecution.Builder.fromClassAndName(className, testName));
			}
		}
	};

	/** Handles test results (e.g. result, outcome time, etc..) */
	private final ElementEnumSaxHandler.TextElementHandler<ETrxElement> testResultHandler = new ElementEnumSaxHandler.TextElementHandler<ETrxElement>() {
		@Override
		public void onStartElement(ETrxElement element, Attributes attributes) throws SAXException {
			String testId = attributes.getValue(ETrxAttribute.testId.name());
			currentTest = testExecutionsById.get(testId);
			if (currentTest == null) {
				// A result whose test ID was not defined in the first pass aborts the whole
				// report.
				throw new SAXException("Unknown test with ID: " + testId);
			}

			String outcome = attributes.getValue(ETrxAttribute.outcome.name());
			// Unrecognised or missing outcomes count as errors.
			currentTest.setResult(ETrxResult.getFromResultString(outcome).orElse(ETestExecutionResult.ERROR));

			MsTestReportParser.parseExecutionTime(attributes).ifPresent(currentTest::setDuration);
		}

		@Override
		public void onEndElement(ETrxElement eTrxElement) throws SAXException {
			// Each result is reported when its element closes, after any nested error info has set
			// the failure message.
			reportTestExecution(currentTest);
		}
	};

	/** Handles error info elements. */
	private final ElementEnumSaxHandler.TextElementHandler<ETrxElement> errorInfoHandler = new ElementEnumSaxHandler.TextElementHandler<ETrxElement>() {
		@Override
		public void onText(ETrxElement element, String text) {
			// Relies on currentTest set by the enclosing result element; error info outside a
			// result would see a stale or null test.
			currentTest.setFailureMessage(text);
		}
	};

	/** Parses the execution time from a unit test result */
	private static Optional<Duration> parseExecutionTime(Attributes attributes) throws SAXException {
		String durationString = attributes.getValue(ETrxAttribute.duration.name());

		if (durationString == null) {
			return Optional.empty();
		}

		// The test execution timestamp can have a variable amount of sub-second
		// precision. But SimpleDateFormat only supports millisecond precision. To
		// comply, we cut off all digits after the milliseconds.
		int dotIndex = durationString.lastIndexOf('.');
		// Keeps at most three digits after the last dot, e.g. "00:00:01.1234567" becomes
		// "00:00:01.123".
		if (dotIndex != 0 && dotIndex + 3 < durationString.length()) {
			durationString = durationString.substring(0, dotIndex + 4);
		}

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
			// With GMT the parsed time since the epoch equals the duration, e.g. "00:01:02.500"
			// gives 62500 ms.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date duration = dateFormat.parse(durationString);
			return Optional.of(Duration.ofMillis(duration.getTime()));
		} catch (IllegalArgumentException | ParseException e) {
			// Format problems become SAX errors, so the whole report fails to parse.
			throw new SAXException("Unexpected execution time format: " + durationString, e);
		}
	}

}
