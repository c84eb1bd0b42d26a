package com.melnevo.index.issues.tfs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterators;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.core.tfs.TfsWorkItemUtils;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Fetches changed Issues from TFS using the TFS RestClient
 */
@ASolmeRioProcessor
public class TfsWorkItemSynchronizer extends IssueTrackerSynchronizerBase {

	@ASolmeRioParameter(name = "area", description = "Adds an area path to load the issues from. If no area is given, "
			+ "issues from all areas are read.")
	public void addAreaPath(@ASolmeRioAttribute(name = "path", description = "The area path") String areaPath) {

		areaPaths.add(areaPath);
	}

	@ASolmeRioParameter(name = "item-type", description = "Adds an item type to retrieve."
			+ " If no type is given, all work items are read.")
	public void addItemType(@ASolmeRioAttribute(name = "value", description = "The item type") String itemType) {

		itemTypes.add(itemType);
	}

	@ASolmeRioFieldParameter(parameter = "sub-areas", attribute = "include", optional = true, description = "Indicates "
			+ "whether sub-areas should be included.")
	public boolean includeSubAreas = false;

	@ASolmeRioFieldParameter(parameter = "history", attribute = "include", optional = true, description = "Indicates "
			+ "whether history should be retrieved.")
	public boolean includeHistory = true;

	@ASolmeRioFieldParameter(parameter = "links", attribute = "include", optional = true, description = "Indicates "
			+ "whether parent links should be retrieved.")
	public boolean fetchParentLinks = false;

	@ASolmeRioParameterObject
	public TimeoutRetryPolicy.TriggerParameters retryPolicy = new TimeoutRetryPolicy.TriggerParameters();

	@ASolmeRioParameter(name = "closedStates", description = "If the work item has one of these states it is considered "
			+ "as closed.")
	public void addClosedState(@ASolmeRioAttribute(name = "state", description = "A closed state.") String state) {

		closedStates.add(state);
	}

	private final Set<String> areaPaths = new HashSet<>();

	private final Set<String> itemTypes = new HashSet<>();

	private final Set<String> closedStates = new HashSet<>();

	private IWorkItemRestClient workItemRestClient;

	private TfsWorkItemRevisionFetcher revisionFetcher;

	/**
	 * Fields to always be queried from TFS, even if not configured via custom fields.
	 */
	private static final String[] FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS = {
			"System.Id",
			"System.Title",
			"System.AssignedTo",
			"System.CreatedBy",
			"System.Description",
			"Microsoft.VSTS.TCM.ReproSteps",
			"System.CreatedDate",
			"System.ChangedDate",
			"System.State",
			"System.AreaPath",
			"System.TeamProject",
			"System.WorkItemType"
	};

	/** Field that is added to the custom fields before the creation of the {@link MelnevoIssue} object. */
	@VisibleForTesting
	static final String WORK_ITEM_TYPE_FIELD_NAME = "Work Item Type";

	/** Maps all fieldNames of an TFS instance to reference names. */
	private BidirectionalMap<String, String> fieldNameToReferenceNameMapping;

	/** {@inheritDoc} */
	@Override
	protected void init() throws BugTrackerException {
		workItemRestClient = new TfsHttpConnection(url, userName, password, retryPolicy.createRetryPolicy())
				.createWorkItemRestClient();
		revisionFetcher = new TfsWorkItemRevisionFetcher(workItemRestClient);
		try {
			fieldNameToReferenceNameMapping = RestClientUtils.execute(workItemRestClient.getFieldDefinitions())
					.getNameToReferenceNameMapping();
			checkCustomFields();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Failed to fetch field name to reference name mapping", e);
		}
	}

	/**
	 * Checks if the specified custom fields are present in the repository and writes a warning for non-existing fields.
	 */
	private void checkCustomFields() {
		for (String fieldName : customFields.extractFirstList()) {
			if (getFieldReferenceName(fieldName) == null) {
				getLogger().warn(String.format("The custom field '%s' does not exist in the repository", fieldName));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void retrieveAndReportUpdatedIssues(long lastScanTimestamp) throws BugTrackerException, StorageException {
		List<String> ids = retrieveUpdatedIssueIds(lastScanTimestamp);
		// The ids are requested in batches of at most 150 and joined by commas, which keeps each
		// request of bounded size.
		for (Iterator<List<String>> iterator = Iterators.partition(ids.iterator(), 150); iterator.hasNext();) {
			String idString = String.join(",", iterator.next());
			try {
				// With parent links the items are fetched with their relations, so the custom
				// field list is not sent.
				if (fetchParentLinks) {
					reportIssues(
							RestClientUtils.execute(workItemRestClient.getWorkItemsWithRelations(idString))
									.getWorkItems(),
							lastScanTimestamp);
				} else {
					reportIssues(RestClientUtils
							.execute(workItemRestClient.getWorkItems(idString, getFieldsQueryString())).getWorkItems(),
							lastScanTimestamp);
				}
			} catch (ServiceCallException e) {
				throw new BugTrackerException("Retrieving the work items from the repository failed.", e);
			}
		}
	}

	private List<String> retrieveUpdatedIssueIds(long lastScanTimestamp) throws BugTrackerException {
		String wiql = TfsWorkItemUtils.createWiqlQueryString(lastScanTimestamp, projects, areaPaths,
				includeSubAreas, itemTypes, Collections.singletonList("id"));
		IWorkItemRestClient.WiqlQuery query = new IWorkItemRestClient.WiqlQuery(wiql);
		try {
			return RestClientUtils.execute(workItemRestClient.getWorkItemIds(query)).getWorkItemIds();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Retrieving the ids of all work items failed.", e);

		}

	}

	private String getFieldsQueryString() {
		List<String> fields = new ArrayList<>();

		for (String field : customFields.extractFirstList()) {
			String referenceName = getFieldReferenceName(field);
			if (referenceName != null) {
				fields.add(referenceName);
			}
		}
		fields.addAll(Arrays.asList(FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS));
		return StringUtils.concat(fields, ",");
	}

	private String getFieldReferenceName(String nameOrReferenceName) {
		// A reference name is returned unchanged, and a display name is mapped to its reference
		// name; null means the field is unknown.
		if (fieldNameToReferenceNameMapping.containsSecond(nameOrReferenceName)) {
			return nameOrReferenceName;
		} else if (fieldNameToReferenceNameMapping.containsFirst(nameOrReferenceName)) {
			return fieldNameToReferenceNameMapping.getSecond(nameOrReferenceName);
		}
		return null;
	}

	/** Reports the converted TFS work items in the given collection to the base class. */
	private void reportIssues(List<TfsWorkItem> workItems, long lastScanTimestamp) throws StorageException, BugTrackerException {
		reportNewIssues(retrieveConvertedIssueHistory(workItems, lastScanTimestamp));
	}

	/**
	 * Converts the given work items into issue history records. Without history, only the work items updated after
	 * the last scan timestamp are converted. With history, the revisions of each work item are fetched and those not
	 * older than the boundary timestamp are converted.
	 */
	private List<MelnevoIssue> retrieveConvertedIssueHistory(List<TfsWorkItem> workItems, long lastScanTimestamp)
			throws BugTrackerException, StorageException {
		if (!includeHistory) {
			// Without history, only the current state of items changed after the last scan is
			// kept.
			return CollectionUtils.filterAndMap(workItems, item -> item.getUpdatedOnTimestamp() > lastScanTimestamp,
					this::convertIssue);
		}

		// These are the ids the index does not know yet, which get their history back to the
		// initial timestamp.
		Set<String> newIssues = filterToUnknownIssues(CollectionUtils.map(workItems, TfsWorkItem::getId));
		List<MelnevoIssue> result = new ArrayList<>();
		for (TfsWorkItem workItem : workItems) {
			List<TfsWorkItem> revisions = revisionFetcher.getRevisionsForIssue(workItem.getId(), getExpandOption());
			Optional<TfsWorkItem> lowerBoundary = Optional.empty();
			long boundaryTimestamp;

			if (newIssues.contains(workItem.getId())) {
				// For new issues, the revisions since the initial timestamp are included, plus the latest
				// revision before it, which is reported with the initial timestamp.
				boundaryTimestamp = initialTimestamp;
				// The newest revision before initialTimestamp is reported as if updated at
				// initialTimestamp, so a new issue has a state at the start of the range.
				lowerBoundary = revisions.stream()
						.filter(revision -> revision.getUpdatedOnTimestamp() < boundaryTimestamp)
						.max(Comparator.comparingLong(TfsWorkItem::getUpdatedOnTimestamp));
			} else {
				boundaryTimestamp = lastScanTimestamp;
			}

			for (TfsWorkItem revision : revisions) {
				// A revision at exactly the boundary timestamp is kept.
				if (revision.getUpdatedOnTimestamp() < boundaryTimestamp) {
					// revisions before the boundary are skipped
					continue;
				}
				result.add(convertIssue(revision));
			}
			// This is added after the later revisions, so the result is not ordered by time.
			lowerBoundary.ifPresent(tfsWorkItem -> result.add(convertIssue(tfsWorkItem, initialTimestamp)));
		}
		return result;
	}

	private String getExpandOption() {
		if (fetchParentLinks) {
			return "relations";
		}

		return null;
	}

	private MelnevoIssue convertIssue(TfsWorkItem issue) {
		// Any value of zero or below means the revision's own update time is kept.
		return convertIssue(issue, -1);
	}

	/** Converts a TFS work item into a Melnevo issue. */
	private MelnevoIssue convertIssue(TfsWorkItem issue, long overrideUpdateTimestamp) {

		String id = issue.getId();
		String subject = issue.getTitle();
		String description = issue.getDescriptionOrStepsToReproduce();
		String status = issue.getStatus();
		String assignee = issue.getAssignee();
		String author = issue.getAuthor();
		long created = issue.getCreatedTimestamp();
		long updated = issue.getUpdatedOnTimestamp();
		if (overrideUpdateTimestamp > 0) {
			updated = overrideUpdateTimestamp;
		}
		boolean closed = closedStates.contains(status);
		String issueUrl = TfsWorkItemUtils.createWorkItemLink(url, id, issue.getProjectName());

		// A work item type entry is appended if it is missing, so every issue carries its type;
		// this assumes extractFirstList returns a list that can be modified.
		List<String> additionalFieldNames = this.customFields.extractFirstList();
		if (!additionalFieldNames.contains(WORK_ITEM_TYPE_FIELD_NAME)) {
			additionalFieldNames.add(WORK_ITEM_TYPE_FIELD_NAME);
		}

		List<String> additionalFieldValues = getAdditionalFieldValues(issue, additionalFieldNames);
		String parentId = issue.getParentId();
		return new MelnevoIssue(id, subject, assignee, author, description, created, updated, status, closed,
				issueUrl, additionalFieldNames, additionalFieldValues, parentId);
	}

	private List<String> getAdditionalFieldValues(TfsWorkItem issue, List<String> customFieldNames) {

		return CollectionUtils.map(customFieldNames, fieldName -> getAdditionalFieldValue(issue, fieldName));
	}

	/**
	 * Looks up and returns the value for the custom field with the given name from the given TFS work item. If the
	 * field is not present, <code>null</code> is returned.
	 */
	private String getAdditionalFieldValue(TfsWorkItem issue, String fieldName) {

		// check if we have such a field
		// Fields will be propagated to the base class again with the name used here,
		// so this must be the field's name and not the reference name!
		Map<String, String> fields = issue.getFields();
		String referenceName = getFieldReferenceName(fieldName);
		// The value is looked up by reference name, while the returned list stays keyed by the
		// configured name; a field that is unknown or absent yields null.
		if (referenceName != null && fields.containsKey(referenceName)) {
			return fields.get(referenceName);
		}
		return null;
	}

}
