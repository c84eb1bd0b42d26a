package com.melnevo.index.report.coverage;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.dotnet.coverage.LookupBasedCoverageCreator;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns OpenCover XML into line coverage. Sequence points are recorded as they
 * are read, while branch points are buffered per BranchPoints group and written when that group
 * ends.
 */
class OpenCoverCoverageHandler extends DefaultHandler {

	private final LookupBasedCoverageCreator coverageCreator;
	/**
	 * Created fresh at each BranchPoints start and cleared at its end, so it only holds the branch
	 * points of the group that is currently open.
	 */
	private SetMap<Integer, BranchPointInfo> branchPointInfosByFileId;

	OpenCoverCoverageHandler(LookupBasedCoverageCreator coverageCreator) {
		this.coverageCreator = coverageCreator;
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		coverageCreator.storeCoverageInfo();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Matches on localName only; elements not listed in EElement are ignored, as are their
		// attributes.
		Optional<EElement> element = EElement.forXmlName(localName);
		if (!element.isPresent()) {
			return;
		}

		switch (element.get()) {
		case FILE:
			registerFileId(attributes);
			break;
		case SEQUENCE_POINT:
			collectCoveredLine(attributes);
			break;
		case CONDITIONAL_BRANCH_POINT_GROUP:
			branchPointInfosByFileId = new SetMap<>();
			break;
		case CONDITION_STATEMENT_POINT:
			collectBranchPointCoverage(attributes);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the line range ({@code sl} to {@code el}) of a {@code SequencePoint} element as coverage of the file
	 * referenced by {@code fileid}:
	 * <li>if the visit count ({@code vc}) is greater than 0, the lines are fully covered</li>
	 * <li>otherwise the lines are added as not covered</li>
	 */
	private void collectCoveredLine(Attributes attributes) {
		int startLine = getIntValue(attributes, EAttribute.STATEMENT_START_LINE);
		int endLine = getIntValue(attributes, EAttribute.STATEMENT_END_LINE);
		// This fileid is the uid of a File element, so coverage is attributed through the mapping
		// stored in registerFileId.
		int fileId = getIntValue(attributes, EAttribute.OTHER_ALTERNATE_FILE_ID);
		int visitCount = getIntValue(attributes, EAttribute.VISIT_COUNT);

		ELineCoverage coverage = ELineCoverage.NOT_COVERED;

		// Any visit count of 0 or below leaves the whole range NOT_COVERED.
		if (visitCount > 0) {
			coverage = ELineCoverage.FULLY_COVERED;
		}

		coverageCreator.addLineCoverage(fileId, startLine, endLine, coverage);
	}

	/**
	 * Looks at the attributes of the {@code BranchPoint} element to collect visit count information for
	 * conditional branches. These attributes have the line in {@code sl}, the fileId in {@code fileid} and
	 * the visit count of the branch in the {@code vc} attribute.
	 */
	private void collectBranchPointCoverage(Attributes attributes) {
		int fileId = getIntValue(attributes, EAttribute.OTHER_ALTERNATE_FILE_ID);
		int startLine = getIntValue(attributes, EAttribute.STATEMENT_START_LINE);
		int visitCount = getIntValue(attributes, EAttribute.VISIT_COUNT);

		BranchPointInfo branchPointInfo = new BranchPointInfo(startLine, visitCount);
		branchPointInfosByFileId.add(fileId, branchPointInfo);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		Optional<EElement> element = EElement.forXmlName(localName);
		if (!element.isPresent()) {
			return;
		}

		// Branch coverage is computed only once the group is complete, because a line's result
		// depends on all of its branches together.
		if (element.get() == EElement.CONDITIONAL_BRANCH_POINT_GROUP) {
			collectCoverageFromBranchPoints();
			branchPointInfosByFileId.clear();
		}
	}

	private void collectCoverageFromBranchPoints() {
		for (Integer fileId : branchPointInfosByFileId.getKeys()) {
			Set<BranchPointInfo> branchPointsForFile = branchPointInfosByFileId.getCollection(fileId);

			// Groups the visit counts by start line. Every branch point on a line contributes its
			// own entry, even when two of them have the same count.
			ListMap<Integer, Integer> startLinesWithVisitCounts = new ListMap<>();
			branchPointsForFile
					.forEach(branchPointInfo -> startLinesWithVisitCounts.add(branchPointInfo.startLine,
							branchPointInfo.visitCount));

			for (Integer line : startLinesWithVisitCounts.getKeys()) {
				List<Integer> visitCountsForLine = startLinesWithVisitCounts.getCollection(line);

				ELineCoverage coverage = determineCoverageForMultipleVisitCounts(visitCountsForLine);
				// Each line is written as a single-line range (start equals end), based only on
				// its branch points.
				coverageCreator.setLineCoverage(fileId, line, line, coverage);
			}
		}
	}

	/**
	 * Examples: counts [3, 0] give PARTIALLY_COVERED, [2, 5] give FULLY_COVERED and [0, 0] give
	 * NOT_COVERED. A negative count sets neither flag, and an empty list gives NOT_COVERED.
	 */
	private static ELineCoverage determineCoverageForMultipleVisitCounts(List<Integer> visitCountsForLine) {
		boolean anyVisits = false;
		boolean missedVisits = false;
		for (Integer visitCount : visitCountsForLine) {
			if (visitCount > 0) {
				anyVisits = true;
			}

			if (visitCount == 0) {
				missedVisits = true;
			}
		}

		ELineCoverage coverage = ELineCoverage.NOT_COVERED;
		if (anyVisits) {
			coverage = ELineCoverage.PARTIALLY_COVERED;

			if (!missedVisits) {
				coverage = ELineCoverage.FULLY_COVERED;
			}
		}
		return coverage;
	}

	/**
	 * Looks at the attributes of the {@code File} element of the open cover xml to register the fileId (attribute
	 * {@code uid}) and the corresponding {@code fullPath} attribute.
	 */
	private void registerFileId(Attributes attributes) {
		int sourceFileID = getIntValue(attributes, EAttribute.UNIQUE_FILE_ID);
		// A missing fullPath attribute is passed on as null.
		String fullPath = attributes.getValue(EAttribute.SOURCE_FILE_PATH.xmlAttributeName);
		coverageCreator.storeFileMapping(sourceFileID, fullPath);
	}

	/** Returns the value for the requested attribute as int. */
	private static int getIntValue(Attributes attributes, EAttribute name) {
		// A missing or non-numeric attribute throws NumberFormatException. That exception is
		// unchecked and leaves the SAX parse as is, without being wrapped in a SAXException.
		return Integer.parseInt(attributes.getValue(name.xmlAttributeName));
	}

	/** Interesting elements from opencover.xml */
	private enum EElement {

		/** Represents a file in the project that contains the statements. */
		FILE("File"),

		/**
		 * Represents one statement and the line number that it is on and whether it has been executed.
		 */
		SEQUENCE_POINT("SequencePoint"),

		/**
		 * Outer element for the branch points. The actual details are stored inside the
		 * element {@code BranchPoint}.
		 */
		CONDITIONAL_BRANCH_POINT_GROUP("BranchPoints"),

		/**
		 * Conditional branch within a {@code BranchPoints} element.
		 */
		CONDITION_STATEMENT_POINT("BranchPoint");

		private String xmlAttributeName;

		EElement(String xmlAttributeName) {
			this.xmlAttributeName = xmlAttributeName;
		}

		/**
		 * Returns empty for any name that no constant uses, so callers skip unknown elements.
		 */
		private static Optional<EElement> forXmlName(String xmlAttributeName) {
			return EnumSet.allOf(EElement.class)
					.stream()
					.filter(enumValue -> enumValue.xmlAttributeName.equals(xmlAttributeName))
					.findFirst();
		}
	}

	/** Interesting attributes from opencover.xml */
	private enum EAttribute {

		/** Attribute holding the id of a file. */
		FILE_ID("id"),

		/**
		 * Unique fileId to associate the path to the visit count. This id has to be mapped to {@code
		 * OTHER_ALTERNATE_FILE_ID}.
		 */
		UNIQUE_FILE_ID("uid"),

		/** Contains the full path of the source file containing the statements. */
		SOURCE_FILE_PATH("fullPath"),

		/** Line in source code where the statement starts. */
		STATEMENT_START_LINE("sl"),

		/** Line in source code where the statement ends. */
		STATEMENT_END_LINE("el"),

		/**
		 * The id of a file. It is mapped with the attribute {@link EAttribute#UNIQUE_FILE_ID}
		 * of a {@code File} element to map the line coverage data to the actual file.
		 */
		OTHER_ALTERNATE_FILE_ID("fileid"),

		/** how many times this line of source code was executed. */
		VISIT_COUNT("vc");

		private String xmlAttributeName;

		EAttribute(String xmlAttributeName) {
			this.xmlAttributeName = xmlAttributeName;
		}
	}

	/**
	 * Holds relevant data of a {@code BranchPoint}. In particular, this is the line the branch occurs in and its
	 * coverage.
	 */
	private static class BranchPointInfo {

		private final int startLine;
		private final int visitCount;

		private BranchPointInfo(int startLine, int visitCount) {
			this.startLine = startLine;
			this.visitCount = visitCount;
		}
	}
}
