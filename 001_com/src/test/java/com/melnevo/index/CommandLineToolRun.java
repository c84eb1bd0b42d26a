package com.melnevo.index;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the main method of a command-line tool in a JVM of its own, as its users start it (the tools end with
 * System.exit), and keeps its exit code and output.
 */
public class CommandLineToolRun {

	/** The exit code of the tool. */
	public final int exitCode;

	/** What the tool printed to standard output. */
	public final String output;

	/** What the tool printed to standard error. */
	public final String errorOutput;

	private CommandLineToolRun(int exitCode, String output, String errorOutput) {
		this.exitCode = exitCode;
		this.output = output;
		this.errorOutput = errorOutput;
	}

	/** Runs the main class with the given arguments in the working directory, on the test's own class path. */
	public static CommandLineToolRun run(File workingDirectory, String mainClass, String... arguments)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(), "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(arguments));
		File stdout = File.createTempFile("tool", ".out", workingDirectory);
		File stderr = File.createTempFile("tool", ".err", workingDirectory);
		Process process = new ProcessBuilder(command).directory(workingDirectory).redirectOutput(stdout)
				.redirectError(stderr).start();
		if (!process.waitFor(2, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			throw new AssertionError(mainClass + " did not end within two minutes");
		}
		return new CommandLineToolRun(process.exitValue(),
				new String(Files.readAllBytes(stdout.toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(stderr.toPath()), StandardCharsets.UTF_8));
	}
}
