package org.solmerio.lib.commons.graph;

import java.io.File;
import java.io.IOException;

import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Renders graphs in the dot language with the Graphviz "dot" executable, which must be on the path.
 */
public class GraphvizGenerator {

	/** The name of the Graphviz executable. */
	private static final String DOT_EXECUTABLE = "dot";

	/**
	 * Renders the dot description to the file in the given format.
	 *
	 * @throws IOException
	 *             if the dot executable cannot be run
	 * @throws GraphvizException
	 *             if dot reports an error
	 */
	public void generateFile(String dotDescription, File outputFile, EGraphvizOutputFormat format)
			throws IOException, GraphvizException {
		// Arguments go to dot one by one without a shell, so an output path with spaces needs no
		// quoting.
		ProcessBuilder builder = new ProcessBuilder(DOT_EXECUTABLE, "-T" + format.getFormatName(), "-o",
				outputFile.getAbsolutePath());
		// The description is fed to dot's standard input, with no time limit.
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder, dotDescription);
		// Only the exit code decides failure; dot's standard error is put into the message.
		if (result.getReturnCode() != 0) {
			throw new GraphvizException(
					"Graphviz ended with exit code " + result.getReturnCode() + ": " + result.getStderr());
		}
	}
}
