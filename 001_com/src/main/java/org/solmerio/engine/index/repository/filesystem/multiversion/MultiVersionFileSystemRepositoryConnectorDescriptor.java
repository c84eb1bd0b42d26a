package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;

/**
 * Descriptor of the connector for multi-version file system repositories: a directory with one sub-directory per
 * revision (see {@link MultiVersionFileSystemCommit} for their names).
 */
public class MultiVersionFileSystemRepositoryConnectorDescriptor extends RepositoryConnectorDescriptorBase {

	/** The default name of the default branch. */
	public static final String DEFAULT_BRANCH_NAME = "master";

	/** The directory with the revision directories. */
	@ConfigExposed(name = "Input directory", description = "The directory that contains one sub-directory per revision, named [branch@]timestamp.")
	protected String inputDirectory;

	/** Constructor. */
	public MultiVersionFileSystemRepositoryConnectorDescriptor() {
		// Passes the connector type and the branch that commits without a branch prefix in their
		// directory name are assigned to.
		super(ERepositoryConnector.MULTI_VERSION_FILE_SYSTEM, DEFAULT_BRANCH_NAME);
	}

	/**
	 * Returns the names of the revision directories (the visible sub-directories) of the input directory in
	 * lexicographic order, or an empty list if the input directory does not exist.
	 */
	public static List<String> getRevisionDirectoryNames(File inputDirectory) {
		List<String> names = new ArrayList<>();
		File[] children = inputDirectory.listFiles();
		// listFiles returns null if the path does not exist, is no directory or cannot be read;
		// all of these count as having no revisions.
		if (children == null) {
			return names;
		}
		for (File child : children) {
			// Plain files and hidden entries (names starting with ".") are not revisions.
			if (child.isDirectory() && !child.getName().startsWith(".")) {
				names.add(child.getName());
			}
		}
		// listFiles guarantees no order, so sorting makes the result the same on every file
		// system.
		Collections.sort(names);
		return names;
	}

	@Override
	public String getRepositoryUrl() {
		return inputDirectory;
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return MultiVersionFileSystemChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return MultiVersionFileSystemContentUpdater.class.getName();
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		// The check must come before the parameter is added, so that an empty directory never
		// reaches the trigger.
		checkNotEmpty(inputDirectory, "Input directory");
		trigger.addBlockParameter("input-directory.value", inputDirectory);
	}

	/** Additionally checks that the input directory exists. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The null check comes first because new File(null) throws a NullPointerException.
		if (inputDirectory == null || !new File(inputDirectory).isDirectory()) {
			throw new ConnectorValidationException("The input directory " + inputDirectory + " does not exist.");
		}
	}
}
