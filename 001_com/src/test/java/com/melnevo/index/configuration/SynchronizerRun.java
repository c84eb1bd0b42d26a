package com.melnevo.index.configuration;

import eu.cqse.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.Log4JILoggerAdapter;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Runs a findings synchronizer as the engine does after a file was added: the file is in the content
 * index (and in the path lookup), the indices are in memory, and temporary files go to the given folder.
 */
class SynchronizerRun {

	/** The content index, holding the added file. */
	final TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());

	/** The index that the synchronizer writes its findings to. */
	private final FindingsIndex findingsIndex = new FindingsIndex(new InMemoryStore());

	/** The file that is analyzed. */
	private final TokenElementInfo element;

	/** Constructor. */
	SynchronizerRun(String uniformPath, ELanguage language, String text) throws Exception {
		element = TokenElementInfo.createWithLocalPreprocessing(uniformPath, language, text);
		contentIndex.setValue(uniformPath, element);
	}

	/** Runs the synchronizer (its own parameters set by the caller) and returns the findings in the partition. */
	List<IndexFinding> run(FindingsSynchronizerBase synchronizer, String partition, File tempDirectory)
			throws Exception {
		String uniformPath = element.getUniformPath();
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		pathLookupIndex.setValue(new File(uniformPath).getName().toLowerCase(), new ArrayList<>(List.of(uniformPath)));
		synchronizer.contentIndex = contentIndex;
		synchronizer.contentDelta = new KeyDelta(List.of(new StorageKey(uniformPath)), List.of());
		synchronizer.findingsIndex = findingsIndex;
		synchronizer.findingsSchemaIndex = new FindingsSchemaIndex(new InMemoryStore());
		synchronizer.pathLookupIndex = pathLookupIndex;
		synchronizer.init(new TestProcessorInfo(synchronizer.getClass().getSimpleName(), tempDirectory));
		synchronizer.process();
		return findingsIndex.getFindings(partition, uniformPath);
	}

	/** Returns the group names (rule ids) of the findings. */
	static List<String> groups(List<IndexFinding> findings) {
		return findings.stream().map(IndexFinding::getGroupName).distinct().sorted().toList();
	}

	/** Processor info whose temporary files lie in one folder. */
	private static class TestProcessorInfo implements ISolmeRioProcessorInfo {

		/** The name of the processor. */
		private final String name;

		/** The folder of the temporary files. */
		private final File tempDirectory;

		/** Constructor. */
		TestProcessorInfo(String name, File tempDirectory) {
			this.name = name;
			this.tempDirectory = tempDirectory;
		}

		/** {@inheritDoc} */
		@Override
		public void registerShutdownHook(IShutdownHook shutdownHook, boolean processesLog) {
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		public CanonicalFile getTempFile(String prefix, String suffix) {
			try {
				File file = Files.createTempFile(tempDirectory.toPath(), prefix, suffix).toFile();
				Files.delete(file.toPath());
				return new CanonicalFile(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		/** {@inheritDoc} */
		@Override
		public IProfilingMonitor getProfilingMonitor() {
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		public String getName() {
			return name;
		}

		/** {@inheritDoc} */
		@Override
		public ISolmeRioLogger getLogger() {
			return new Log4JILoggerAdapter(LogManager.getLogger(name));
		}

		/** {@inheritDoc} */
		@Override
		public void setRescheduleRequested() {
			throw new UnsupportedOperationException();
		}
	}
}
