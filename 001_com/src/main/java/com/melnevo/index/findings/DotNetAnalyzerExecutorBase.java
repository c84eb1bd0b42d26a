package com.melnevo.index.findings;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.dotnet.DotnetExecutorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Common base for .NET analyzers that write input files to disk and run a tool producing a text
 * report.
 */
public abstract class DotNetAnalyzerExecutorBase extends DotnetExecutorBase {
	/** To write source code to disk */
	protected final FileToDiskWriter fileToDiskWriter;
	/** Elements containing the content to analyze */
	protected final Set<TokenElementInfo> input = new HashSet<>();

	/**
	 * Input is copied into a set, so duplicate elements are written and analyzed once.
	 */
	public DotNetAnalyzerExecutorBase(ISolmeRioProcessorInfo processorInfo, Collection<TokenElementInfo> input,
			FileToDiskWriter fileToDiskWriter) {
		init(processorInfo);
		this.input.addAll(input);
		this.fileToDiskWriter = fileToDiskWriter;
		// The output file name is taken from the subclass during construction, so that method must
		// not rely on subclass fields.
		outputFile = processorInfo.getTempFile("", getTemporaryOutputFileName());
	}

	/** Write the content to analyze on disk */
	protected CanonicalFile writeFilesListing(String analyzerName) throws IOException {
		PairList<String, String> uniformPathsAndContents = new PairList<>();
		for (TokenElementInfo element : input) {
			uniformPathsAndContents.add(element.getUniformPath(), element.getText());
		}

		// Returned names, not uniform paths, are what the listing contains.
		List<String> fileNames = fileToDiskWriter.writeFilesToTemporaryLocation(uniformPathsAndContents);

		getLogger().info("Analyzing " + fileNames.size() + " source files with " + analyzerName);
		// The listing file holds one written file name per line and is handed to the tool.
		CanonicalFile sources = getProcessorInfo().getTempFile("sources", ".lst");
		FileSystemUtils.writeLines(sources, fileNames);

		return sources;
	}

	protected String analyzeFiles() throws SolmeRioException {
		// With no input the tool is never started and the subclass' empty report is returned.
		if (input.isEmpty()) {
			return getEmptyReport();
		}
		try {
			return analyzeFilesUnsafe();
		} catch (IOException e) {
			// Wraps I/O failures and includes the full command line in the message.
			throw new SolmeRioException(
					"I/O Error while executing Dotnet Tool " + getCommand().stream()
							.collect(Collectors.joining(" ")),
					e);

		}
	}

	abstract String analyzeFilesUnsafe() throws IOException, SolmeRioException;

	/** Get the name of the temporary file to which the reports will be written */
	abstract String getTemporaryOutputFileName();

	/** Get the report content for the case in which we had no data to analyze */
	abstract String getEmptyReport();
}
