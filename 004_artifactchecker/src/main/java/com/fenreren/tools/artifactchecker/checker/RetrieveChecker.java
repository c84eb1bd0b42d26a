package com.fenreren.tools.artifactchecker.checker;

import com.fenreren.tools.artifactchecker.ArtifactChecker;
import com.fenreren.tools.artifactchecker.CheckerException;
import com.fenreren.tools.ivy.IvyEngine;
import com.fenreren.tools.ivy.IvyEngineException;
import com.fenreren.tools.ivy.option.IvyRetrieveOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.ivy.core.module.id.ModuleRevisionId;

/**
 * Checks that users can retrieve the module: the module and all its dependencies resolve and
 * their artifacts are copied, into a temporary folder.
 */
public class RetrieveChecker extends AbstractChecker {

	// checker name
	private static final String CHECKER_NAME = "retrieve"; //$NON-NLS-N$

	// temporary folder prefix for the transitive retrieve
	private static final String TEMP_FOLDER_PREFIX = "artifact-checker-retrieve"; //$NON-NLS-N$

	/**
	 * @see com.fenreren.tools.artifactchecker.Checker#getName()
	 */
	@Override
	public String getName() {
		return RetrieveChecker.CHECKER_NAME;
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.Checker#accept(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean accept(String organisation, String module, String branch, String revConstraint) {
		return true;
	}

	/**
	 * @see com.fenreren.tools.artifactchecker.checker.AbstractChecker#doValidate(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.io.File)
	 */
	@Override
	protected void doValidate(String organisation, String module, String branch, String revConstraint, String revision, File artifactFolder) throws CheckerException {
		final ModuleRevisionId mrid = IvyEngine.getIvyEngine().getModuleRevisionId(organisation, module, branch, revision);

		final IvyRetrieveOptions options = new IvyRetrieveOptions();
		// Dependencies are resolved and copied too, so a missing dependency fails this check.
		options.setTransitive(true);
		// Architecture modules are retrieved through the same configurations as the artifact
		// checker uses for them.
		final ArtifactChecker artifactChecker = getArtifactChecker();
		// Otherwise the options keep their default, all public configurations.
		if (artifactChecker != null && ArtifactChecker.isArchitectureModule(organisation, module) && artifactChecker.getArchitectureConfigurations() != null) {
			options.setConfs(artifactChecker.getArchitectureConfigurations());
		}

		File retrieveFolder = null;
		try {
			ArtifactChecker.loadIvySettings();
			// A new folder per run, so files retrieved by other runs never mix in. It is deleted
			// below whether retrieve succeeds or fails.
			retrieveFolder = Files.createTempDirectory(TEMP_FOLDER_PREFIX).toFile();
			IvyEngine.getIvyEngine().retrieve(mrid, retrieveFolder, options);
		} catch (IvyEngineException e) {
			throw new CheckerException(e.getMessage());
		} catch (IOException e) {
			throw new CheckerException("Cannot create a temporary folder: " + e.getMessage());
		} finally {
			// Still null when the folder could not be created, so there is nothing to delete.
			if (retrieveFolder != null) {
				FileUtils.deleteQuietly(retrieveFolder);
			}
		}
	}

}
