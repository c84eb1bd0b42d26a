package com.melnevo.index.report.coverage.ctc;

import org.xml.sax.SAXException;

/** Thrown when a CTC coverage file could not be parsed. */
public class InvalidCtcCoverageFileException extends SAXException {

	private static final long serialVersionUID = 1L;

	/** Constructor */
	public InvalidCtcCoverageFileException(String message) {
		// Being a SAXException, this can be thrown from SAX handler callbacks.
		super(message);
	}
}
