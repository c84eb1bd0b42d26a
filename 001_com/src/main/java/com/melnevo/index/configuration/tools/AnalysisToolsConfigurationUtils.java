package com.melnevo.index.configuration.tools;

import java.io.File;
import java.io.IOException;
import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/** Provides helper methods for analysis tool configurations */
public class AnalysisToolsConfigurationUtils {

	/**
	 * Checks that the given program can be executed with "--version" and that the
	 * result satisfies the given {@link Predicate}. Throws a
	 * {@link ProjectConfigurationException} otherwise.
	 */
	static protected void checkProgramAvailability(String executableName, String userSuppliedPath,
			Predicate<ProcessUtils.ExecutionResult> availabilityPredicate, boolean needsCmdSuffixIfWindows,
			boolean isDotNetTool) throws ProjectConfigurationException {
		// On Windows, command-line wrappers such as Node.js tools need the ".cmd" suffix to be
		// found on the PATH; a user-supplied path is used exactly as given.
		String toolPath = executableName;
		if (needsCmdSuffixIfWindows) {
			toolPath = appendCmdSuffixIfWindows(toolPath);
		}

		// A non-empty user path replaces the default name and must point to an existing file. A
		// null or empty path falls back to the plain executable name.
		if (!StringUtils.isEmpty(userSuppliedPath)) {
			toolPath = userSuppliedPath;
			if (!new File(userSuppliedPath).exists()) {
				throw new ProjectConfigurationException(executableName + " not found under path: " + userSuppliedPath);
			}
		}

		try {
			// Only "--version" is passed, so the check just tests that the tool starts; it does
			// not validate a configuration.
			String[] pathAndArgument = { toolPath, "--version" };
			ProcessUtils.ExecutionResult result;
			if (isDotNetTool) {
				// .NET tools are executed via dotnet
				result = ProcessUtils.executeDotNet(pathAndArgument);
			} else {
				result = ProcessUtils.execute(pathAndArgument);
			}

			// The caller's predicate decides success, for example a required exit code of 0 or
			// empty stderr.
			if (!availabilityPredicate.test(result)) {
				throw new ProjectConfigurationException(
						"Could not execute " + executableName + " (using path " + toolPath + ")");
			}
		} catch (IOException e) {
			// An IOException, for example when the executable cannot be started, is wrapped with
			// the same message plus its cause.
			throw new ProjectConfigurationException(
					"Could not execute " + executableName + " (using path " + toolPath + "): " + e.getMessage(), e);
		}
	}

	/**
	 * Appends a .cmd to windows executables, if the platform is windows and the
	 * filename does not end with .cmd;
	 */
	static public String appendCmdSuffixIfWindows(String executable) {
		// The comparison ignores case, so "eslint.CMD" is left unchanged and does not become
		// "eslint.CMD.cmd".
		if (SystemUtils.isWindows() && !executable.toLowerCase().endsWith(".cmd")) {
			return executable + ".cmd";
		}
		return executable;
	}
}
