package com.melnevo.index.issues.jira;

import com.melnevo.commons.links.MelnevoLinkProvider;
import com.melnevo.commons.links.MelnevoProjectLinkProvider;
import com.melnevo.index.tracking.FindingChurnList;

import java.util.Collections;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Builds up a Jira markdown message showing some Melnevo info.
 */
public class MelnevoJiraMessage {

	private JiraTableMarkdownBuilder jiraTableBuilder = new JiraTableMarkdownBuilder();

	/**
	 * Marker that precedes the Melnevo message when
	 * {@link #toJiraMessage(boolean)} is called with the marker enabled.
	 */
	public static final String MELNEVO_MESSAGE_START_MARKER = "Melnevo Info\r\n----\r\n";

	/**
	 * Constructor
	 */
	public MelnevoJiraMessage() {
		// nothing to initialize
	}

	/**
	 * Returns a copy of this message.
	 */
	public MelnevoJiraMessage copy() {
		// The copy wraps the builder's own copy, so later additions to either message do not show
		// up in the other.
		return new MelnevoJiraMessage(jiraTableBuilder.copy());
	}

	private MelnevoJiraMessage(JiraTableMarkdownBuilder jiraTableBuilder) {
		this.jiraTableBuilder = jiraTableBuilder;
	}

	/**
	 * Adds the test gap ratio as non-header column, linked to the issue
	 * perspective if possible.
	 */
	public void addTgaRatio(String projectAlias, String melnevoServerUrl, String uniformPath, Double ratio) {
		// A missing ratio still takes up a cell so the following columns stay aligned with the
		// header.
		if (ratio == null) {
			jiraTableBuilder.withEmptyNonHeaderCell().withAdditionalCellSeparator();
			return;
		}

		// The ratio is a fraction, so 0.1234 is shown as "12.34%".
		String ratioPercentage = String.format("%.2f%%", ratio * 100);
		// Without all three values no issue perspective link can be built, so only the plain
		// percentage is shown.
		if (StringUtils.isEmpty(melnevoServerUrl) || StringUtils.isEmpty(uniformPath)
				|| StringUtils.isEmpty(projectAlias)) {
			jiraTableBuilder.withNonHeaderCell(ratioPercentage);
			jiraTableBuilder.withAdditionalCellSeparator();
			return;
		}

		MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(melnevoServerUrl, projectAlias);
		// Jira link markup is "[text|url]", for example "[12.34%|<issue perspective url>]".
		String tgaRatioLink = "[" + ratioPercentage + "|" + linkProvider.createIssuePerspectiveLink(uniformPath) + "]";

		jiraTableBuilder.withNonHeaderCell(tgaRatioLink);
		jiraTableBuilder.withAdditionalCellSeparator();
	}

	/**
	 * Adds the project name as non-header column
	 */
	public void addProjectName(String melnevoProjectName) {
		if (StringUtils.isEmpty(melnevoProjectName)) {
			jiraTableBuilder.withEmptyNonHeaderCell();
			return;
		}

		// A pipe separates Jira table cells, so it is escaped to keep the name inside one cell.
		jiraTableBuilder.withNonHeaderCell(StringUtils.escapeChars(melnevoProjectName, Collections.singletonList('|')));

	}

	/**
	 * Finalizes the current line and advances to the next line.
	 */
	public void skipToNextLine() {
		jiraTableBuilder.withNewRow();
	}

	/**
	 * Creates a badge image pane.
	 */
	public void addFindingChurn(String projectAlias, String melnevoServerUrl, String uniformPath,
			FindingChurnList findingChurn) {
		// A missing churn list still fills its cell so the columns stay aligned.
		if (findingChurn == null) {
			jiraTableBuilder.withEmptyNonHeaderCell();
			return;
		}
		// Without a server URL no badge image can be built, so the counts are written as plain
		// text.
		if (StringUtils.isEmpty(melnevoServerUrl)) {
			jiraTableBuilder.withNonHeaderCell("Added: " + findingChurn.getAddedFindings().size() +
					". Removed: " + findingChurn.getRemovedFindings().size() +
					". In changed code: " + findingChurn.getFindingsInChangedCode().size() + ".");
			return;
		}

		MelnevoLinkProvider melnevoLinkProvider = new MelnevoLinkProvider(melnevoServerUrl);
		String badgeUrl = melnevoLinkProvider.createStaticFindingsBadgeUrl(
				findingChurn.getAddedFindings().size(),
				findingChurn.getFindingsInChangedCode().size(),
				findingChurn.getRemovedFindings().size()
		);

		// In Jira markup "!url!" embeds the image at that URL.
		String findingBadgeMarkdown = "!" + badgeUrl + "!";
		if (StringUtils.isEmpty(projectAlias) || StringUtils.isEmpty(uniformPath)) {
			jiraTableBuilder.withNonHeaderCell(findingBadgeMarkdown);
			return;
		}

		MelnevoProjectLinkProvider projectLinkProvider = new MelnevoProjectLinkProvider(melnevoServerUrl, projectAlias);
		String targetUrl = projectLinkProvider.createIssuePerspectiveLink(uniformPath);
		// The badge image is made the text of a link to the issue perspective.
		jiraTableBuilder.withNonHeaderCell("[" + findingBadgeMarkdown + "|" + targetUrl + "]");
	}

	/**
	 * Creates the message.
	 */
	public String toJiraMessage(boolean includeDelimiter) {
		StringBuilder sb = new StringBuilder();
		// The marker makes the Melnevo part recognizable inside a longer Jira comment.
		if (includeDelimiter) {
			sb.append(MELNEVO_MESSAGE_START_MARKER);
		}
		sb.append(jiraTableBuilder.build());
		return sb.toString();
	}

	/**
	 * Should be called whenever the method {@link #toJiraMessage(boolean)} is
	 * used to generate a new comment, it adds a standard table header.
	 */
	public void prependStandardHeader() {
		// Each prepend goes in front of the earlier ones, so the header reads Project name,
		// Findings balance, Test Gap, matching the order of the data cells.
		jiraTableBuilder.withPrependedNewRow().withPrependedHeaderCell("Test Gap").withPrependedHeaderCell("Findings balance").withPrependedHeaderCell("Project name");
	}

	/**
	 * Checks whether the generated Jira markdown message is empty.
	 */
	public boolean isEmpty() {
		// A message counts as empty only if the built table text is empty, so a header alone
		// already makes it non-empty.
		return jiraTableBuilder.build().isEmpty();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		MelnevoJiraMessage that = (MelnevoJiraMessage) o;
		return Objects.equals(jiraTableBuilder, that.jiraTableBuilder);
	}

	@Override
	public int hashCode() {
		return Objects.hash(jiraTableBuilder);
	}
}
