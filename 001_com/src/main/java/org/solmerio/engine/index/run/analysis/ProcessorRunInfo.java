package org.solmerio.engine.index.run.analysis;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.Log4JILoggerAdapter;
import org.solmerio.engine.index.run.worker.JobWorker;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * The services the engine offers a processor while it runs: its name, a logger that counts the
 * warnings and errors, temporary files, profiling and the request to be run again later.
 */
public class ProcessorRunInfo implements ISolmeRioProcessorInfo {

	/** The name of the trigger run. */
	private final String name;

	/** Directory of the temporary files. */
	private final File tempDirectory;

	/** The logger, counting warnings and errors. */
	private final CountingLogger logger;

	/** The registered shutdown hooks. */
	private final List<IShutdownHook> shutdownHooks = new ArrayList<>();

	/** Measures the sections of the run. */
	private final IProfilingMonitor profilingMonitor = new JobWorker.LoggingProfilingMonitor();

	/** Whether the processor asked to be run again later. */
	private boolean rescheduleRequested;

	/** Constructor. */
	public ProcessorRunInfo(String name, Class<?> processorClass, File tempDirectory) {
		this.name = name;
		this.tempDirectory = tempDirectory;
		this.logger = new CountingLogger(processorClass);
	}

	@Override
	public void registerShutdownHook(IShutdownHook shutdownHook, boolean processesLog) {
		shutdownHooks.add(shutdownHook);
	}

	@Override
	public CanonicalFile getTempFile(String prefix, String suffix) {
		try {
			// a new name that does not exist yet: the processors make a directory of it or let a tool write it (the
			// .NET tools' runners give no prefix, File.createTempFile wants three characters at least)
			File file = File.createTempFile(StringUtils.rightPad(prefix, 3, '_'), suffix, tempDirectory);
			Files.delete(file.toPath());
			return new CanonicalFile(file);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create temporary file in " + tempDirectory, e);
		}
	}

	@Override
	public IProfilingMonitor getProfilingMonitor() {
		return profilingMonitor;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ISolmeRioLogger getLogger() {
		return logger;
	}

	@Override
	public void setRescheduleRequested() {
		rescheduleRequested = true;
	}

	/** @see #rescheduleRequested */
	public boolean isRescheduleRequested() {
		return rescheduleRequested;
	}

	/** Returns the number of errors logged. */
	public int getErrorCount() {
		return logger.errors;
	}

	/** Returns the number of warnings logged. */
	public int getWarningCount() {
		return logger.warnings;
	}

	/** Logs to the Log4j logger of the processor class and counts warnings and errors. */
	private static class CountingLogger extends Log4JILoggerAdapter {

		/** Number of warnings. */
		private int warnings;

		/** Number of errors. */
		private int errors;

		/** Constructor. */
		private CountingLogger(Class<?> processorClass) {
			super(LogManager.getLogger(processorClass));
		}

		@Override
		public void warn(Object message) {
			warnings++;
			super.warn(message);
		}

		@Override
		public void warn(Object message, Throwable throwable) {
			warnings++;
			super.warn(message, throwable);
		}

		@Override
		public void error(Object message) {
			errors++;
			super.error(message);
		}

		@Override
		public void error(Object message, Throwable throwable) {
			errors++;
			super.error(message, throwable);
		}
	}
}
