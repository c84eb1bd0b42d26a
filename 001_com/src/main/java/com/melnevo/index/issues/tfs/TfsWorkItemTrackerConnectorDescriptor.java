/*
 * Describes how the indexer connects to a TFS server to pull work items as issues. The
 * user-configurable fields (areas, item types, closed states, and the history, sub-area and link
 * flags) are copied into block parameters of the trigger, and the work itself is handed to
 * TfsWorkItemSynchronizer. Connection checking is done entirely in validateAccountDetails, which
 * opens an authenticated REST connection using the retry policy given at construction.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.core.tfs.TimeoutRetryPolicy;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configuration for how to connect to a TFS server for retrieving issues.
 */
public class TfsWorkItemTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/**
	 * Defaults to an empty list, which configureAdditionalParameters passes on unchanged as the
	 * "area.path" block parameters.
	 */
	@ConfigExposed(name = "Areas", visibility = EConfigVisibility.ADVANCED, description = "The areas to extract work items from (full area paths).")
	private List<String> areas = CollectionUtils.emptyList();

	@ConfigExposed(name = "Include Sub-Areas", visibility = EConfigVisibility.ADVANCED, description = "If checked, issues from sub-areas are retrieved as well, otherwise just issues exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	@ConfigExposed(name = "Item Types", visibility = EConfigVisibility.ADVANCED, description = "The types of work items to retrieve. Leave empty for all item types.")
	private List<String> itemTypes = CollectionUtils.emptyList();

	/**
	 * Arrays.asList gives a fixed-size list, so this default cannot be added to or removed from in
	 * place, only replaced.
	 */
	@ConfigExposed(name = "Closed states", visibility = EConfigVisibility.ADVANCED, description = "If a work item is in one of the following "
			+ "states it is considered a closed.")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	@ConfigExposed(name = "Retrieve history", visibility = EConfigVisibility.ADVANCED, description = "If checked, the full history of a work item is retrieved."
			+ " This can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	@ConfigExposed(name = "Retrieve parent links", visibility = EConfigVisibility.ADVANCED, description = "If checked, any parent relationship will be retrieved."
			+ " This can lead to more load on the TFS-Server.")
	private boolean includeLinks = false;

	/**
	 * Set once in the constructor and read only when validateAccountDetails builds the TFS
	 * connection.
	 */
	private final TimeoutRetryPolicy timeoutRetryPolicy;

	/** Constructor for the Config-Framework */
	public TfsWorkItemTrackerConnectorDescriptor() {
		// Used by the configuration framework, which supplies no credentials, so null is passed
		// along with the system default retry policy.
		this(null, TimeoutRetryPolicy.SYSTEM_DEFAULT);
	}

	public TfsWorkItemTrackerConnectorDescriptor(AccountCredentials credentials, TimeoutRetryPolicy timeoutRetryPolicy) {
		super(EIssueTracker.TFS, credentials);
		this.timeoutRetryPolicy = timeoutRetryPolicy;
		// by default, we search for the TFS work item pattern
		crIssuePattern = "WI#(\\d+)";
		autoExpose();
	}

	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) {
		// Each list becomes a multi-valued block parameter, while the three flags below go in as
		// the strings "true" or "false" via String.valueOf.
		triggerBuilder.addBlockParameters("area.path", areas);
		triggerBuilder.addBlockParameters("item-type.value", itemTypes);
		triggerBuilder.addBlockParameters("closedStates.state", closedStates);
		triggerBuilder.addBlockParameter("history.include", String.valueOf(includeHistory));
		triggerBuilder.addBlockParameter("sub-areas.include", String.valueOf(includeSubAreas));
		triggerBuilder.addBlockParameter("links.include", String.valueOf(includeLinks));
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return TfsWorkItemSynchronizer.class;
	}

	/**
	 * Left empty because validateAccountDetails already contacts the server with the credentials,
	 * so an unreachable URL fails there.
	 */
	@Override
	protected void validateHttpConnection(String url) throws ConnectorValidationException {
		// No check to perform here: Validating username/password is enough
	}

	/** Validates the account by requesting the field definitions from the server. */
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			IWorkItemRestClient workItemRestClient = new TfsHttpConnection(url, username, password, timeoutRetryPolicy)
					.createWorkItemRestClient();
			// The field definitions are fetched only as a test request; the result is discarded,
			// and success just means the URL and credentials were accepted.
			RestClientUtils.execute(workItemRestClient.getFieldDefinitions());
		} catch (ServiceCallException e) {
			// The message includes the URL and the cause is kept, so configuration errors point to
			// the server that failed.
			throw new ConnectorValidationException("Could not connect to " + url + ": " + e.getMessage(), e);
		}
	}

}
