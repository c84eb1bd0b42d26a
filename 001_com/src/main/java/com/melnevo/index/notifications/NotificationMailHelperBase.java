package com.melnevo.index.notifications;

import com.melnevo.core.options.BaseUrlOption;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * The common parts of the notification mail helpers.
 * 
 */
public abstract class NotificationMailHelperBase {

	/** The context for the notification. */
	protected final NotificationContext notificationContext;

	/** The properly formatted revision link. */
	protected final String revisionLink;

	/**
	 * Initialize this helper with the current context. Throws
	 * {@link StorageException} if the base URL cannot be determined.
	 */
	public NotificationMailHelperBase(NotificationContext notificationContext) throws StorageException {
		this.notificationContext = notificationContext;

		// The revision link is a prerequisite for further methods
		this.revisionLink = buildRevisionLink();
	}

	/** Returns the subject of the mail of the notification rule for the revision of the project. */
	public String buildSubject(String projectId, String ruleName, String revisionNumber) {
		return ruleName + " for commit " + revisionNumber + " (" + projectId + ")";
	}

	/**
	 * Returns the HTML content of the mail: the commit information and the link to the commit. The
	 * server root URL is for links that subclasses add.
	 */
	public String buildMailContent(String serverRootUrl) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		appendCommitInformation(writer);
		appendViewCommitInMelnevoText(writer);
		writer.close();
		return stringWriter.toString();
	}

	/** Appends the commit info to the given {@link HTMLWriter}. */
	protected void appendCommitInformation(HTMLWriter writer) {
		RepositoryLogEntry logEntry = notificationContext.getRepositoryLogEntry();

		writer.openElement(EHTMLElement.P);
		writer.addText("Commit ");
		appendLink(writer, revisionLink, logEntry.getRevision());
		writer.addText(" matched your notification settings.");
		writer.closeElement(EHTMLElement.P);

		appendCommitInformationBody(writer);
	}

	/** Appends the body of the commit information to the given {@link HTMLWriter}. */
	protected void appendCommitInformationBody(HTMLWriter writer) {
		RepositoryLogEntry logEntry = notificationContext.getRepositoryLogEntry();
		writer.openElement(EHTMLElement.UL);
		writer.addClosedTextElement(EHTMLElement.LI, "Message: " + logEntry.getMessage());
		writer.addClosedTextElement(EHTMLElement.LI, "Author: " + logEntry.getAuthor());
		writer.addClosedTextElement(EHTMLElement.LI, "Project: " + getProjectReadableName());
		writer.addClosedTextElement(EHTMLElement.LI, "Branch: " + notificationContext.getCommit().getBranchName());
		writer.addClosedTextElement(EHTMLElement.LI, getChangedFilesDescription(logEntry));
		writer.closeElement(EHTMLElement.UL);
	}

	/** Appends the "view commit in melnevo" portion of the mail. */
	protected void appendViewCommitInMelnevoText(HTMLWriter writer) {
		// Without a base URL the whole sentence is skipped instead of printing it without a link.
		if (revisionLink == null) {
			return;
		}
		writer.addText("Click ");
		appendLink(writer, revisionLink, "here");
		writer.addText(" to view the commit in Melnevo.");
	}

	/** Surrounds the given text by a <code>a</code> element if link is != null. */
	protected static void appendLink(HTMLWriter writer, String link, String linkText) {
		if (link == null) {
			// use same text without link
			writer.addText(linkText);
		} else {
			writer.addClosedTextElement(EHTMLElement.A, linkText, EHTMLAttribute.HREF, link);
		}
	}

	/** Returns a description of how many files were changed in the commit. */
	private static String getChangedFilesDescription(RepositoryLogEntry logEntry) {
		// Zero counts are omitted; separators appear only between printed parts, e.g. 2 added and
		// 1 deleted gives "Files: 2 added, 1 deleted", and no changes gives just "Files: ".
		StringBuilder files = new StringBuilder("Files: ");
		String separator = "";
		if (logEntry.getNumAddedFiles() > 0) {
			files.append(separator + logEntry.getNumAddedFiles() + " added");
			separator = ", ";
		}
		if (logEntry.getNumChangedFiles() > 0) {
			files.append(separator + logEntry.getNumChangedFiles() + " changed");
			separator = ", ";
		}
		if (logEntry.getNumDeletedFiles() > 0) {
			files.append(separator + logEntry.getNumDeletedFiles() + " deleted");
		}
		return files.toString();
	}

	/** Builds the current revision link for this notification mail. */
	private String buildRevisionLink() throws StorageException {
		String baseUrl = getBaseURL();
		if (baseUrl != null) {
			// Assumes the base URL ends with a slash, since the path is appended directly.
			return baseUrl + "activity.html#details/" + notificationContext.getProjectAlias() + "/?t="
					+ notificationContext.getCommit().toEncodedQueryParam();
		}
		return null;
	}

	/** Returns the base URL or <code>null</code>. */
	protected String getBaseURL() throws StorageException {
		return BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());
	}

	/** Returns this project's readable name. */
	protected String getProjectReadableName() {
		return notificationContext.getProjectReadableName();
	}

}
