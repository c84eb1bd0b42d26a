package com.melnevo.index.findings.abaplint;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.findings.FindingReportAnalyzerBase;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class processes the results of a single ABAPLint execution (one report) and extracts all the relevant findings
 * from it
 */
public class ABAPLintReportReader extends FindingReportAnalyzerBase {

	/** Constructor */
	public ABAPLintReportReader(PathLookupIndex pathLookupIndex) {
		super(pathLookupIndex);
	}

	/**
	 * Parses an ABAPLint report. See
	 * {@link com.melnevo.index.findings.FindingReportAnalyzerBase#parseReport(String)} for more details about the
	 * return format.
	 */
	public ListMap<String, IndexFinding> parseReport(String report, TokenElementIndex contentIndex)
			throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();

		if (StringUtils.isEmpty(report)) {
			return findings;
		}

		JsonNode jsonReport = JsonUtils.deserializeFromJson(report);

		// read all entries from the JSON report in a list map, so that the lookup
		// is per uniform path
		ListMap<String, JsonNode> findingsAsJson = new ListMap<>();
		// The report is expected to be a JSON array with one object per finding, each holding
		// file, key, description, start and end.
		for (JsonNode finding : jsonReport) {
			String file = finding.get("file").asText();
			// abaplint may print paths relative to its working directory with a leading "./"; it
			// is stripped so that the path equals the content index key.
			if (file.startsWith("./")) {
				file = file.substring(2); // get rid of "./" text
			}
			findingsAsJson.add(file, finding);
		}

		for (String file : findingsAsJson.getKeys()) {
			TokenElementInfo tokenElement = contentIndex.getValue(file);
			// Findings for files that are not in the content index, for example xml metadata, are
			// dropped.
			if (tokenElement == null) {
				continue;
			}

			LineOffsetConverter converter = new LineOffsetConverter(tokenElement.getText());

			for (JsonNode finding : findingsAsJson.getCollection(file)) {
				// Offsets are built as the line start offset plus the column. For example, with
				// row 3 starting at offset 40 and col 5, the offset is 45. This assumes that the
				// abaplint rows and columns match the indexing of LineOffsetConverter.
				int startRow = finding.at("/start/row").asInt();
				int endRow = finding.at("/end/row").asInt();

				findings.add(file,
						new IndexFinding(finding.get("key").asText(), "ABAPLint", finding.get("description").asText(),
								new TextRegionLocation(file, file,
										converter.getOffset(startRow) + finding.at("/start/col").asInt(),
										converter.getOffset(endRow) + finding.at("/end/col").asInt(), startRow,
										endRow)));
			}
		}
		return findings;
	}

}
