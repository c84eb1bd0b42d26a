/*
 * Reads an HTML Model Advisor report in two phases: parseReport walks the div elements marked as
 * failed or warning checks and buffers one raw record per flagged model item, and collectFindings
 * later turns each record's link into a location and emits a finding for the resolved path. Failed
 * checks are read from a two-column table of linked rows and colored red; warning checks are read
 * from links whose href carries the highlight marker and are colored yellow. Locations are
 * resolved through the model name, either by undoing the report's character escapes in the item
 * path or by looking up a block SID in the stored Simulink model. The default location taken from
 * the title by parseReport is the fallback in collectFindings, so parseReport must run first.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.configuration.tools.EModelAdvisorCheck;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.logging.Log4JILoggerAdapter;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Parser of MATLAB Model Advisor reports in HTML format.
 */
public class ModelAdvisorReportParser extends FindingCollectingReportParserBase {
	/** Prefix before the SID in model advisor links */
	private static final String USE_SID_PREFIX = "USE_SID:";

	/** An HTML attribute value that indicates that the element links to a model item */
	private static final String MODEL_LINK_INDICATOR = "hilite";

	/** CSS class of &lt;div&gt; elements that represent a failed check */
	private static final String MODEL_ADVISOR_CLASS_FAILED_CHECK = "FailedCheck";

	/** CSS class of &lt;div&gt; elements that represent a warning check */
	private static final String MODEL_ADVISOR_CLASS_WARNING_CHECK = "WarningCheck";

	/** CSS class of &lt;span&gt; in &lt;div&gt; elements that represent a check heading */
	private static final String MODEL_ADVISOR_CLASS_CHECK_HEADING = "CheckHeading";

	/** Replacement for '_' character in model name */
	private static final String MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT = "zs";

	/** Replacement for '/' character in model item path */
	private static final String MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT = "zf";

	/**
	 * Location of the whole model named in the report title, set on each parse; collectFindings
	 * uses it for any record whose own link yields no location, and it is null when the title
	 * could not be matched to a model.
	 */
	private QualifiedNameLocation defaultLocation = null;

	/** Findings of checks that are supported. */
	private final List<ModelAdvisorFinding> findings = new ArrayList<>();

	/** Findings of checks that are not supported. */
	private final List<ModelAdvisorFinding> unsupportedCheckFindings = new ArrayList<>();

	@Override
	protected void resetState() {
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		// Jsoup builds a lenient DOM even from malformed HTML, so no parse exception needs
		// handling here.
		Document htmlDocument = Jsoup.parse(report);

		defaultLocation = extractDefaultLocation(htmlDocument);

		List<Element> divElements = htmlDocument.getElementsByTag(EHTMLElement.DIV.getName());
		for (Element divElement : divElements) {
			String classValue = divElement.className();
			// The class attribute must equal the marker exactly, so a div carrying further classes
			// besides it is not treated as a check.
			if (MODEL_ADVISOR_CLASS_FAILED_CHECK.equals(classValue)) {
				parseCheck(divElement, true);
			} else if (MODEL_ADVISOR_CLASS_WARNING_CHECK.equals(classValue)) {
				parseCheck(divElement, false);
			}
		}
	}

	/**
	 * Extracts a {@link QualifiedNameLocation} that can be used as the default location for findings if no specific line
	 * location is reported within the findings.
	 */
	private QualifiedNameLocation extractDefaultLocation(Document htmlDocument) {
		Elements titleElements = htmlDocument.getElementsByTag(EHTMLElement.TITLE.getName());
		if (titleElements.size() > 0) {
			String title = titleElements.get(0).text();
			// The model name is the text between the first and last single quote, e.g. a title
			// Report for 'ctrl_model' yields ctrl_model; a quote at index 0 or a lone quote gives
			// no default.
			int indexOfQuotation = title.indexOf('\'');
			int indexOfLastQuotation = title.lastIndexOf('\'');
			if (indexOfQuotation > 0 && indexOfLastQuotation > indexOfQuotation) {
				String modelName = title.substring(indexOfQuotation + 1, indexOfLastQuotation);
				String uniformPath = getUniformPath(modelName);
				if (uniformPath != null) {
					// An empty block id is passed, the same shape parseLocation produces for a
					// link that names only a model.
					return new QualifiedNameLocation("", uniformPath, uniformPath);
				}
			}
		}
		// Reached when there is no title, the quotes are missing, or the name does not resolve to
		// a stored path.
		LOGGER.warn(
				"Unable to extract the default location for findings based on the <title> tag of the HTML report. Finding collection may be incomplete.");
		return null;
	}

	/** Parses the incompatible model items of the given check. */
	private void parseCheck(Element divElement, boolean checkIsFailed) {
		if (checkIsFailed) {
			parseIncompatibleModelItemsFromTable(divElement);
		} else {
			parseIncompatibleModelItemsFromLinks(divElement);
		}
	}

	private void parseIncompatibleModelItemsFromTable(Element divElement) {
		String checkId = parseCheckId(divElement);
		// Records for the unsupported-check constant are kept in a separate list so
		// collectFindings can report them under that constant's name.
		EModelAdvisorCheck check = EModelAdvisorCheck.getCheck(checkId);

		Elements tableElements = divElement.getElementsByTag(EHTMLElement.TABLE.getName());
		if (tableElements.isEmpty()) {
			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				LOGGER.error("No locations found for unsupported check '" + checkId + "'");
			} else {
				LOGGER.error("No locations found for check '" + check.getName() + "'");
			}
			return;
		}
		// With more than one table the whole check is dropped, so it yields no finding at all.
		if (tableElements.size() > 1) {
			LOGGER.error("Expected exactly one <table> element but found " + tableElements.size());
			return;
		}
		ETrafficLightColor findingColor = ETrafficLightColor.YELLOW;
		// Since this method is only reached for divs whose class equals the failed marker, the
		// color ends up red here.
		if (divElement.className().contains(MODEL_ADVISOR_CLASS_FAILED_CHECK)) {
			findingColor = ETrafficLightColor.RED;
		}

		Element tableElement = tableElements.get(0);
		Elements trElements = tableElement.getElementsByTag(EHTMLElement.TR.getName());
		// Each row yields at most one record; rows without td cells (the header) return early
		// inside.
		for (Element trElement : trElements) {
			parseIncompatibleModelItemsFromTableRow(trElement, check, findingColor);
		}
	}

	private void parseIncompatibleModelItemsFromTableRow(Element trElement, EModelAdvisorCheck check,
			ETrafficLightColor findingColor) {
		// Precondition: only tr elements may be passed, otherwise the assertion fails.
		CCSMAssert.isTrue(EHTMLElement.TR.getName().equalsIgnoreCase(trElement.tagName()),
				"The passed element was no <tr> element (was " + trElement.tagName() + ")");

		Elements tdElements = trElement.getElementsByTag(EHTMLElement.TD.getName());
		if (tdElements.isEmpty()) {
			// ignore header row
			return;
		}
		// We expect exactly two columns in each violation table ("location" and "explanation")
		if (tdElements.size() != 2) {
			LOGGER.error("Found a table with " + tdElements.size() + " columns, but expected 2");
			return;
		}

		// Only the first link of the location cell is used; its href becomes the reference parsed
		// later, and the second cell's whole text, line breaks included, becomes the message.
		Elements aElement = tdElements.get(0).getElementsByTag(EHTMLElement.A.getName());

		// A row without a link is logged and dropped instead of falling back to the default
		// location.
		if (aElement == null || aElement.isEmpty()) {
			LOGGER.error("The location of the model item is not linked");
		}

		else {
			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				unsupportedCheckFindings.add(new ModelAdvisorFinding(check, aElement.get(0).attr(EHTMLAttribute.HREF.getName()),
						tdElements.get(1).wholeText(), findingColor));
			} else {
				findings.add(new ModelAdvisorFinding(check, aElement.get(0).attr(EHTMLAttribute.HREF.getName()),
						tdElements.get(1).wholeText(), findingColor));
			}
		}
	}

	private void parseIncompatibleModelItemsFromLinks(Element divElement) {
		String checkId = parseCheckId(divElement);
		EModelAdvisorCheck check = EModelAdvisorCheck.getCheck(checkId);

		boolean specificLocationFound = false;

		// Warning divs provide no explanation text, so the check name serves as the message.
		String message = check.getName();
		if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
			message = "Check '" + checkId + "' is not supported by Melnevo's model-advisor report parser.";
		}

		Elements aElements = divElement.getElementsByTag(EHTMLElement.A.getName());
		for (Element aElement : aElements) {
			String href = aElement.attr(EHTMLAttribute.HREF.getName());
			// Only hrefs containing the highlight marker point into the model; each such link
			// becomes its own yellow record and other links are ignored.
			if (href.contains(MODEL_LINK_INDICATOR)) {
				if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
					unsupportedCheckFindings.add(
							new ModelAdvisorFinding(check, href, message, ETrafficLightColor.YELLOW));
				} else {
					findings.add(new ModelAdvisorFinding(check, href, message, ETrafficLightColor.YELLOW));
				}
				specificLocationFound = true;
			}
		}

		// A warning with no model link still yields one record with an empty reference, relying on
		// the fallback in collectFindings when no location can be parsed from it.
		if (!specificLocationFound) {
			if (check == EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK) {
				unsupportedCheckFindings.add(new ModelAdvisorFinding(check, "", message, ETrafficLightColor.YELLOW));
			} else {
				findings.add(new ModelAdvisorFinding(check, "", message, ETrafficLightColor.YELLOW));
			}
		}
	}

	private QualifiedNameLocation parseLocation(String modelAdvisorLink) {
		// The last space-separated token of the link is taken as the model item.
		String modelItem = StringUtils.getLastPart(modelAdvisorLink, ' ');

		// SID references are resolved by searching the loaded model instead of by path text.
		if (modelItem.startsWith(USE_SID_PREFIX)) {
			return parseSidLocation(modelItem.substring(USE_SID_PREFIX.length()));
		}

		String model = null;
		String blockId = "";

		// Undo the report's escaping, e.g. ctrlzsmodelzfGain1 becomes ctrl_model/Gain1; the
		// patterns contain no regex metacharacters, so replaceAll matches them literally.
		modelItem = modelItem.replaceAll(MODEL_ADVISOR_UNDERSCORE_IN_PATH_REPLACEMENT, "_");
		modelItem = modelItem.replaceAll(MODEL_ADVISOR_SLASH_IN_PATH_REPLACEMENT, "/");
		int indexOfFirstSlash = modelItem.indexOf('/');
		// The text before the first slash names the model and the whole path is the block id; with
		// no slash, or a slash at index 0, the item is a bare model with an empty block id.
		if (indexOfFirstSlash > 0) {
			model = modelItem.substring(0, indexOfFirstSlash);
			blockId = modelItem;
		} else {
			model = modelItem;
		}

		String uniformPath = getUniformPath(model);
		if (uniformPath != null) {
			// Swaps the model prefix for the name stored in the model, e.g. ctrl_model/Gain1 with
			// stored name Ctrl_Model becomes Ctrl_Model/Gain1.
			blockId = fixModelNameInBlockId(uniformPath, blockId);
			return new QualifiedNameLocation(blockId, uniformPath, uniformPath);
		}

		// Null lets collectFindings fall back to the default location.
		return null;
	}

	/**
	 * Uses the model name from the uniform path instead of the possibly inconsistent model name within the block id.
	 */
	private String fixModelNameInBlockId(String uniformPath, String blockId) {
		// Each call loads and builds the model from storage again; when that fails the block id is
		// returned unchanged.
		String realModelName = getModelName(uniformPath);
		if (realModelName == null) {
			return blockId;
		}
		int indexOfFirstSlash = blockId.indexOf('/');
		// With a slash only the prefix is replaced; without one, including an empty block id, the
		// result is the bare model name, so a model-only link ends up with the model name as block
		// id.
		if (indexOfFirstSlash > 0) {
			return realModelName + blockId.substring(indexOfFirstSlash);
		}
		return realModelName;
	}

	/** Loads a Simulink model from storage or returns {@code null} and logs the given exception. */
	private SimulinkModel loadModel(String uniformPath) {
		// Without a binary element index no model can be loaded, and callers fall back to their
		// unchanged or empty values.
		if (binaryElementIndex == null) {
			return null;
		}
		
		// Declared outside the try so the finally block can close it on every path.
		SimulinkModelBuilder builder = null;
		try {
			byte[] binaryModel = binaryElementIndex.getValue(uniformPath);
			if (binaryModel == null) {
				LOGGER.warn("Unknown model " + uniformPath);
				return null;
			}
			// The logger adapter routes the builder's messages to this parser's log.
			builder = new SimulinkModelBuilder(new ByteArrayInputStream(binaryModel), new Log4JILoggerAdapter(LOGGER),
					uniformPath, uniformPath);
			// The finally block still runs after this return and closes the builder.
			return builder.buildModel();
		} catch (SimulinkModelBuildingException | StorageException | IOException e) {
			// Build, storage and IO failures are logged and turned into a null result.
			LOGGER.warn("Unable to load model " + uniformPath, e);
		} finally {
			if (builder != null) {
				builder.close();
			}
		}
		return null;
	}

	private String getModelName(String uniformPath) {
		SimulinkModel model = loadModel(uniformPath);
		if (model != null) {
			return model.getParameter("Name");
		}
		return null;
	}

	/** Parses a location which is given as SID. */
	private QualifiedNameLocation parseSidLocation(String path) {
		String model = null;
		String blockId = "";

		// The SID is the part after the last colon and the model the part before it, e.g.
		// ctrl_model:12 gives model ctrl_model and SID 12; splitting at the last colon keeps any
		// earlier colons in the model part.
		int indexOfLastColon = path.lastIndexOf(':');
		if (indexOfLastColon > 0) {
			model = path.substring(0, indexOfLastColon);
			blockId = getBlockId(model, path.substring(indexOfLastColon + 1));
		} else {
			LOGGER.warn("Cannot extract the SID from '" + path + "' because there is no seperator ':'");
			// Without a separator the whole text is treated as the model and the block id stays
			// empty.
			model = path;
		}

		String uniformPath = getUniformPath(model);
		if (uniformPath != null) {
			return new QualifiedNameLocation(blockId, uniformPath, uniformPath);
		}

		return null;
	}

	/** Uses the SID to get the path to the location in the model. */
	private String getBlockId(String modelName, String sid) {
		String uniformPath = getUniformPath(modelName);
		if (uniformPath == null) {
			return "";
		}

		SimulinkModel model = loadModel(uniformPath);
		if (model == null) {
			return "";
		}

		// Blocks are visited depth first and the first one whose SID parameter equals the given
		// text wins.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model)) {
			if (sid.equals(block.getParameter("SID"))) {
				return fixModelNameInBlockId(uniformPath, block.getId());
			}
		}
		// An empty block id means no block matched, leaving a model-level location.
		return "";
	}

	/** Parses the Model Advisor check ID within the given element. */
	private static String parseCheckId(Element divElement) {
		// Returns the text of the first span whose class is exactly CheckHeading, or null when
		// there is none.
		List<Element> spanElements = divElement.getElementsByTag(EHTMLElement.SPAN.getName());
		for (Element spanElement : spanElements) {
			String classValue = spanElement.attr(EHTMLAttribute.CLASS.getName());
			if (MODEL_ADVISOR_CLASS_CHECK_HEADING.equals(classValue)) {
				// remove whitespace from name
				return spanElement.text().trim();
			}
		}
		return null;
	}

	/**
	 * Returns the uniform path for a model.
	 */
	private String getUniformPath(String model) {
		try {
			// Tries the name as given, then the name plus '.' and each Simulink file extension in
			// listed order, returning the first path that resolves.
			Optional<String> uniformPath = resolvePath(model);
			if (uniformPath.isPresent()) {
				return uniformPath.get();
			}

			// consider file extensions if not included in name
			for (String extension : ELanguage.SIMULINK.getFileExtensions()) {
				uniformPath = resolvePath(model + "." + extension);
				if (uniformPath.isPresent()) {
					return uniformPath.get();
				}
			}

			return null;

		} catch (StorageException e) {
			// Storage errors are logged and treated like an unresolved model.
			LOGGER.error("Cannot get uniform path for model '" + model + "'.", e);
			return null;
		}
	}

	@Override
	protected void collectFindings() {
		QualifiedNameLocation location;
		for (ModelAdvisorFinding finding : findings) {
			// A record whose reference resolves to nothing uses the default location; if that is
			// null too, the record is dropped without a log entry.
			location = parseLocation(finding.matlabReference);
			if (location == null) {
				location = defaultLocation;
			}
			if (location != null) {
				// The check name is used as the finding type and Model Advisor as the tool.
				addFindingForPath(location.getUniformPath(), new DetachedFinding(finding.check.getName(),
						"Model Advisor", finding.message, location, finding.findingColor));
			}
		}

		for (ModelAdvisorFinding finding : unsupportedCheckFindings) {
			location = parseLocation(finding.matlabReference);
			if (location == null) {
				location = defaultLocation;
			}
			if (location != null) {
				// All unsupported records share the constant's name as finding type; for warnings
				// the message still names the actual check id.
				addFindingForPath(location.getUniformPath(), new DetachedFinding(
						EModelAdvisorCheck.MELNEVO_UNSUPPORTED_MODEL_ADVISOR_CHECK.getName(), "Model Advisor",
						finding.message, location, finding.findingColor));
			}
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
			throws PreconditionFailedException {
		// Requires the Model Advisor tool to be enabled in the project's analysis profile; that
		// check may throw PreconditionFailedException.
		checkEnabledAnalysisTool(EAnalysisTool.MODEL_ADVISOR, analysisProfile, projectName);
	}

	/**
	 * Raw record buffered between parsing and collection; the reference is the link href, only
	 * turned into a location in collectFindings.
	 */
	private class ModelAdvisorFinding {
		private final EModelAdvisorCheck check;
		private final String matlabReference;
		private final String message;
		private final ETrafficLightColor findingColor;

		private ModelAdvisorFinding(EModelAdvisorCheck check, String matlabReference, String message,
				ETrafficLightColor findingColor) {
			this.check = check;
			this.matlabReference = matlabReference;
			this.message = message;
			this.findingColor = findingColor;
		}
	}

}
