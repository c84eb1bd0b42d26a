package com.melnevo.index.issues.jira;

import java.util.Objects;

/** For building a Jira markdown table. */
public class JiraTableMarkdownBuilder {

	/**
	 * The table text built so far; prepending and appending both change it in place.
	 */
	private StringBuilder jiraTableMarkdown;

	/** Creates a builder for an empty table. */
	public JiraTableMarkdownBuilder() {
		jiraTableMarkdown = new StringBuilder();
	}

	/** Copy. */
	public JiraTableMarkdownBuilder copy() {
		// Returns an independent builder, so later changes to either one do not affect the other.
		return new JiraTableMarkdownBuilder(jiraTableMarkdown);
	}

	/** Copy constructor. */
	private JiraTableMarkdownBuilder(StringBuilder initialTableMarkdown) {
		jiraTableMarkdown = new StringBuilder(initialTableMarkdown);
	}

	/** Add a header cell to the start of the row. */
	public JiraTableMarkdownBuilder withPrependedHeaderCell(String header) {
		// We know this is a header cell, it should be at the top left position.
		jiraTableMarkdown.insert(0, header);
		// The header text is inserted before its "||" prefix, because each insert goes to position
		// 0. Example: "A" gives "||A".
		jiraTableMarkdown.insert(0, "||");
		return this;
	}

	/** Add a non header cell. */
	public JiraTableMarkdownBuilder withNonHeaderCell(String content) {
		// Ordinary cells use a single bar, while header cells use a double bar.
		jiraTableMarkdown.append("|");
		jiraTableMarkdown.append(content);
		return this;
	}

	/** Add a new row. */
	public JiraTableMarkdownBuilder withNewRow() {
		// Only starts a new line; the closing bar of the previous row comes from
		// withAdditionalCellSeparator.
		jiraTableMarkdown.append("\n");
		return this;
	}

	/** Add a new row at the start. */
	public JiraTableMarkdownBuilder withPrependedNewRow() {
		jiraTableMarkdown.insert(0, "\n");
		return this;
	}

	/** Add an empty non header cell. */
	public JiraTableMarkdownBuilder withEmptyNonHeaderCell() {
		jiraTableMarkdown.append("|");
		// The space keeps the cell from being empty text between two bars.
		jiraTableMarkdown.append(" ");
		return this;
	}

	/** Allows completing the last row by providing an extra cell separator. */
	public JiraTableMarkdownBuilder withAdditionalCellSeparator() {
		jiraTableMarkdown.append("|");
		return this;
	}

	/** Builds the markdown table. */
	public String build() {
		return jiraTableMarkdown.toString();
	}

	/** equals. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		JiraTableMarkdownBuilder that = (JiraTableMarkdownBuilder) o;
		// Equality and the hash depend only on the current table text.
		return jiraTableMarkdown.toString().equals(that.jiraTableMarkdown.toString());
	}

	/** hashCode. */
	@Override
	public int hashCode() {
		return Objects.hash(jiraTableMarkdown.toString());
	}
}
