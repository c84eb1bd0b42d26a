package org.solmerio.engine.index.core.trigger;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class of triggers: jobs that the scheduler runs for a {@link JobDescriptor}. The scheduler
 * calls {@link #init} with the job and the services of the instance and then {@link #execute()}.
 */
public abstract class TriggerBase {

	/** The job this trigger runs for. */
	protected JobDescriptor jobDescriptor;

	/** Access to the stored data. */
	protected IndexLayer indexLayer;

	/** Loads processor specifications. */
	protected SpecificationLoader specificationLoader;

	/** Measures sections of the run. */
	protected IProfilingMonitor profilingMonitor;

	/** Provides locks shared by the nodes of the instance. */
	protected ILockProvider lockProvider;

	/** Directory for temporary files of the run. */
	protected File tempDirectory;

	/** The configuration of the instance. */
	protected InstanceConfiguration instanceConfiguration;

	/** The logger of the run. */
	private ISolmeRioLogger logger;

	/** Receives messages on the progress of the run. */
	private Consumer<String> progressListener;

	/** Initializes the trigger for a run. */
	public void init(JobDescriptor jobDescriptor, IndexLayer indexLayer, ISolmeRioLogger logger,
			SpecificationLoader specificationLoader, IProfilingMonitor profilingMonitor, ILockProvider lockProvider,
			File tempDirectory, InstanceConfiguration instanceConfiguration, Consumer<String> progressListener) {
		// Nothing is checked. Every field stays null until the scheduler calls init, so no method
		// that uses them may run before it.
		this.jobDescriptor = jobDescriptor;
		this.indexLayer = indexLayer;
		this.logger = logger;
		this.specificationLoader = specificationLoader;
		this.profilingMonitor = profilingMonitor;
		this.lockProvider = lockProvider;
		this.tempDirectory = tempDirectory;
		this.instanceConfiguration = instanceConfiguration;
		this.progressListener = progressListener;
	}

	/** Runs the trigger. */
	public abstract void execute() throws SolmeRioException;

	/** Returns the logger of the run. */
	public ILogger getLogger() {
		return logger;
	}

	/** Returns the logger of the run with its full interface. */
	protected ISolmeRioLogger getSolmeRioLogger() {
		return logger;
	}

	/** Passes a message on the progress of the run to the scheduler. */
	protected void reportProgress(String message) {
		// Throws NullPointerException if init was given no listener.
		progressListener.accept(message);
	}

	/** @see #indexLayer */
	public IndexLayer getIndexLayer() {
		return indexLayer;
	}

	/** Returns the ID of the project the trigger runs for; {@code null} outside projects. */
	public String getProjectId() {
		// The project ID is the project name carried by the job descriptor. Triggers that run
		// outside a project get null here.
		return jobDescriptor.getProjectName();
	}

	/** Returns the alias (readable name) of the project the trigger runs for. */
	public String getProjectAlias() throws StorageException {
		// Looks up the project index on each call, so it can throw StorageException even when the
		// ID is known.
		return ProjectUtils.resolveProjectAlias(getProjectId(), indexLayer.openProjectIndex());
	}

	/** Returns the name of the default branch of the project; {@code null} if it is not known yet. */
	public String getDefaultBranchName() throws StorageException {
		// Goes through the project storage system of getProjectId(), so it only applies to
		// triggers that run for a project.
		return openProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
	}

	/** Opens the global storage system. */
	protected SchemaAwareStorageSystem openGlobalStorageSystem() throws StorageException {
		return indexLayer.openGlobalStorageSystem();
	}

	/** Opens a global index. */
	protected <T> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return indexLayer.openGlobalIndex(indexClass);
	}

	/** Opens the storage system of the project the trigger runs for. */
	protected CommitResolvingStorageSystem openProjectStorageSystem() throws StorageException {
		// Opens the storage for whatever getProjectId() returns, including null for a job without
		// a project.
		return indexLayer.openProjectStorageSystem(getProjectId());
	}

	/** Returns which triggers may run at the same time as this one. */
	public ETriggerConcurrency getConcurrency() {
		// Default for all triggers. Subclasses override it to allow or forbid parallel runs.
		return ETriggerConcurrency.OUTPUT_ISOLATED;
	}

	/** Returns the expected cost of a run. */
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.NORMAL;
	}

	/** Returns the names of the stores the trigger reads at the analysed commit; none by default. */
	public Set<String> getReadStores() {
		return Collections.emptySet();
	}

	/** Returns the names of the stores the trigger reads as of the previous commit; none by default. */
	public Set<String> getReadOnlyPreviousStores() {
		return Collections.emptySet();
	}

	/**
	 * Returns the names of the stores the trigger writes, including those written by triggers it
	 * starts; none by default.
	 */
	public Set<String> getTransitiveWriteStores() {
		return Collections.emptySet();
	}

	/** Returns whether runs of the trigger may conflict with other jobs, which is so if it writes stores. */
	public boolean canCauseSchedulingConflicts() {
		// Derived from getTransitiveWriteStores, so overriding that method is enough. A trigger
		// writing {"x"} returns true, and one writing nothing returns false.
		return !getTransitiveWriteStores().isEmpty();
	}
}
