package com.melnevo.index.findings.calculation;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Represents the available Findings Export Formats. */
@ExportToTypeScript
public enum EFindingsExportFormat {

	/** A CSV file with semicolon-separated values. */
	CSV(EMimeType.CSV, "csv") {
		@Override
		public String createPayload(List<TrackedFinding> findings, String baseUrl, String project) {
			StringBuilder builder = new StringBuilder();
			// Each row has seven quoted fields, each followed by a semicolon, trailing one
			// included; rows end with "\n".
			writeCsvRow(builder, "Category", "Group", "Type", "Message", "Location", "Assessment", "Since");

			for (TrackedFinding finding : findings) {
				writeCsvRow(builder, finding.getCategoryName(), finding.getGroupName(), finding.getTypeId(),
						finding.getMessage(), finding.getLocationString(), finding.getAssessment(),
						finding.getBirthCommit());
			}

			return builder.toString();
		}

		/** Adds the values to csv (of the given report) as a row. */
		private void writeCsvRow(StringBuilder builder, Object... entries) {
			for (Object entry : entries) {
				// CSV escaping doubles inner quotes, so a"b is written as "a""b". String.valueOf
				// makes a null value appear as the text "null".
				String escapedValue = String.valueOf(entry).replace("\"", "\"\"");
				builder.append('"').append(escapedValue).append('"').append(';');
			}
			builder.append("\n");
		}
	},

	/**
	 * An HTML file containing clickable links to Simulink findings that start the MATLAB Simulink GUI.
	 */
	MATLAB(EMimeType.HTML, "matlab.html") {
		@Override
		public String createPayload(List<TrackedFinding> findings, String baseUrl, String project) {
			StringWriter stringWriter = new StringWriter();
			HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

			writer.addStdHeader();
			writer.openElement(EHTMLElement.HTML);
			writer.openElement(EHTMLElement.BODY);
			writer.openElement(EHTMLElement.TABLE, EHTMLAttribute.BORDER, 1);
			writer.openElement(EHTMLElement.TR);
			writer.addClosedTextElement(EHTMLElement.TH, "Message");
			writer.addClosedTextElement(EHTMLElement.TH, "Location");
			writer.closeElement(EHTMLElement.TR);

			for (TrackedFinding finding : findings) {
				// Only Simulink findings are listed; all other findings are skipped without a row.
				if (!SimulinkFileSynchronizer.isSimulinkPath(finding.getLocation().getUniformPath())) {
					continue;
				}

				writer.openElement(EHTMLElement.TR);
				String findingUrl = StringUtils.ensureEndsWith(baseUrl, "/") + "findings.html#details/" + project
						+ "/?id=" + finding.getId();
				writeLinkCell(finding.getMessage(), findingUrl, writer);

				writeLinkCell(finding.getLocationString(), getMatlabLocationUrl(finding.getLocation()), writer);

				writer.closeElement(EHTMLElement.TR);
			}

			writer.closeElement(EHTMLElement.TABLE);
			writer.closeElement(EHTMLElement.BODY);
			writer.closeElement(EHTMLElement.HTML);
			writer.close();

			return stringWriter.toString();
		}

		/** Turns the given location into a URL which opens the Simulink model in MATLAB. */
		private String getMatlabLocationUrl(ElementLocation location) {
			StringBuilder builder = new StringBuilder();

			builder.append("matlab:");

			if (location instanceof QualifiedNameLocation) {
				String qualifiedName = ((QualifiedNameLocation) location).getQualifiedName();
				// Dropping the last "/" segment of the block path gives the model to open. For
				// example, "m/sub/b" opens "m/sub" and highlights "m/sub/b".
				String modelName = StringUtils.removeLastPart(qualifiedName, '/');

				builder.append("open_system('").append(escapeMatlabString(modelName)).append("'); hilite_system('")
						.append(escapeMatlabString(qualifiedName)).append("', 'find')");
			} else {
				// Without a qualified name, the model name is the file name without its extension.
				// For example, "dir/model.slx" becomes "model".
				String modelName = StringUtils.removeLastPart(UniformPathUtils.getElementName(location.getUniformPath()),
						'.');

				builder.append("open_system('").append(escapeMatlabString(modelName)).append("')");
			}

			return builder.toString();
		}

		/** Escapes single quotes for use inside a MATLAB character literal. */
		private String escapeMatlabString(String value) {
			// MATLAB quotes are escaped by doubling them: it's becomes it''s. A null value becomes
			// "null".
			return String.valueOf(value).replace("'", "''");
		}

		/** Writes a table cell containing a link with the given contents. */
		private void writeLinkCell(String text, String url, HTMLWriter writer) {
			writer.openElement(EHTMLElement.TD);
			writer.addClosedTextElement(EHTMLElement.A, text, EHTMLAttribute.HREF, url);
			writer.closeElement(EHTMLElement.TD);
		}
	};

	/** MIME type of the generated report. */
	private final EMimeType mimeType;

	/** Extension of downloaded file. */
	private final String downloadExtension;

	/** Constructor. */
	private EFindingsExportFormat(EMimeType mimeType, String downloadExtension) {
		this.mimeType = mimeType;
		this.downloadExtension = downloadExtension;
	}

	/**
	 * Creates an export payload for the given format contents.
	 *
	 * @param project
	 *            the project id
	 * @param baseUrl
	 *            the current Melnevo base URL.
	 */
	public abstract String createPayload(List<TrackedFinding> findings, String baseUrl, String project);

	/**
	 * Creates a response object that can be used as a result of a REST service method. That is a JAX-RS response object
	 * that, depending on the format, is either displayed within the browser after download, or downloaded to the local
	 * disk.
	 *
	 * @param baseUrl
	 *            the base URL of the current request (if known, this may be null in the case of running code outside a
	 *            servlet).
	 * @param project
	 *            the project id
	 */
	public Response createFindingsExportDownload(List<TrackedFinding> findings, String baseUrl, String project) {
		// A null base URL happens when no servlet request is present; links then point to a local
		// default address.
		if (baseUrl == null) {
			baseUrl = "http://localhost:8080/";
		}

		return ResponseUtils.getFileDownloadResponse(createPayload(findings, baseUrl, project),
				MediaType.valueOf(mimeType.getType()), "findings." + downloadExtension);
	}
}
