package com.melnevo.index.report.generic;

import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;
import com.melnevo.index.report.parser.ReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses reports that have a configurable rule. It expects to receive a JSON
 * response as described below. It writes to a specified category and allows to
 * set the type of the rule and assessment. Files from external sources are
 * mapped to entries in the Melnevo index. In case more than one external
 * report is received for the same index entry, both are merged.
 * 
 * <pre>
 *  [
 *    {
 *      "path":"some/path/file.java",
 *      "findings":[
 *          {
 *              "startLine":12,
 *              "endLine":15,
 *              "findingTypeId":"FindingID",
 *              "assessment":"YELLOW",
 *              "message":"The message for the finding",
 *              "findingProperties": {
 *                  "exampleNumber": 4,
 *                  "exampleString": "foobar"
 *              }
 *          },
 *          {
 *              "startOffset":12,
 *              "endOffset":15,
 *              "findingTypeId":"FindingID",
 *              "assessment":"RED",
 *              "message":"The message for the finding"
 *          }
 *      ],
 *      "content":"..."
 *    },
 *    ...
 *  ]
 *  </pre>
 */
public class GenericExternalFindingsParser
        extends ReportParserBase {

    /**
     * Maximum length of a message. Longer messages get cropped.
     */
    private static final int FINDING_MESSAGE_LENGTH_THRESHOLD = 2000;

    /** Message manager, lazy initialized. */
    private ExternalAnalysisToolMessageManager messageManager;

    /** The parsing result. */
    private ExternalAnalysisImportInfos result;

    @Override
    protected void resetState() {
        result = null;
    }

    @Override
    protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
        ExternalFindingFileData[] externalFindingData;
        try {
            externalFindingData = JsonUtils.deserializeFromJsonWithNullCheck(report,
                    ExternalFindingFileData[].class);
        } catch (SolmeRioException e) {
            throw new ReportParserException(e);
        }

        parseReport(Arrays.asList(externalFindingData));
    }

    /** Parses tool output from a previously deserialized JSON file. */
    public void parseReport(List<ExternalFindingFileData> externalFindingData) throws ReportParserException {
        try {
            result = extractFindings(externalFindingData);
        } catch (StorageException e) {
            throw new ReportParserException(e);
        }
    }

    /**
     * Parse tool output. Parsing the report order is used as best effort merging
     * priority. If possible in case of a order dependent conflict the earlier
     * reports are preferred.
     */
    public void parse(List<ExternalFindingFileData> externalFindingData) throws ReportParserException {
        resetState();
        parseReport(externalFindingData);
    }

    @Override
    protected ExternalAnalysisImportInfos convertToImportInfos() {
        return result;
    }

    /** Extracts all findings from the document. */
    private ExternalAnalysisImportInfos extractFindings(
            List<ExternalFindingFileData> externalFindingData)
            throws StorageException, ReportParserException {

        // Created on first use and reused for later parses on this instance.
        if (messageManager == null) {
            messageManager = ExternalAnalysisToolMessageManager.getInstance(
                    EAnalysisTool.CUSTOM,
                    externalFindingsGroupDescriptionIndex
                            .getDescriptions(EAnalysisTool.CUSTOM));
        }

        ExternalAnalysisImportInfos result = new ExternalAnalysisImportInfos();
        CaseInsensitiveMap<ExternalAnalysisImportInfoFindings> resultsByPath = new CaseInsensitiveMap<>();

        for (ExternalFindingFileData fileData : externalFindingData) {
            // One invalid file entry throws and aborts the whole report, not just that file.
            fileData.validate();

            String uploadedPath = fileData.getPath();
            Optional<String> lookedUpPath = matchingPathsLookup.lookupBestPath(uploadedPath);
            // Files that are not in the index are skipped with a warning rather than failing the
            // upload.
            if (!lookedUpPath.isPresent()) {
                LOGGER.warn(
                        "Obtained external results for a file that is not in the index: "
                                + uploadedPath);
                continue;
            }

            // lookedUpPath is known to be present here, so the uploaded path is never used as the
            // fallback.
            String path = lookedUpPath.orElse(uploadedPath);
            List<DetachedFinding> findings = getFindings(messageManager,
                    fileData, path);

            ExternalAnalysisImportInfoFindings externalFindings = new ExternalAnalysisImportInfoFindings(
                    path, findings, fileData.getContent());

            // The map is case-insensitive, so paths differing only in case merge into the first
            // entry; the earlier report keeps priority.
            if (resultsByPath.containsKey(path)) {
                LOGGER.warn("Received multiple uploads for '" + lookedUpPath
                        + "' (Report path: " + uploadedPath
                        + "). Same report uploaded twice or maybe the paths only differ in casing? Attempting to merge findings.");
                resultsByPath.get(path).mergeFindings(externalFindings);
            } else {
                // Only the first entry per path is added to the result; later ones are merged into
                // it.
                result.addInfo(externalFindings);
                resultsByPath.put(path, externalFindings);
            }
        }
        return result;
    }

    /** Returns all external findings with info for Melnevo. */
    private static List<DetachedFinding> getFindings(
            ExternalAnalysisToolMessageManager messageManger,
            ExternalFindingFileData externalFindingFileData, String path)
            throws ReportParserException {
        List<DetachedFinding> findings = new ArrayList<>();
        for (ExternalFindingData externalFindingData : externalFindingFileData.getFindings()) {
            // Null array elements from the JSON are skipped with a warning instead of failing.
            if (externalFindingData != null) {
                findings.add(createFinding(path, externalFindingData, messageManger));
            } else {
                LOGGER.warn("Unexpected external finding null.");
            }
        }
        return findings;
    }

    /** Creates an Melnevo finding from {@link ExternalFindingData}. */
    private static DetachedFinding createFinding(String path, ExternalFindingData externalFindingData,
            ExternalAnalysisToolMessageManager messageManger) throws ReportParserException {

        // Rechecked here because this path does not depend on validate() having run.
        checkTypeIdAndMessagePresent(externalFindingData);

        ElementLocation location;
        // Priority: both offsets, then start line, then identifier, then plain file location.
        if ((externalFindingData.getEndOffset() != null) && (externalFindingData.getStartOffset() != null)) {
            location = new TextRegionLocation(path, path,
                    externalFindingData.getStartOffset(), externalFindingData.getEndOffset(),
                    handleNull(externalFindingData.getStartLine()), handleNull(externalFindingData.getEndLine()));
        } else if (externalFindingData.getStartLine() != null) {
            Integer endLine = externalFindingData.getEndLine();
            if (endLine == null) {
                // A single line is given, e.g. startLine 12 alone becomes 12..12.
                endLine = externalFindingData.getStartLine();
            }
            // -1 offsets mark a region known only by lines.
            location = new TextRegionLocation(path, path, -1, -1, externalFindingData.getStartLine(), endLine);
        } else if (!StringUtils.isEmpty(externalFindingData.getIdentifier())) {
            location = new QualifiedNameLocation(externalFindingData.getIdentifier(), path, path);
        } else {
            // No offsets, start line or identifier given
            location = new ElementLocation(path, path);
        }

        return createFinding(externalFindingData, location, messageManger);
    }

    /**
     * Creates a {@link DetachedFinding} object based on the given data.
     */
    private static DetachedFinding createFinding(ExternalFindingData externalFindingData, ElementLocation location,
            ExternalAnalysisToolMessageManager messageManger) {

        // Truncates to at most 2000 characters; shorter messages are kept unchanged.
        String message = externalFindingData.getMessage().substring(0,
                Math.min(externalFindingData.getMessage().length(), FINDING_MESSAGE_LENGTH_THRESHOLD));
        return new DetachedFinding(externalFindingData.getFindingTypeId(), messageManger.getFindingCategoryName(),
                message, location, externalFindingData.getAssessment(), externalFindingData.getProperties());
    }

    /**
     * Ensures the {@link ExternalFindingData} instance contains a type id and a
     * message
     */
    private static void checkTypeIdAndMessagePresent(ExternalFindingData externalFindingData)
            throws ReportParserException {
        if (StringUtils.isEmpty(externalFindingData.getFindingTypeId())
                || StringUtils.isEmpty(externalFindingData.getMessage())) {
            throw new ReportParserException("Finding data is not complete: " + externalFindingData);
        }
    }

    /** Converts null to 0 */
    private static int handleNull(Integer line) {
        if (line == null) {
            return 0;
        }
        return line;
    }

}
