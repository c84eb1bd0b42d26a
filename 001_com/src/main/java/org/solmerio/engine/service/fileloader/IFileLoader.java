package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/** Interface for file loader services. */
public interface IFileLoader {

	/** Loads a file from the given index layer and returns a local path to it. */
	String loadFile(File indexLayerFolder, IndexLayer index, SpecificationLoader specificationLoader,
			ILockProvider lockProvider) throws IOException;

}
