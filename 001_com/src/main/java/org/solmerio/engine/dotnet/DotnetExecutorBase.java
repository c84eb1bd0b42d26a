package org.solmerio.engine.dotnet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Base class for processors that run a .NET executable. On systems other than Windows the
 * executable is run with Mono.
 */
public abstract class DotnetExecutorBase extends SolmeRioProcessorBase {

	/** The program that runs .NET executables on systems other than Windows. */
	private static final String MONO = "mono";

	/** The file the tool writes its report to. */
	protected CanonicalFile outputFile;

	/** The path of the executable. */
	private String executable;

	/** The arguments of the last execution. */
	private final List<String> arguments = new ArrayList<>();

	/** Sets the path of the executable. */
	protected void setExecutable(String executable) {
		this.executable = executable;
	}

	/** Returns the command line of the last (or current) execution. */
	protected List<String> getCommand() {
		List<String> command = new ArrayList<>();
		// Mono is prepended everywhere but Windows, e.g. "mono tool.exe /out:x" on Linux and
		// "tool.exe /out:x" on Windows.
		if (!SystemUtils.IS_OS_WINDOWS) {
			command.add(MONO);
		}
		command.add(executable);
		command.addAll(arguments);
		return command;
	}

	/**
	 * Runs the executable with the arguments and waits for it. Its output is logged on debug
	 * level.
	 *
	 * @throws SolmeRioException
	 *             if no executable is set, or the tool ends with an exit code other than 0.
	 */
	protected void execute(List<String> arguments) throws IOException, SolmeRioException {
		if (executable == null) {
			throw new SolmeRioException("No .NET executable set");
		}
		// Stored in the field so that getCommand() gives this execution's command line, also after
		// this method returns.
		this.arguments.clear();
		this.arguments.addAll(arguments);
		List<String> command = getCommand();
		// Standard error is merged into standard output so one read drains both; an unread stream
		// could block the tool on a full buffer.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		Process process = builder.start();
		// Reads until the tool closes its output, so this usually waits for the tool to end before
		// waitFor is reached.
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		int exitCode;
		try {
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			// Stops the tool and restores the interrupt flag so callers still see the
			// interruption.
			process.destroy();
			Thread.currentThread().interrupt();
			throw new SolmeRioException("Interrupted while running " + String.join(" ", command), e);
		}
		getLogger().debug(output);
		if (exitCode != 0) {
			throw new SolmeRioException(
					"Running " + String.join(" ", command) + " failed with exit code " + exitCode + ":\n" + output);
		}
	}
}
