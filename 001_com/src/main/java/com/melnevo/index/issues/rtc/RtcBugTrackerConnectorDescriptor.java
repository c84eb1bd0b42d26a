/*
 * Describes an RTC work item tracker connection for project configuration and checks its account
 * details. The constructor registers the RTC tracker kind and calls autoExpose;
 * configureAdditionalParameters hands the field filter to the trigger under the same parameter and
 * attribute names that RtcIssueSynchronizer reads into its own additionalFieldFilter.
 * validateAccountDetails proves credentials by performing a real login against the server.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.logging.NoOpLogger;

/**
 * Connector Descriptor for RTC/Jazz connections.
 */
public class RtcBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/**
	 * An empty value adds no clause to the work item query; otherwise it is appended as " and
	 * (<expression>)" after the modification date and project clauses.
	 */
	@ConfigExposed(name = "Field filter expression", visibility = EConfigVisibility.EXPERT, description = "A pattern to filter work items based on their "
			+ "fields. This is sent to the Reportable REST API and will be concatenated with a logical AND to any existing filters.")
	protected String additionalFieldFilter = "";

	/** Constructor */
	@SuppressWarnings("unused")
	public RtcBugTrackerConnectorDescriptor() {
		// Passes null credentials on to the base class.
		this(null);
	}

	/**
	 * Constructor
	 */
	public RtcBugTrackerConnectorDescriptor(AccountCredentials accountCredentials) {
		super(EIssueTracker.RTC, accountCredentials);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected void configureAdditionalParameters(TriggerBuilder builder) throws ProjectConfigurationException {
		super.configureAdditionalParameters(builder);
		// The key splits into parameter "field-filter" and attribute "expression", matching the
		// annotation on RtcIssueSynchronizer.additionalFieldFilter.
		builder.addBlockParameter("field-filter.expression", additionalFieldFilter);
	}

	/** Whether a trailing slash is stripped from the configured URL. */
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return RtcIssueSynchronizer.class;
	}

	/** Validates the account details by logging in to the server. */
	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// The constructor throws URISyntaxException for an unparsable URL; try-with-resources
		// closes the HTTP client, whose IOException is mapped below.
		try (RtcWorkItemApi api = new RtcWorkItemApi(url, username, password, new NoOpLogger())) {
			// Sends a prelogin GET, then the login POST; a status other than 200 or 302 fails as a
			// BugTrackerException.
			api.forceLogin();
		} catch (BugTrackerException exception) {
			throw new ConnectorValidationException("Invalid credentials: " + exception.getMessage(), exception);
		} catch (
				URISyntaxException exception) {
			throw new ConnectorValidationException("Invalid URL: " + exception.getMessage(), exception);
		} catch (IOException exception) {
			throw new ConnectorValidationException("Failed to close resources: " + exception.getMessage(), exception);
		}
	}
}
