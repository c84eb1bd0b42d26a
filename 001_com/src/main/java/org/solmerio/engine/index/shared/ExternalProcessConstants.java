package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Constants for the artifacts of external process steps, which are stored below the non-code root path. */
public class ExternalProcessConstants {

	/** Name of the path for process artifacts. */
	public static final String PROCESS_PATH_NAME = UniformPath.EType.NON_CODE.getPrefix();

	/** Prefix of all process artifacts. */
	public static final String PROCESS_PATH_PREFIX = PROCESS_PATH_NAME + "/";
}
