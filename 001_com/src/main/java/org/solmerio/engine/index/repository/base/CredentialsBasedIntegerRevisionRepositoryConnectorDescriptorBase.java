package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Base class of descriptors of credentials based repository connectors whose revisions are numbers (e.g. change
 * set numbers): start and end must be dates or revision numbers.
 */
public abstract class CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase
		extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/** Constructor. */
	protected CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase(
			ERepositoryConnector repositoryConnector, String defaultBranchName) {
		super(repositoryConnector, defaultBranchName);
	}

	/** Also checks that start and end are dates or revision numbers. */
	@Override
	public void validate() throws ConnectorValidationException {
		// The base check runs first and already rejects strings shaped like a date that LocalDate
		// cannot parse.
		super.validate();
		checkIntegerRevisionOrDate(startRevision, "Start revision");
		checkIntegerRevisionOrDate(endRevision, "End revision");
	}

	private static void checkIntegerRevisionOrDate(String value, String optionName)
			throws ConnectorValidationException {
		// matches() covers the whole trimmed string: "1234" or "2020-03-15" pass, "abc" or "1234x"
		// fail; null and blank mean no limit.
		if (value == null || value.trim().isEmpty() || value.trim().matches("\\d+|\\d{4}-\\d{1,2}-\\d{1,2}")) {
			return;
		}
		throw new ConnectorValidationException(
				"The " + optionName + " must be a date (yyyy-MM-dd) or a revision number: " + value);
	}

	@Override
	public String getRepositoryUrl() {
		// The account URL with the path suffix already appended by init.
		return url;
	}
}
