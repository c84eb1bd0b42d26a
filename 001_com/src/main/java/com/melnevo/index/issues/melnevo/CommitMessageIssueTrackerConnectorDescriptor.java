/*
 * Describes the commit-message issue tracker connector, which has two settings: an issue id regex
 * and a list of id rename pairs. validate rejects a missing or empty pattern and passes the rest
 * to the shared pattern check. configureProject registers two parallel triggers:
 * CommitMessageIssueSynchronizer, and RepositoryCommitIssueMappingSynchronizer, which gets the
 * pattern and rename pairs as block parameters. Nothing is written to project storage.
 */
package com.melnevo.index.issues.melnevo;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Descriptor for a generic issue tracker that infers the issues from the commit messages. */
public class CommitMessageIssueTrackerConnectorDescriptor extends ConnectorDescriptorBase {

	/**
	 * Null by default, so validate fails until a pattern is set.
	 */
	@ConfigExposed(name = "Issue ID pattern", description = "The pattern used to recognize issue IDs in a commit message. "
			+ "This is a regular expression that must contain one or more capturing groups (enclosed in parentheses). Each capturing group "
			+ "matched in a commit message will be considered an issue linked to that commit. An example would be "
			+ "'CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 fixed build'. Use '(?:...)' to "
			+ "write non-capturing groups. Leave this empty to deactivate the mapping feature.")
	private String crIssuePattern = null;

	/**
	 * Each pair is a regex and its replacement, handed on as two matching block parameters.
	 */
	@ConfigExposed(name = "Issue ID transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs. Example: 'FOO-(\\d+) -> BAR-$1'")
	private PairList<String, String> issueIdTransformation = new PairList<>();

	/** Constructor */
	public CommitMessageIssueTrackerConnectorDescriptor() {
		super(EIssueTracker.COMMIT_MESSAGE, EConnectorType.ISSUE_TRACKER);
		autoExpose();
	}

	/**
	 * The emptiness check runs first, so validateIssueIdPattern only sees a non-empty pattern.
	 */
	public void validate() throws ConnectorValidationException {
		if (StringUtils.isEmpty(crIssuePattern)) {
			throw new ConnectorValidationException("Issue ID pattern must not be empty.");
		}
		BugTrackerConnectorDescriptorBase.validateIssueIdPattern(crIssuePattern);
	}

	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// nothing to store for this connector type
	}

	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Both triggers use PARALLEL concurrency; only the mapping trigger receives the configured
		// pattern and renames.
		proxy.createTrigger(new TriggerBuilder(CommitMessageIssueSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(createIssueMappingSynchronizer());
	}

	private TriggerBuilder createIssueMappingSynchronizer() throws ProjectConfigurationException {
		TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(
				RepositoryCommitIssueMappingSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// The pair list is split into the pattern and replacement parameters, so a pair
		// 'FOO-(\d+)' -> 'BAR-$1' turns FOO-7 into BAR-7.
		issueMappingSynchronizer.addBlockParameter("issue-pattern.regex", crIssuePattern);
		issueMappingSynchronizer.addPairListBlockParameter("issue-id-rename.pattern",
				"issue-id-rename.replacement", issueIdTransformation);
		return issueMappingSynchronizer;
	}

}
