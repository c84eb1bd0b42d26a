/*
 * Reads lint results in either of two XML layouts: a doc root with message children, or a results
 * root with issue children whose data sits in attributes. The second layout is converted into the
 * first, so collectFindings handles a single shape. parseReport stores the deserialized document,
 * and collectFindings then turns each complete message into a line finding on its resolved path,
 * skipping messages with missing fields, unresolvable files or non-numeric lines.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for PC-Lint reports.
 */
public class PCLintReportParser extends FindingCollectingReportParserBase {

	/**
	 * The layout is chosen by a substring test for this tag anywhere in the text, not by
	 * inspecting the root element.
	 */
	private static final String FLEXELINT_RESULTS_TAG = "<results>";

	/**
	 * Set by parseReport and read by collectFindings, so parsing has to happen first.
	 */
	private PcLintDocTag report;

	@Override
	protected void resetState() {
	}

	@Override
	public void parseReport(String reportString, Optional<String> reportPath) throws ReportParserException {
		try {
			if (reportString.contains(FLEXELINT_RESULTS_TAG)) {
				report = new PcLintDocTag(
						XmlSerializationUtils.deserializeFromXML(reportString,
								FlexeLintResultTag.class));
			} else {
				report = XmlSerializationUtils.deserializeFromXML(reportString, PcLintDocTag.class);
			}
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		// The implicit list stays null when no message elements exist, or when a results document
		// had no issues.
		if (report.message == null) {
			return;
		}
		for (Message message : report.message) {
			if (!isValidMessage(message)) {
				LOGGER.warn("Ignored invalid message: " + message);
				continue;
			}

			Optional<String> uniformPath = resolvePath(message.file);
			if (!uniformPath.isPresent()) {
				continue;
			}

			int line;
			try {
				// Only plain integers are accepted, e.g. 42 passes while 42a or an empty value
				// skips the message.
				line = Integer.parseInt(message.line);
			} catch (NumberFormatException e) {
				LOGGER.warn("Ignored message with invalid line information: " + message);
				continue;
			}

			// The lint code becomes the finding type, with pclint as the tool name.
			DetachedFinding finding = createLineFinding(line, uniformPath.get(), message.code, "pclint", message.desc);
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	private static boolean isValidMessage(Message message) {
		// The file, line, code and description must all be non-empty; type is not required.
		return !StringUtils.isEmpty(message.file) && !StringUtils
				.isEmpty(message.line) && !StringUtils.isEmpty(message.code) && !StringUtils.isEmpty(message.desc);
	}

	/**
	 * Wrapper for deserialization purposes that expects multiple &lt;message&gt; tagged elements as direct children
	 * of the &lt;doc&gt; tag.
	 */
	@XStreamAlias("doc")
	private static class PcLintDocTag {

		@XStreamImplicit
		public List<Message> message;

		public PcLintDocTag(FlexeLintResultTag flexeLintTag) {
			if (flexeLintTag.issue != null) {
				// Each issue becomes a message, with its number used as the message code.
				message = CollectionUtils.map(flexeLintTag.issue, Message::new);
			}
		}
	}

	/** PC-Lint XML format message */
	@XStreamAlias("message")
	private static class Message {
		/** Expects the full path. */
		public String file;
		public String line;
		public String type;
		/** Rule name. */
		public String code;
		public String desc;

		public Message(Issue issue) {
			file = issue.file;
			line = issue.line;
			type = issue.type;
			code = issue.number;
			desc = issue.desc;
		}

		@Override
		public String toString() {
			return "Message " + "[file=" + file + ", line=" + line + ", type=" + type + ", code=" + code + ", desc="
					+ desc + "]";
		}
	}

	/** Flexe-Lint XML format wrapper */
	@XStreamAlias("results")
	private static class FlexeLintResultTag {

		@XStreamImplicit
		public List<Issue> issue;
	}

	/** Flexe-Lint XML format issue */
	@XStreamAlias("issue")
	private static class Issue {
		/** Expects the full path. */
		@XStreamAsAttribute
		public String file;
		/** Line number. */
		@XStreamAsAttribute
		public String line;

		/** Issue type. */
		@XStreamAsAttribute
		public String type;

		/** Findings messages. */
		@XStreamAsAttribute
		public String desc;

		/** The id of the finding. */
		@XStreamAsAttribute
		public String number;

		@Override
		public String toString() {
			return "Issue [file=" + file + ", line=" + line + ", type=" + type + ", desc=" + desc + ", number="
					+ number + "]";
		}
	}

}
