package com.melnevo.index.findings;

import com.melnevo.index.configuration.tools.AnalysisToolsConfigurationUtils;

import java.io.File;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for executing analysis tools like RuboCop, PMD, FxCop, etc.
 */
public class AnalysisToolExecutionUtils {

	/**
	 * Returns an executable path for a Melnevo analysis tool like RuboCop, FxCop, PMD, etc. Performs checks on
	 * the path and handles windows suffixing.
	 *
	 * @param userSuppliedPath      the path supplied by the user in the instance configuration
	 * @param executableName        the actual tool executable's name (e.g. rubocop, fxcop, pmd)
	 * @param needsCmdSuffixIfWindows whether the tool executable needs a .cmd to be appended to its name if it is
	 *                                executed on Windows (see
	 *                                {@link AnalysisToolsConfigurationUtils#appendCmdSuffixIfWindows(String)})
	 * @param logger                  the logger for logging warnings if the user-supplied path isn't an existing file
	 */
	public static String getExecutablePath(String userSuppliedPath, String executableName,
			boolean needsCmdSuffixIfWindows, ISolmeRioLogger logger) {
		// Falls back to the bare executable name, which relies on the tool being found without a
		// path prefix.
		String executablePath = executableName;
		if (!StringUtils.isEmpty(userSuppliedPath)) {
			// A path that is set but does not exist only logs a warning and keeps the bare name
			// instead of failing.
			if (new File(userSuppliedPath).exists()) {
				executablePath = userSuppliedPath;
			} else {
				logger.warn("The user supplied " + executableName + " path " + userSuppliedPath
						+ " does not exist. Trying " + executableName + " without any path prefix instead");
			}
		}
		if (!needsCmdSuffixIfWindows) {
			return executablePath;
		}
		// The suffix is applied to whichever path was chosen, the user-supplied one or the bare
		// name.
		return AnalysisToolsConfigurationUtils.appendCmdSuffixIfWindows(executablePath);
	}
}
