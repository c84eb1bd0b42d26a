package org.solmerio.lib.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers for running external processes and collecting their output.
 */
public final class ProcessUtils {

	/** The executable of the .NET runtime. */
	private static final String DOTNET_EXECUTABLE = "dotnet";

	private ProcessUtils() {
		// static helpers only
	}

	/** The result of running a process. */
	public static class ExecutionResult {

		/** The standard output. */
		private final String stdout;

		/** The error output. */
		private final String stderr;

		/** The exit code, or -1 if the process was killed after a timeout. */
		private final int returnCode;

		/** Whether the process ended by itself (and not by timeout). */
		private final boolean normalTermination;

		/** Constructor. */
		public ExecutionResult(String stdout, String stderr, int returnCode, boolean normalTermination) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.returnCode = returnCode;
			this.normalTermination = normalTermination;
		}

		/** Returns the standard output. */
		public String getStdout() {
			return stdout;
		}

		/** Returns the error output. */
		public String getStderr() {
			return stderr;
		}

		/** Returns the exit code, or -1 if the process was killed after a timeout. */
		public int getReturnCode() {
			return returnCode;
		}

		/** Returns whether the process ended by itself (and not by timeout). */
		public boolean isNormalTermination() {
			return normalTermination;
		}
	}

	/** Runs the command (executable and arguments) and waits for it to end. */
	public static ExecutionResult execute(String[] command) throws IOException {
		return execute(new ProcessBuilder(command));
	}

	/** Runs the command with the .NET runtime and waits for it to end. */
	public static ExecutionResult executeDotNet(String[] command) throws IOException {
		List<String> fullCommand = new ArrayList<>();
		// dotnet must be on the path; the given command elements become its arguments.
		fullCommand.add(DOTNET_EXECUTABLE);
		fullCommand.addAll(Arrays.asList(command));
		return execute(new ProcessBuilder(fullCommand));
	}

	/** Runs the process and waits for it to end. */
	public static ExecutionResult execute(ProcessBuilder builder) throws IOException {
		return execute(builder, null);
	}

	/** Runs the process with the given text (UTF-8) as standard input (none for null) and waits for it to end. */
	public static ExecutionResult execute(ProcessBuilder builder, String input) throws IOException {
		// A negative timeout means wait without limit.
		return execute(builder, input, -1);
	}

	/**
	 * Runs the process with the given input (none for null) and waits for it to end, at most the given number
	 * of seconds (no limit if negative). A process exceeding the limit is killed.
	 */
	public static ExecutionResult execute(ProcessBuilder builder, String input, int timeoutSeconds)
			throws IOException {
		Process process = builder.start();
		// Both outputs are drained in the background before input is written or the wait starts;
		// otherwise a process filling one pipe would block while this thread waits.
		CompletableFuture<String> stdout = readAsync(process.getInputStream());
		CompletableFuture<String> stderr = readAsync(process.getErrorStream());
		// Standard input is closed even without input, so the process sees end of file instead of
		// waiting for more.
		try (OutputStream stdin = process.getOutputStream()) {
			if (input != null) {
				stdin.write(input.getBytes(StandardCharsets.UTF_8));
			}
		}
		try {
			// Without a limit, waitFor only returns after the process has ended.
			boolean terminated = true;
			if (timeoutSeconds < 0) {
				process.waitFor();
			} else {
				terminated = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
			}
			if (!terminated) {
				process.destroyForcibly();
				// Waiting after the kill lets the pipes close, so the readers reach end of stream
				// and the get calls below return.
				process.waitFor();
			}
			// exitValue is only valid after the process has ended; a killed process reports -1,
			// not the exit code of the kill.
			int returnCode = terminated ? process.exitValue() : -1;
			// The get calls block until both readers are done; a killed process leaves only the
			// output written before the kill.
			return new ExecutionResult(stdout.get(), stderr.get(), returnCode, terminated);
		} catch (InterruptedException e) {
			process.destroyForcibly();
			// The interrupt flag is restored so callers still see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for process " + builder.command(), e);
		} catch (ExecutionException e) {
			// The cause is the IllegalStateException thrown in readAsync, which wraps the
			// IOException.
			throw new IOException("Could not read output of process " + builder.command(), e.getCause());
		}
	}

	/**
	 * Runs the process like {@link #execute(ProcessBuilder, String, int)}, but throws the exception created
	 * by the factory if the process cannot be run, times out or ends with a non-zero exit code.
	 */
	public static <X extends Exception> ExecutionResult executeOrThrow(ProcessBuilder builder, String input,
			int timeoutSeconds, BiFunction<String, Throwable, X> exceptionFactory) throws X {
		ExecutionResult result;
		try {
			result = execute(builder, input, timeoutSeconds);
		} catch (IOException e) {
			throw exceptionFactory.apply("Could not execute " + builder.command() + ": " + e.getMessage(), e);
		}
		if (!result.isNormalTermination()) {
			// Only reachable with a non-negative timeout, so the message shows a real limit.
			throw exceptionFactory.apply(
					"Process " + builder.command() + " did not end within " + timeoutSeconds + " seconds.", null);
		}
		if (result.getReturnCode() != 0) {
			throw exceptionFactory.apply("Process " + builder.command() + " ended with exit code "
					+ result.getReturnCode() + ": " + result.getStderr(), null);
		}
		return result;
	}

	/** Reads the stream to its end in the background (so that the process cannot block on full buffers). */
	private static CompletableFuture<String> readAsync(InputStream stream) {
		// Runs in the common fork-join pool; the stream is closed once it is read.
		return CompletableFuture.supplyAsync(() -> {
			try (InputStream input = stream) {
				return IOUtils.toString(input, StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new IllegalStateException("Could not read process output.", e);
			}
		});
	}
}
