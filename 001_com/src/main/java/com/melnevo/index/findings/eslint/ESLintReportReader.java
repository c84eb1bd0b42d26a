package com.melnevo.index.findings.eslint;

import com.melnevo.index.findings.CheckStyleReportReaderBase;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Reader for CheckStyle reports produced by eslint.
 */
public class ESLintReportReader extends CheckStyleReportReaderBase {

	/**
	 * Creates the reader.
	 */
	public ESLintReportReader(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex, logger);
	}

	/**
	 * ESLint appends (rule-name) at the end of messages. The text within the last
	 * parentheses is used as the group.
	 */
	@Override
	protected String getGroup(String message) {
		// The +1 turns a missing '(' (-1) into 0, so typeBegin is never negative and that check
		// cannot fire; with no '(' the substring then runs from 0 to the first ')', or the message
		// is returned if there is none. Example: "Missing semicolon. (semi)" gives "semi".
		int typeBegin = message.lastIndexOf('(') + 1;
		int typeEnd = message.indexOf(')', typeBegin);
		if (typeBegin < 0 || typeEnd < 0) {
			return message;
		}

		return message.substring(typeBegin, typeEnd);
	}

	/**
	 * ESLint appends (rule-name) at the end of messages. We remove it from the
	 * message.
	 */
	@Override
	protected String getMessageForFinding(String message) {
		// Uses the last '(' so earlier parentheses in the message text stay; the space before the
		// rule name is kept, e.g. "Missing semicolon. (semi)" gives "Missing semicolon. ".
		int parenthesisStart = message.lastIndexOf('(');
		if (parenthesisStart < 0) {
			return message;
		}
		return message.substring(0, parenthesisStart);
	}

	@Override
	protected String getCategory() {
		return "ESLint";
	}

}
