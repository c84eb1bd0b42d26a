/*
 * Each report is a JSON array of Code Inspector entries, which is stored together with the report
 * path it came from. Later, every stored path is turned into an ABAP file name and resolved
 * against the index. Each of its entries then becomes a line finding in the "Code Inspector"
 * group. The shared pair list is cleared on reset, so the order of calls is reset, then parse for
 * every report, then collect.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorData;
import com.melnevo.index.gitbridge.abap.code_inspector.CodeInspectorGitUtils;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

public class CodeInspectorJsonParser extends FindingCollectingReportParserBase {

    private final PairList<String, List<CodeInspectorData>> entries = new PairList<>();

    @Override
    protected void resetState() {
        entries.clear();
    }

    @Override
    protected void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
        // The file that findings attach to comes from the report path, not the content, so a
        // missing path is rejected before the JSON is read.
        try {
            entries.add(
                reportPath.orElseThrow(() -> new ReportParserException("Report path not provided!")),
                Arrays.asList(JsonUtils.deserializeFromJson(report, CodeInspectorData[].class)));
        } catch (SolmeRioException e) {
            throw new ReportParserException(e);
        }
    }

    @Override
    protected void collectFindings() throws StorageException {
        for (Pair<String, List<CodeInspectorData>> entry : entries) {
            String reportFileName = entry.getFirst();
            List<CodeInspectorData> data = entry.getSecond();
            String reportPath = CodeInspectorGitUtils.buildAbapFileName(reportFileName);
            Optional<String> uniformPath = resolvePath(reportPath);
            // Paths that do not resolve are skipped without any message.
            if (!uniformPath.isPresent()) {
                continue;
            }
            // This runs before the loop, so the path is registered even when the array is empty.
            initializeFindingsListForPath(uniformPath.get());
            for (CodeInspectorData dataEntry : data) {
                addFindingForPath(uniformPath.get(), createLineFinding(dataEntry.getStartLine(), uniformPath.get(),
                        dataEntry.getFindingTypeId(), "Code Inspector", dataEntry.getMessage()));
            }
        }
    }

    @Override
    protected boolean expectEmptyFindings() {
        return true;
    }
}
