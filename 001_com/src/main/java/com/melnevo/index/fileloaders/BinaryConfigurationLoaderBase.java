/*
 * Gives binary configuration loaders one shared loadFile: it reads the whole file into memory as
 * bytes, passes them with the index layer and specification loader to the subclass hook
 * createConfiguration, and on success returns a message naming the file.
 */
package com.melnevo.index.fileloaders;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Base class to simplify loading binary configuration files. */
public abstract class BinaryConfigurationLoaderBase implements IFileLoader {

	/** {@inheritDoc} */
	@Override
	public String loadFile(File file, IndexLayer indexLayer, SpecificationLoader specificationLoader,
			ILockProvider lockProvider) throws IOException {
		try {
			// A read failure throws IOException straight from here, without the wrapping below.
			byte[] fileContent = FileSystemUtils.readFileBinary(file);
			createConfiguration(indexLayer, specificationLoader, fileContent);
		} catch (StorageException | ServiceException e) {
			// Storage and service failures are rewrapped so callers only see the IOException that
			// loadFile declares, with the original exception kept as cause and its message
			// appended.
			throw new IOException("Failed loading configuration:" + e.getMessage(), e);
		}
		return "Successfully loaded: " + file;
	}

	/**
	 * Interprets the given bytes and creates a configuration from them
	 */
	protected abstract void createConfiguration(IndexLayer indexLayer, SpecificationLoader specificationLoader,
			byte[] fileContent) throws StorageException, ServiceException;

}
