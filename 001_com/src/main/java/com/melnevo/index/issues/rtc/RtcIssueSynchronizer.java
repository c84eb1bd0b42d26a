package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Synchronizes RTC work items to the index.
 */
@ASolmeRioProcessor
public class RtcIssueSynchronizer extends IssueTrackerSynchronizerBase {

	/** Additional filter expression that can be used to filter work items based on their fields */
	@ASolmeRioFieldParameter(parameter = "field-filter", attribute = "expression", description =
			"An additional Reportable REST API field filter to apply to the fetched "
					+ "work items. May be empty.")
	public String additionalFieldFilter;

	/**
	 * Work items whose state group has this value are reported as closed.
	 */
	private static final String CLOSED_STATE_GROUP = "closed";

	private RtcWorkItemApi api;

	@Override
	protected void init() throws BugTrackerException {
		try {
			// The constructor only parses the URL; no request is sent until items are fetched.
			api = new RtcWorkItemApi(url, userName, password, getLogger());
		} catch (URISyntaxException exception) {
			throw new BugTrackerException("Invalid URL provided: " + url, exception);
		}
	}

	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		// Only items modified strictly after lastScanTimestamp are fetched.
		List<WorkItem> workItems = api.fetchModifiedWorkItems(new ArrayList<>(projects), lastScanTimestamp,
				customFields.extractFirstList(), additionalFieldFilter);

		reportNewIssues(retrieveIssueHistory(workItems, lastScanTimestamp));
	}

	/**
	 * Converts an RTC work item to a Melnevo issue.
	 */
	private static MelnevoIssue convertIssue(WorkItem workItem) {
		// -1 means use work item's modification timestamp
		return convertIssue(workItem, -1);
	}

	/**
	 * Converts an RTC work item to a Melnevo issue. The given modificationTimestamp
	 * overrides the work item's value, unless it is non-positive.
	 */
	private static MelnevoIssue convertIssue(WorkItem workItem, long modificationTimestamp) {
		List<String> additionalFieldNames = CollectionUtils
				.map(workItem.getAllCustomAttributes(), attribute -> attribute.displayName);
		List<String> additionalFieldValues = CollectionUtils
				.map(workItem.getAllCustomAttributes(), attribute -> attribute.displayValue);

		String assignee = workItem.owner.name;
		if (workItem.owner.isUnassigned()) {
			assignee = null;
		}

		long actualModificationTimestamp = workItem.getModificationTimestamp();
		// Values of zero or below keep the work item's own modification time.
		if (modificationTimestamp > 0) {
			actualModificationTimestamp = modificationTimestamp;
		}

		return new MelnevoIssue(Long.toString(workItem.id), workItem.summary, assignee, workItem.creator.name,
				workItem.description, workItem.getCreationTimestamp(), actualModificationTimestamp,
				workItem.state.name, workItem.state.group.equals(CLOSED_STATE_GROUP), workItem.href,
				additionalFieldNames, additionalFieldValues, null);
	}

	/**
	 * Retrieves history for each work item in the given list. Returns a list of all issue states that are to be reported
	 * to Melnevo.
	 */
	private List<MelnevoIssue> retrieveIssueHistory(List<WorkItem> modifiedWorkItems, long lastScanTimestamp)
			throws StorageException {
		List<MelnevoIssue> issues = new ArrayList<>();
		// Issues not known to the index yet get their full history from the initial timestamp, not
		// just since the last scan.
		Set<String> newIssues = filterToUnknownIssues(
				CollectionUtils.map(modifiedWorkItems, workItem -> Long.toString(workItem.id)));

		for (WorkItem workItem : modifiedWorkItems) {
			try {
				WorkItem.History history = api.fetchWorkItemHistory(workItem.id, customFields.extractFirstList());
				if (history == null) {
					// Without history, only the current state of the work item is reported
					getLogger().error(
							"Not history returned for work item " + workItem.id + ". Continuing with other items.");
					// The issue is still reported with its current state so the item is not lost.
					issues.add(convertIssue(workItem));
					continue;
				}
				processAndAddWorkItemHistory(workItem, history, newIssues, lastScanTimestamp, issues);
			} catch (
					BugTrackerException exception) {
				// Don't fail in this case. Syncing history of some work items might still work
				getLogger().error("Failed to fetch history of work item " + workItem.id
						+ ". Continuing with other items.", exception);
			}
		}

		return issues;
	}

	/**
	 * Processes and adds a work item's history to the output list of converted Melnevo issues.
	 */
	private void processAndAddWorkItemHistory(WorkItem workItem, WorkItem.History history, Set<String> newIssues,
			long lastScanTimestamp, List<MelnevoIssue> outputIssues) {
		Optional<WorkItem> workItemAtStartOfPeriod = Optional.empty();
		long timestamp;
		if (newIssues.contains(Long.toString(workItem.id))) {
			// History of newly added work items starts at the initial timestamp
			timestamp = initialTimestamp;
			// The newest revision before the initial timestamp gives the state of the issue at the
			// start of the period.
			workItemAtStartOfPeriod = history.itemHistory.stream()
					.filter(hist -> hist.getModificationTimestamp() < timestamp)
					.max(Comparator.comparingLong(WorkItem::getModificationTimestamp));
		} else {
			// History of previously known work items starts where we have sync'ed last
			timestamp = lastScanTimestamp;
		}

		List<MelnevoIssue> convertedIssueEvents = CollectionUtils.filterAndMap(history.itemHistory,
				hist -> hist.getModificationTimestamp() >= timestamp, RtcIssueSynchronizer::convertIssue);
		outputIssues.addAll(convertedIssueEvents);

		// If every revision is newer than the initial timestamp, no start state is added.
		if (workItemAtStartOfPeriod.isPresent()) {
			// The latest state before the initial timestamp is reported at the initial timestamp
			outputIssues.add(convertIssue(workItemAtStartOfPeriod.get(), initialTimestamp));
		}
	}
}
