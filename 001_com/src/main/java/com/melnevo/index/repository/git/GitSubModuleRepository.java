package com.melnevo.index.repository.git;

import java.io.File;
import java.net.URI;

import org.solmerio.engine.index.shared.GitUtils;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.lib.Repository;

/**
 * Represents a sub-module of a {@link GitRepositoryBase}. A sub-module is stored below a different root directory
 * ({@link #SUB_MODULE_PATH_PREFIX}) within the project's working directory.
 */
public class GitSubModuleRepository extends GitRepositoryBase {

    /** The prefix of the path in the working directory where sub-modules are cloned to. */
    private static final String SUB_MODULE_PATH_PREFIX = "__submodules";

    /** Creates a new instance. */
    public GitSubModuleRepository(GitRepositoryConnection connection, URI location) throws RepositoryException {
        super(connection, location);
    }

    @Override
    public File getLocalDirectory() {
        // The clone location is derived from the URL, so each distinct sub-module URL gets its own
        // directory.
        String path = getSafeCloneLocationPath(location);
        // Sub-modules live under the project directory but below a separate prefix, apart from
        // top-level clones.
        String submodulePath =
                connection.getWorkingDirectory() + File.separator + connection.getProjectId() + File.separator
                        + SUB_MODULE_PATH_PREFIX + File.separator + path;
        // Reserved file names in the path are escaped so the directory can be created on every
        // platform.
        return FileSystemUtils.escapeReservedFileNames(new File(submodulePath));
    }

    @Override
    protected ISubModuleRegistry createSubModuleRegistry() {
        return new RecursiveSubModuleRegistry(this);
    }

    @Override
    protected Repository setUpFileRepository() throws RepositoryException {
        // Clones into the computed directory using the parent connection's credentials, so
        // sub-modules must be reachable with them.
        return GitUtils.cloneAndSetUpRepository(getLocalDirectory(), location, connection.getCredentials());
    }
}
