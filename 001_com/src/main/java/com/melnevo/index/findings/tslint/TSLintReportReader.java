package com.melnevo.index.findings.tslint;

import com.melnevo.index.findings.FindingReportAnalyzerBase;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Analyzes a TSLint report and converts it into IndexFindings. */
public class TSLintReportReader extends FindingReportAnalyzerBase {

	/** The parsed findings */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Logger. */
	private final ILogger logger;

	/** Constructor for the TSLint report reader. */
	public TSLintReportReader(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex);
		this.logger = logger;
	}

	/** Parses the given report. */
	public ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException {
		// An empty report skips parsing and returns the map as it stands.
		if (StringUtils.isEmpty(report)) {
			return findings;
		}
		try {
			XMLUtils.parseSAX(report, new TSLintDocumentHandler());
		} catch (SAXException | IOException e) {
			throw new SolmeRioException(e);
		}
		return findings;
	}

	/** SAX document handler for TSLint report. */
	private class TSLintDocumentHandler extends OfflineSaxHandlerBase {

		/** Name of the currently parsed file entry. */
		private String file;

		/**
		 * Handles TSLint elements.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "file":
				file = attributes.getValue("name");
				break;

			case "error":
				// The rule id is the source attribute without its "failure.tslint." prefix, so
				// "failure.tslint.no-console" becomes "no-console".
				String rule = StringUtils.stripPrefix(attributes.getValue("source"), "failure.tslint.");
				String message = attributes.getValue("message");
				// A missing or non-numeric line attribute makes parseInt throw, and that exception
				// is not caught here.
				int line = Integer.parseInt(attributes.getValue("line"));

				try {
					// Uses the name stored by the most recent file element, so error elements must
					// come after their file element.
					Optional<String> uniformPath = pathLookupIndex.lookupBestPath(file);
					if (!uniformPath.isPresent()) {
						// Errors in files the index cannot resolve are dropped without logging.
						return;
					}
					// Character offsets are passed as -1, and the region starts and ends on the
					// reported line.
					findings.add(
							uniformPath.get(),
							new IndexFinding(rule, "TSLint", message, new TextRegionLocation(uniformPath.get(), uniformPath
									.get(), -1, -1, line, line)));
				} catch (StorageException e) {
					// A failed lookup is logged and only this error is skipped, so parsing goes
					// on.
					logger.error("Error resolving " + file + ":" + e.toString(), e);
					break;
				}

				break;

			}
		}
	}
}
