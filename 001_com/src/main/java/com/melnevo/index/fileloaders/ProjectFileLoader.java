/*
 * Creates a project from a tsproject file: the file is read as text, parsed from XML into a
 * ProjectConfiguration checked against the current project configuration version, and handed to a
 * ProjectCreator bound to the given index layer and specification loader. On success a message
 * naming the file is returned.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javax.ws.rs.InternalServerErrorException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Loads projects from a .tsproject file. */
public class ProjectFileLoader implements IFileLoader {

	/** File name extension (without leading '.') */
	public static final String EXTENSION = "tsproject";

	@Override
	public String loadFile(File file, IndexLayer indexLayer, SpecificationLoader specificationLoader,
			ILockProvider lockProvider) throws IOException {
		// A read failure throws IOException here, before the try block, so it reaches the caller
		// unwrapped.
		String projectFile = FileSystemUtils.readFile(file);
		try {
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(projectFile,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
			// The creator is given BACKUP as the initialization reason and an empty Optional as
			// its third argument.
			ProjectCreator projectCreator = new ProjectCreator(indexLayer, specificationLoader, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.BACKUP);
			projectCreator.createProject(projectConfiguration);
		} catch (InternalServerErrorException | StorageException | TriggerCompilationException
				| ProjectConfigurationException e) {
			// Parsing, storage, trigger compilation and project configuration errors all become
			// one IOException that names the file and keeps the original exception as cause.
			throw new IOException("Failed to load project from file: " + file, e);
		}
		return "Successfully loaded: " + file;
	}
}
