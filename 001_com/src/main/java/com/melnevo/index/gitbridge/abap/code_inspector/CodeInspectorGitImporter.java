package com.melnevo.index.gitbridge.abap.code_inspector;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.abap.AbapExportXmlTableReaderBase;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.EMethodIncludeFields;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorResultFields;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * After the initial content import of the ZIP file to the Git work tree this
 * class updates the initial extract of the Code Inspector / ATC results. It
 * reads the XML results from the ZIP file and writes them as JSON files next to
 * the corresponding ABAP elements in the work tree.
 */
public class CodeInspectorGitImporter {

	/**
	 * Regular expression to find ATC/Code Inspector results
	 */
	private static final Pattern SCI_RESULTS_FILE_PATTERN = Pattern.compile("ci_results.*\\.xml");

	/**
	 * Regular expression to find method include results
	 */
	private static final Pattern METHODS_INCLUDE_FILE_PATTERN = Pattern.compile("method_includes.*\\.xml");

	static final Logger LOGGER = LogManager.getLogger();

	private final ZipToGitImporter zipImporter;
	private ZipFile zipFile;

	private final SetMap<UniqueAbapElementName, CodeInspectorData> elementIssuesMap = new SetMap<>();
	private final Map<String, Integer> methodIncludeOffsetMap = new HashMap<>();
	private boolean zipFileContainsSciResultFiles = false;

	/**
	 * Reads the method include and Code Inspector result files from the ZIP file
	 * and fills the maps with their data.
	 */
	public CodeInspectorGitImporter(ZipToGitImporter zipImporter, ZipFile zipFile) {
		this.zipImporter = zipImporter;
		this.zipFile = zipFile;
		// Method includes must be read first: the offsets they store are looked up while the Code
		// Inspector results are processed, and without them class findings would keep their
		// include-relative lines.
		readMethodIncludeFilesAndFillMap();
		readCodeInspectorResultFilesAndFillMap();
	}

	private void readMethodIncludeFilesAndFillMap() {
		readXmlFilesFromZipFile(METHODS_INCLUDE_FILE_PATTERN, new MethodIncludesProcessor(), "method includes");
	}

	/** Reads CI results and fills them into the {@link #elementIssuesMap} */
	private void readCodeInspectorResultFilesAndFillMap() {
		int sciFilesCount = readXmlFilesFromZipFile(SCI_RESULTS_FILE_PATTERN, new CodeInspectorResultsProcessor(),
				"SAP Code Inspector results");
		if (sciFilesCount > 0) {
			zipFileContainsSciResultFiles = true;
		}
	}

	/**
	 * Matching entry names are collected into a set first, so each file is processed only once. A
	 * file that fails to parse is logged and skipped, and the rest are still read. The return
	 * value is the number of matching entries, including any that failed.
	 */
	private int readXmlFilesFromZipFile(Pattern filePattern, XmlTableProcessor processor, String kindOfFileForMessage) {
		Set<String> xmlFileEntries = new HashSet<>();
		Enumeration<ZipArchiveEntry> zipFileEntries = zipFile.getEntries();
		while (zipFileEntries.hasMoreElements()) {
			String zipEntryName = zipFileEntries.nextElement().getName();
			if (filePattern.matcher(zipEntryName).matches()) {
				xmlFileEntries.add(zipEntryName);
			}
		}

		for (String entryName : xmlFileEntries) {
			try {
				String content = AbapGitImporterUtils.readXmlContent(zipFile, entryName);
				processor.processXmlAndFillMap(content);
			} catch (GitBridgeException e) {
				LOGGER.error("XML parsing error for " + kindOfFileForMessage + " file " + entryName + " within "
						+ zipFile.getName(), e);
			}
		}

		return xmlFileEntries.size();
	}

	/**
	 * Transforms and moves the results files for each ABAP element.
	 */
	public void updateCodeInspectorResultsFiles(List<String> abapElementPaths) throws GitBridgeException {
		// Without any result files in the ZIP, existing results files in the work tree are left
		// untouched instead of being replaced with empty lists.
		if (!zipFileContainsSciResultFiles) {
			return;
		}

		List<String> sciFileNames = new ArrayList<>();
		for (String abapElementPath : abapElementPaths) {
			String sciFileName = updateCodeInspectorResultsFile(abapElementPath);
			if (sciFileName != null) {
				sciFileNames.add(sciFileName);
			}
		}
		// Every element listed gets a file, even if it has no findings (an empty JSON array),
		// unless deleting the old file failed.
		zipImporter.add(sciFileNames);
	}

	/**
	 * Writes a JSON SCI results file for the provided element. Merges the SCI
	 * results with the old extended check results if an extended check failed
	 * during execution.
	 * 
	 * @return the file name of the SCI results file, or null if the old file could
	 *         not be deleted
	 */
	private String updateCodeInspectorResultsFile(String abapElementPath) {
		List<CodeInspectorData> issues = getCodeInspectorIssues(abapElementPath);

		String sciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath);
		File sciFile = new File(zipImporter.getWorkTree(), sciFileName);
		try {
			// The old file is deleted before writing. A write failure is only logged, and the name
			// is still returned for staging.
			FileSystemUtils.deleteFile(sciFile);
		} catch (IOException e) {
			LOGGER.error("Deletion of Code Inspector results file " + sciFile + " failed.", e);
			return null;
		}

		try {
			FileSystemUtils.writeFile(sciFile, JsonUtils.serializeToJSON(issues), AbapUtils.ABAP_ENCODING.name());
		} catch (IOException e) {
			LOGGER.error("Writting Code Inspector results file " + sciFile + " failed.", e);
		}
		return sciFileName;
	}

	private List<CodeInspectorData> getCodeInspectorIssues(String abapElementPath) {
		UniqueAbapElementName abapElement = AbapUtils.createElementNameFromPath(abapElementPath);

		// This is the live set stored in the map, so adding the old extended-check issues below
		// changes the map's contents as well.
		Set<CodeInspectorData> issues = elementIssuesMap.getCollection(abapElement);
		if (issues == null) {
			issues = new HashSet<>();
		}

		// If an extended check failed, its new line numbers are probably wrong, so the earlier
		// extended-check findings from the previous results file are merged back in.
		if (containsFailedExecutionOfExtendedCheck(issues)) {
			issues.addAll(readExistingExtendedCheckIssues(abapElementPath));
		}

		// The order is by start line, then finding type, then message, which keeps the JSON output
		// stable from one import to the next.
		return CollectionUtils.sort(issues,
				Comparator.comparing((CodeInspectorData d) -> d.getStartLine()).thenComparing(d -> d.getFindingTypeId())
						.thenComparing(d -> d.getMessage()));
	}

	private static boolean containsFailedExecutionOfExtendedCheck(Set<CodeInspectorData> issues) {
		return issues.stream().anyMatch(issue -> issue.isFailedExecutionOfExtendedCheck());
	}

	private Set<CodeInspectorData> readExistingExtendedCheckIssues(String abapElementPath) {
		// This must run before the file is deleted in updateCodeInspectorResultsFile, because it
		// reads the previous import's file at that same path.
		File existingSciFile = new File(zipImporter.getWorkTree(),
				CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath));
		if (!existingSciFile.isFile()) {
			return Collections.emptySet();
		}

		try {
			String json = FileSystemUtils.readFileUTF8(existingSciFile);
			Set<CodeInspectorData> issues = new HashSet<>(
					Arrays.asList(JsonUtils.deserializeFromJson(json, CodeInspectorData[].class)));
			// Only extended-check findings are kept; fresh results for the other test types
			// replace the old ones.
			return CollectionUtils.filterToSet(issues, issue -> issue.getTestType().isExtendedCheck());
		} catch (IOException e) {
			LOGGER.error("Could not read Code Inspector results file " + existingSciFile, e);
		} catch (SolmeRioException e) {
			LOGGER.error("Could not deserialize Code Inspector results json from " + existingSciFile, e);
		}
		// A read or parse error is logged and leads to no merged issues, never to a failure.
		return Collections.emptySet();
	}

	/**
	 * Interface for processing the XML for a ZIP file entry and fill data into a
	 * map
	 */
	private interface XmlTableProcessor {

		/** Transforms the XML and fills the information into the map */
		void processXmlAndFillMap(String sciResultsFileContent) throws GitBridgeException;
	}

	private class CodeInspectorResultsProcessor implements XmlTableProcessor {

		@Override
		public void processXmlAndFillMap(String sciResultsFileContent) throws GitBridgeException {
			// The reader does all its work in the constructor: readRecords fills the maps as it
			// runs.
			new CodeInspectorResultsReader(sciResultsFileContent);
		}
	}

	private class MethodIncludesProcessor implements XmlTableProcessor {

		@Override
		public void processXmlAndFillMap(String methodsIncludeFileContent) throws GitBridgeException {
			new MethodIncludesReader(methodsIncludeFileContent);
		}
	}

	/**
	 * Reads lines from externally provided data (from SAP), matching the structure
	 * of the {@link ECodeInspectorResultFields } enumeration elements
	 */
	private class CodeInspectorResultsReader extends AbapExportXmlTableReaderBase<ECodeInspectorResultFields> {

		/** Create new reader */
		public CodeInspectorResultsReader(String xmlContent) throws GitBridgeException {
			super(xmlContent, ECodeInspectorResultFields.class);
			readRecords();
		}

		/** {@inheritDoc} */
		@Override
		protected ECodeInspectorResultFields getRecordElement() {
			return ECodeInspectorResultFields.item;
		}

		/** {@inheritDoc} */
		@Override
		protected void processRecord() {
			String sobjName = getChildText(ECodeInspectorResultFields.SOBJNAME);
			String objType = getChildText(ECodeInspectorResultFields.OBJTYPE);
			String objName = getChildText(ECodeInspectorResultFields.OBJNAME);
			String sobjType = getChildText(ECodeInspectorResultFields.SOBJTYPE);
			// Numeric columns are parsed without a guard. An empty or non-numeric value throws
			// NumberFormatException, which is not a GitBridgeException and so is not caught by the
			// per-file handler.
			int errcnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.ERRCNT));
			int conseccnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.CONSECCNT));
			int line = Integer.parseInt(getChildText(ECodeInspectorResultFields.LINE));
			int col = Integer.parseInt(getChildText(ECodeInspectorResultFields.COL));
			CodeInspectorData data = new CodeInspectorData(getChildText(ECodeInspectorResultFields.INSPECID),
					getChildText(ECodeInspectorResultFields.INSPECVERS),
					getChildText(ECodeInspectorResultFields.CIUSER), objType, objName,
					getChildText(ECodeInspectorResultFields.TEST), errcnt, conseccnt, sobjName, sobjType, line, col,
					getChildText(ECodeInspectorResultFields.KIND), getChildText(ECodeInspectorResultFields.CODE),
					getChildText(ECodeInspectorResultFields.PARAM1), getChildText(ECodeInspectorResultFields.PARAM2),
					getChildText(ECodeInspectorResultFields.PARAM3), getChildText(ECodeInspectorResultFields.PARAM4),
					getChildText(ECodeInspectorResultFields.TEXT));

			UniqueAbapElementName abapElement = CodeInspectorUtils.buildAbapElementNameForCodeInspectorResult(objType,
					objName, sobjType, sobjName);
			if (abapElement == null) {
				// object type is not supported as target for Code Inspector results
				return;
			}

			if (abapElement.getObjectType() == EAbapObjectType.CLAS) {
				// Offsets are keyed by include name, so the sub-object name must match INCNAME.
				// Offsets of zero or less are ignored.
				Integer offset = methodIncludeOffsetMap.get(sobjName);
				if (offset != null && offset > 0) {
					data.addElementOffset(offset);
				}
			}

			elementIssuesMap.add(abapElement, data);
		}
	}

	/**
	 * Reads lines from externally provided data (from SAP), matching the structure
	 * of the {@link EMethodIncludeFields } enumeration elements
	 */
	private class MethodIncludesReader extends AbapExportXmlTableReaderBase<EMethodIncludeFields> {

		/** Create new reader */
		public MethodIncludesReader(String xmlContent) throws GitBridgeException {
			super(xmlContent, EMethodIncludeFields.class);
			readRecords();
		}

		/** {@inheritDoc} */
		@Override
		protected EMethodIncludeFields getRecordElement() {
			return EMethodIncludeFields.item;
		}

		/** {@inheritDoc} */
		@Override
		protected void processRecord() {
			String includeName = getChildText(EMethodIncludeFields.INCNAME);
			int offset = Integer.parseInt(getChildText(EMethodIncludeFields.OFFSET));
			String startLineText = getChildText(EMethodIncludeFields.START_LINE);
			int startLine = 0;
			if (!StringUtils.isEmpty(startLineText)) {
				// start line may be left empty
				startLine = Integer.parseInt(startLineText);
			}
			// A one-based start line becomes a line shift, e.g. offset 100 and start line 5 give
			// 104. An empty start line counts as 0, so the shift is offset minus 1. A duplicate
			// include name keeps the last value read.
			methodIncludeOffsetMap.put(includeName, offset + startLine - 1);
		}

	}

}
