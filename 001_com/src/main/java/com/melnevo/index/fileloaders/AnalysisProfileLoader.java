/*
 * Loads analysis profile files with the tsanalysisprofile extension: the base class reads the
 * file's bytes and hands them to createConfiguration, which creates the profile from them using
 * the analysis profile index, the specification loader and the global storage system.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/** File loader for {@link AnalysisProfile} files. */
public class AnalysisProfileLoader extends BinaryConfigurationLoaderBase {

	/** File name extension (without leading '.') */
	public static final String EXTENSION = "tsanalysisprofile";

	@Override
	protected void createConfiguration(IndexLayer indexLayer, SpecificationLoader specificationLoader, byte[] fileContent)
			throws StorageException, ServiceException {
		// Storage and service failures are not caught here; the base class turns them into an
		// IOException.
		AnalysisProfileIndex analysisProfileIndex = indexLayer.openAnalysisProfileIndex();

		AnalysisProfileUtils.createAnalysisProfile(fileContent, analysisProfileIndex, specificationLoader,
				indexLayer.openGlobalStorageSystem());
	}

}
