package com.melnevo.index.report.coverage;

import eu.cqse.check.framework.scanner.IToken;
import eu.cqse.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** SAX handler for Bullseye XML reports. */
public class BullseyeReportHandler extends DefaultHandler {

	/**
	 * Needed because DefaultHandler provides no logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Tracks the {@link Probe}s in a file. */
	private final TwoDimHashMap<String, Integer, Probe> probes = new TwoDimHashMap<>();

	/** Tracks the currently active path (of some deeply nested folder). */
	private String currentFolder = "";

	/** The folder paths enclosing the open folder elements, innermost first. */
	private final Deque<String> enclosingFolders = new ArrayDeque<>();

	/** Tracks the currently active source file. */
	private String currentSourceFile = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case "folder":
			enclosingFolders.push(currentFolder);
			String folder = attributes.getValue("name");
			// A ".." folder is skipped, and its end tag restores the enclosing path in endElement,
			// so the path neither shrinks nor grows.
			if ("..".equals(folder)) {
				// to not let currentFolder grow infinitely large in case
				// report contains invalid relative paths
				break;
			}
			// Folders nest by appending, so folder "a" inside "src" gives "/src/a" with a leading
			// slash.
			currentFolder = currentFolder + "/" + folder;
			break;
		case "src":
			String fileName = attributes.getValue("name");
			currentSourceFile = fileName;
			// Files outside any folder keep their bare name with no leading slash.
			if (!StringUtils.isEmpty(currentFolder)) {
				currentSourceFile = currentFolder + "/" + currentSourceFile;
			}
			break;
		case "probe":
			handleProbe(attributes);
			break;
		default:
			break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("folder")) {
			// Restores the path that enclosed the matching start tag.
			currentFolder = enclosingFolders.pop();
		}
	}

	private void handleProbe(Attributes attributes) {
		try {
			int line = Integer.parseInt(attributes.getValue("line"));
			EProbeKind probeKind = EnumUtils.valueOfIgnoreCase(EProbeKind.class, attributes.getValue("kind"));
			// Probes of an unknown kind are dropped; an unknown event is still stored as null.
			if (probeKind == null) {
				return;
			}
			EProbeEvent probeEvent = EnumUtils.valueOfIgnoreCase(EProbeEvent.class, attributes.getValue("event"));
			Probe probe = new Probe(line, probeKind, probeEvent);
			// Keyed by file and line, so a later probe on the same line replaces an earlier one.
			probes.putValue(currentSourceFile, line, probe);
		} catch (NumberFormatException e) {
			LOGGER.error("Ignoring probe with invalid line number: " + attributes.getValue("line"));
		}
	}

	/** Return all files that have probes. */
	public Set<String> getFiles() {
		return probes.getFirstKeys();
	}

	/**
	 * Returns a relevant probe for the given {@link ShallowEntity} located in the given file.
	 * 
	 * @param file
	 *            the file containing the entity.
	 * @param entity
	 *            the entity.
	 */
	public Probe getProbe(String file, ShallowEntity entity) {
		// Entities without a valid start token cannot be placed on a line, so no probe is looked
		// up.
		if (!entity.hasValidStartToken()) {
			LOGGER.error("Entity " + entity.getName() + " does not have valid start token. (" + file + ")");
			return null;
		}
		int lastLine = entity.getStartLine();
		IToken lastTokenInEntity = CollectionUtils.getLast(entity.ownStartTokens());
		if (lastTokenInEntity != null) {
			// some entities have the end token in the next line (for example if-statements
			// with new line begin token)
			lastLine = Math.max(lastLine, lastTokenInEntity.getLineNumber() + 1);
		}

		// The first line with a probe wins, so a probe on the start line takes precedence.
		for (int line = entity.getStartLine(); line <= lastLine; line++) {
			Probe probe = probes.getValue(file, line);
			if (probe != null) {
				return probe;
			}
		}

		return null;
	}

	public enum EProbeKind {

		/** A function entry probe. */
		FUNCTION,

		/** Decision probes are inserted at decisions (if, while, for, switch, etc.) */
		DECISION;
	}

	/**
	 * Event kind for probes.
	 */
	public enum EProbeEvent {

		/** The probe has not been reached. */
		NONE,

		/** The True branch of a decision has been taken. **/
		TRUE,

		/** The False branch of a decision has been taken. */
		FALSE,

		/** Both true and false branch have been taken. */
		FULL;
	}

	/** A single probe in the Bullseye coverage report. */
	public static class Probe {

		/** The line number. */
		private final int line;

		/** The kind of the probe. */
		private final EProbeKind probeKind;

		/** The event for the probe. */
		private final EProbeEvent probeEvent;

		/**
		 * Constructor.
		 *
		 * @param line
		 *            see {@link #line}.
		 * @param probeKind
		 *            see {@link #probeKind}.
		 * @param probeEvent
		 *            see {@link #probeEvent}.
		 */
		public Probe(int line, EProbeKind probeKind, EProbeEvent probeEvent) {
			this.line = line;
			this.probeKind = probeKind;
			this.probeEvent = probeEvent;
		}

		/** @see #line */
		public int getLine() {
			return line;
		}

		/** @see #probeKind */
		public EProbeKind getProbeKind() {
			return probeKind;
		}

		/** @see #probeEvent */
		public EProbeEvent getProbeEvent() {
			return probeEvent;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "Probe [line=" + line + ", probeType=" + probeKind + ", probeEvent=" + probeEvent + "]";
		}
	}
}
