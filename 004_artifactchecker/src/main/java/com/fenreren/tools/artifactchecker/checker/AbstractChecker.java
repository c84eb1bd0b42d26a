package com.fenreren.tools.artifactchecker.checker;

import com.fenreren.tools.artifactchecker.ArtifactChecker;
import com.fenreren.tools.artifactchecker.Checker;
import com.fenreren.tools.artifactchecker.CheckerException;

import com.fenreren.tools.ivy.IvyEngine;
import com.fenreren.tools.ivy.IvyEngineException;

import java.io.File;

import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;

/**
 * Base of the checkers: logs the run and hands the check on to {@link #doValidate}.
 */
public abstract class AbstractChecker implements Checker {

	/** the artifact checker running this checker, set before validation. */
	private ArtifactChecker artifactChecker;

	/**
	 * @return the artifact checker running this checker, or null outside a run
	 */
	public ArtifactChecker getArtifactChecker() {
		// Null until setArtifactChecker is called.
		return artifactChecker;
	}

	public void setArtifactChecker(ArtifactChecker artifactChecker) {
		this.artifactChecker = artifactChecker;
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.Checker#validate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.io.File)
	 */
	@Override
	public void validate(String organisation, String module, String branch, String revConstraint, String revision, File artifactFolder) throws CheckerException {
		// The "passed" line is logged only when doValidate returns normally. A CheckerException
		// skips it and goes to the caller.
		ArtifactChecker.getLogger().info(String.format("[>] Running checker %s", getName()));
		doValidate(organisation, module, branch, revConstraint, revision, artifactFolder);
		ArtifactChecker.getLogger().info(String.format("[+] Checker %s passed", getName()));
	}

	/**
	 * Checks the module whose artifacts are in the given folder.
	 *
	 * @throws CheckerException
	 *             holding one message per fault found
	 */
	protected abstract void doValidate(String organisation, String module, String branch, String revConstraint, String revision, File artifactFolder) throws CheckerException;

	/**
	 * Reads the Ivy descriptor of the given module revision from the repository.
	 *
	 * @throws CheckerException
	 *             when the settings cannot be loaded or the module is not found
	 */
	protected ModuleDescriptor getModuleDescriptor(String organisation, String module, String branch, String revision) throws CheckerException {
		// Built before the try so it is available for the not-found message.
		final ModuleRevisionId mrid = IvyEngine.getIvyEngine().getModuleRevisionId(organisation, module, branch, revision);
		try {
			// The settings are loaded before each lookup, so findRevision searches the configured
			// repositories.
			ArtifactChecker.loadIvySettings();
			final ModuleDescriptor md = IvyEngine.getIvyEngine().findRevision(mrid);
			// A null descriptor means the revision was not found, and it is reported as a fault.
			if (md == null) {
				throw new CheckerException(String.format("Cannot find the descriptor of %s", mrid));
			}
			return md;
		} catch (IvyEngineException e) {
			// Only the message of the IvyEngineException is kept.
			throw new CheckerException(e.getMessage());
		}
	}
}
