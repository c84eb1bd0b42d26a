package com.melnevo.index.notifications.findings;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationMailHelperBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.EnumSet;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Helper class that collects and formats all the information for the notification mails.
 */
public class FindingsNotificationMailHelper extends NotificationMailHelperBase {

	/** How many items should be shown at most for each activated trigger */
	private static final int MAX_ITEMS_PER_ACTIVATED_TRIGGER = 10;

	/** Churn list. */
	private final FindingChurnList findingChurnList;

	/** Commit alerts. */
	private final CommitAlerts commitAlerts;

	/**
	 * Contains which triggers are activated. The triggers are activated when their content has at least one item.
	 */
	private final EnumSet<EFindingsNotificationTrigger> activatedTriggers;

	/** Constructor. */
	public FindingsNotificationMailHelper(NotificationContext notificationContext) throws StorageException {
		super(notificationContext);

		// open finding churn list, which may be null for older revisions
		FindingChurnListIndex findingChurnListIndex = notificationContext
				.getProjectStorageSystem().openProjectIndex(FindingChurnListIndex.class, null);
		// Either index entry may be null for older revisions, so every later use of the two fields
		// checks for null.
		findingChurnList = findingChurnListIndex.getEntry(notificationContext.getCommit());

		// open commit alert list, which may be null for older revisions
		CommitAlertIndex commitAlertIndex = notificationContext.getProjectStorageSystem().openProjectIndex(CommitAlertIndex.class, null);
		commitAlerts = commitAlertIndex.getEntry(notificationContext.getCommit());

		// Must run after both fields are set, because it inspects them.
		activatedTriggers = determineActivatedNotificationTriggers();
	}

	/** {@inheritDoc} */
	@Override
	public String buildSubject(String projectId, String ruleName, String revisionNumber) {
		StringBuilder subject = new StringBuilder();
		subject.append(ruleName + " for commit " + revisionNumber + " (" + projectId + ")");

		// The first appended count follows a colon, later ones a semicolon, e.g. "Rule for commit
		// 42 (p): alerts: 2; fixed: 3".
		String prefix = ":";
		if (commitAlerts != null && commitAlerts.getAlertCount() > 0) {
			subject.append(prefix + " alerts: " + commitAlerts.getAlertCount());
			prefix = ";";
		}

		if (findingChurnList != null) {
			Collection<TrackedFinding> addedFindings = findingChurnList.getAddedFindings();
			if (!addedFindings.isEmpty()) {
				subject.append(prefix + " added findings: " + addedFindings.size());
				prefix = ";";
			}

			Collection<TrackedFinding> findingsInChangedCode = findingChurnList.getFindingsInChangedCode();
			if (!findingsInChangedCode.isEmpty()) {
				subject.append(prefix + " unfixed: " + findingsInChangedCode.size());
				prefix = ";";
			}

			Collection<TrackedFinding> removedFindings = findingChurnList.getRemovedFindings();
			if (!removedFindings.isEmpty()) {
				// Fixed findings appear in the subject but have no trigger, so they never get a
				// content block.
				subject.append(prefix + " fixed: " + removedFindings.size());
			}
		}
		return subject.toString();
	}

	/** Builds the mail content */
	@Override
	public String buildMailContent(String serverRootUrl) {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		appendCommitInformation(writer);
		appendActivatedTriggers(writer, activatedTriggers);

		// EnumSet iterates in enum declaration order, so blocks appear in a stable order
		// regardless of insertion order.
		for (EFindingsNotificationTrigger trigger : activatedTriggers) {
			appendActivatedTriggerBlock(writer, trigger, serverRootUrl);
		}

		writer.close();
		return stringWriter.toString();
	}

	/**
	 * This appends which triggers caused this email to be sent
	 */
	private static void appendActivatedTriggers(HTMLWriter writer,
			EnumSet<EFindingsNotificationTrigger> activatedTriggers) {
		if (!activatedTriggers.isEmpty()) {
			writer.addClosedTextElement(EHTMLElement.P, "The following conditions were met: ");
			writer.openElement(EHTMLElement.UL);
			for (EFindingsNotificationTrigger trigger : activatedTriggers) {
				writer.openElement(EHTMLElement.LI);
				writer.addClosedTextElement(EHTMLElement.B, trigger.getLongDescription());
				writer.closeElement(EHTMLElement.LI);
			}
			writer.closeElement(EHTMLElement.UL);
		}
	}

	/** Builds the mail content block to describe a trigger that was fulfilled */
	private void appendActivatedTriggerBlock(HTMLWriter writer, EFindingsNotificationTrigger trigger,
			String serverRootUrl) {
		// The null checks keep a trigger from dereferencing data that is absent for older
		// revisions.
		if (findingChurnList != null && trigger == EFindingsNotificationTrigger.ADDED_FINDINGS) {
			appendFindingChurnsBlock(writer, trigger, findingChurnList.getAddedFindings(), serverRootUrl);
		} else if (findingChurnList != null && trigger == EFindingsNotificationTrigger.FINDINGS_IN_CHANGED_CODE) {
			appendFindingChurnsBlock(writer, trigger, findingChurnList.getFindingsInChangedCode(), serverRootUrl);
		} else if (commitAlerts != null && trigger == EFindingsNotificationTrigger.COMMIT_ALERTS) {
			appendCommitAlertsBlock(writer, trigger, commitAlerts.getCommitAlerts());
		}
	}

	/**
	 * Builds the mail content block to describe the finding churn for a finding churn trigger
	 */
	private void appendFindingChurnsBlock(HTMLWriter writer, EFindingsNotificationTrigger activatedTrigger,
			UnmodifiableCollection<TrackedFinding> findings, String serverRootUrl) {
		if (findings.isEmpty()) {
			return;
		}

		writer.addClosedTextElement(EHTMLElement.P, "All " + activatedTrigger.getShortDescription() + ": ");
		writer.openElement(EHTMLElement.UL);

		String projectAlias = notificationContext.getProjectAlias();
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(serverRootUrl,
				projectAlias, notificationContext.getCommit());
		int i = 0;
		for (TrackedFinding trackedFinding : findings) {
			writer.openElement(EHTMLElement.LI);
			appendTrackedFinding(writer, trackedFinding, linkProvider);
			writer.closeElement(EHTMLElement.LI);
			// At most 10 items are listed; at the tenth, a "..." link to the revision is added and
			// the loop stops, e.g. 25 findings give 10 entries plus the link.
			if (++i >= MAX_ITEMS_PER_ACTIVATED_TRIGGER) {
				writer.openElement(EHTMLElement.LI);
				appendLink(writer, revisionLink, "...");
				writer.closeElement(EHTMLElement.LI);
				break;
			}
		}

		writer.closeElement(EHTMLElement.UL);
	}

	/**
	 * Builds the mail content block to describe the commit alerts for a commit alert trigger
	 */
	private void appendCommitAlertsBlock(HTMLWriter writer, EFindingsNotificationTrigger activatedTrigger, UnmodifiableList<CommitAlert> alerts) {
		if (alerts.isEmpty()) {
			return;
		}

		writer.addClosedTextElement(EHTMLElement.P, "All " + activatedTrigger.getShortDescription() + ": ");
		writer.openElement(EHTMLElement.UL);

		int i = 0;
		for (CommitAlert alert : alerts) {
			writer.openElement(EHTMLElement.LI);
			writer.addText(alert.getMessage());
			writer.closeElement(EHTMLElement.LI);

			// Same limit as for findings: ten alerts, then a "..." link to the revision.
			if (++i >= MAX_ITEMS_PER_ACTIVATED_TRIGGER) {
				writer.openElement(EHTMLElement.LI);
				appendLink(writer, revisionLink, "...");
				writer.closeElement(EHTMLElement.LI);
				break;
			}
		}

		writer.closeElement(EHTMLElement.UL);
	}

	/**
	 * Builds the mail content elements to describe a tracked finding
	 */
	private static void appendTrackedFinding(HTMLWriter writer, TrackedFinding trackedFinding, MelnevoCommitLinkProvider linkProvider) {
		String link = linkProvider.createFindingsDetailLink(trackedFinding.getId());
		appendLink(writer, link, trackedFinding.getMessage());
		writer.addText(": " + trackedFinding.getLocationString());
	}

	/**
	 * This goes through all possible trigger types and checks whether they are
	 * present in this revision, to have a well-defined order of triggers and
	 * prevent adding the trigger twice.
	 */
	private EnumSet<EFindingsNotificationTrigger> determineActivatedNotificationTriggers() {
		// A trigger is activated only if its content has at least one item, so each block always
		// has something to list.
		EnumSet<EFindingsNotificationTrigger> activatedTriggers = EnumSet.noneOf(EFindingsNotificationTrigger.class);

		if (commitAlerts != null && commitAlerts.getAlertCount() > 0) {
			activatedTriggers.add(EFindingsNotificationTrigger.COMMIT_ALERTS);
		}
		if (findingChurnList != null) {
			if (!findingChurnList.getAddedFindings().isEmpty()) {
				activatedTriggers.add(EFindingsNotificationTrigger.ADDED_FINDINGS);
			}
			if (!findingChurnList.getFindingsInChangedCode().isEmpty()) {
				activatedTriggers.add(EFindingsNotificationTrigger.FINDINGS_IN_CHANGED_CODE);
			}
		}

		return activatedTriggers;
	}

	/** Returns the activated triggers. */
	public EnumSet<EFindingsNotificationTrigger> getActivatedTriggers() {
		return activatedTriggers;
	}

	/** Returns the finding churn list, which may be null. */
	public FindingChurnList getFindingChurnList() {
		return findingChurnList;
	}

}
