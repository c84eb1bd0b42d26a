package com.melnevo.index.notifications;

import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.mail.SmtpServerOptions;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This context contains all required information for notification jobs.
 * 
 * <p>
 * The difference to the {@link IndexLayer} is that this context is project
 * scoped.
 */
public class NotificationContext implements IStorageInfo {

	/** The base indexLayer. */
	private final IndexLayer indexLayer;

	/** The open project storage system. */
	private CommitResolvingStorageSystem projectStorageSystem;

	/** The open global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The mail utils initialized with options from the global storage. */
	private final MailUtils mailUtils;

	/** The user group index from the global storage. */
	private final UserGroupIndex userGroupIndex;

	/**
	 * The project internal alias of the project, which corresponds to the
	 * project name given by the job descriptor.
	 */
	private final String projectId;

	/** The project global alias of the project. */
	private final String projectAlias;

	/** The readable name of the project. */
	private String projectReadableName;

	/** The repository log entry from the corresponding commit. */
	private final RepositoryLogEntry logEntry;

	/** The logger to use. */
	private final ILogger logger;

	/** The name of the committer which created this commit. */
	private final String commitUserName;

	/** The repository log index. */
	private final RepositoryLogIndex repositoryLogIndex;

	/** The commit for which to check values. */
	private final CommitDescriptor commit;

	/** Private constructor. Initializes this context. */
	private NotificationContext(JobDescriptor jobDescriptor, IndexLayer indexLayer, MailUtils mailUtils,
			ILogger logger) throws StorageException, IllegalStateException {
		// Checked first because every later step reads the project name or commit from the
		// descriptor.
		CCSMAssert.isNotNull(jobDescriptor, "Should not be scheduled without a job descriptor.");
		this.logger = logger;
		this.mailUtils = mailUtils;
		this.indexLayer = indexLayer;
		// Each context opens its own global and project storage systems, so all indexes below
		// share these two.
		this.globalStorageSystem = indexLayer.openGlobalStorageSystem();
		this.projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getProjectName());
		this.userGroupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class, null);
		this.repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		this.commit = jobDescriptor.getSchedulingCommit();

		// The commit is needed for the log entry lookup below and for the history access options
		// built later.
		CCSMAssert.isNotNull(commit, "Should not be scheduled without valid commit!");

		this.logEntry = repositoryLogIndex.getEntry(commit);

		// A missing log entry is a storage error rather than a null context, so callers see it as
		// a failure, not as "not configured".
		if (logEntry == null) {
			throw new StorageException("Could not retrieve log entry at commit " + commit + ".");
		}

		// The author is resolved through user aliases, so this name may differ from the raw author
		// in the log entry.
		this.commitUserName = UserAliasLookup.createInstance(globalStorageSystem).resolveUsername(logEntry.getAuthor());
		this.projectId = jobDescriptor.getProjectName();
		this.projectAlias = ProjectUtils.resolveProjectAlias(projectId, globalStorageSystem);

		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null);
		ProjectInfo projectInfo = projectIndex.resolveProject(getProjectId());
		// Assumes the project resolves; a null project info fails here.
		this.projectReadableName = projectInfo.getName();
	}

	/**
	 * Create a new context for a project. Returns <code>null</code> if not
	 * configured properly, like if the mail server address is not set.
	 */
	public static NotificationContext createNotificationContext(JobDescriptor jobDescriptor, IndexLayer indexLayer,
			ILogger logger) throws StorageException {
		// Mail options are read before constructing, so an unconfigured server yields null without
		// opening the project storage.
		SchemaAwareStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		SmtpServerOptions mailOptions = MailUtils.getMailOptions(globalStorageSystem);
		if (mailOptions == null) {
			return null;
		}
		// A null or empty host counts as not configured, same as missing options.
		if (StringUtils.isEmpty(mailOptions.host)) {
			// mail server address is not set
			return null;
		}

		return new NotificationContext(jobDescriptor, indexLayer, new MailUtils(mailOptions), logger);
	}

	/** Returns the base index layer. */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	@Override
	public CommitResolvingStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** Returns the mailing utils. */
	public MailUtils getMailUtils() {
		return mailUtils;
	}

	/** Returns the user group index. */
	public UserGroupIndex getUserGroupIndex() {
		return userGroupIndex;
	}

	/** Returns the repository log entry for the job's current commit. */
	public RepositoryLogEntry getRepositoryLogEntry() {
		return logEntry;
	}

	/** Returns the job's commit descriptor. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	@Override
	public String getProjectId() {
		return projectId;
	}

	/** Returns the project's global alias for use in URLs. */
	public String getProjectAlias() {
		return projectAlias;
	}

	/** Returns the project's readable name */
	public String getProjectReadableName() {
		return projectReadableName;
	}

	/** Returns the logger. */
	public ILogger getLogger() {
		return logger;
	}

	/** Returns the name of the user which created this commit */
	public String getCommitUserName() {
		return commitUserName;
	}

	/** Returns the repository log index. */
	public RepositoryLogIndex getRepositoryLogIndex() {
		return repositoryLogIndex;
	}

}
