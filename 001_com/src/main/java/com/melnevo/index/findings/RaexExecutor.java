/*
 * Runs RAËX through the dotnet executor base. process sets the executable and calls analyzeFiles.
 * On empty input, analyzeFiles returns the empty report; otherwise analyzeFilesUnsafe writes a
 * listing of the sources, runs "analyze -o <output> <listing>", and returns the report text with
 * the temporary directory prefix removed.
 */
package com.melnevo.index.findings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Executes RAËX.
 */
public class RaexExecutor extends DotNetAnalyzerExecutorBase {

	/** Path to the RAEX executable. */
	private final String raexExePath;

	/** Constructor. */
	public RaexExecutor(ISolmeRioProcessorInfo processorInfo, String raexExePath, Collection<TokenElementInfo> input,
						FileToDiskWriter fileToDiskWriter) {
		super(processorInfo, input, fileToDiskWriter);
		this.raexExePath = raexExePath;
	}

	@Override
	public String process() throws SolmeRioException {
		// Must precede analyzeFiles, since execute runs whatever executable is set here.
		setExecutable(raexExePath);

		return analyzeFiles();
	}

	@Override
	protected String analyzeFilesUnsafe() throws IOException, SolmeRioException {
		List<String> arguments = new ArrayList<>();

		arguments.add("analyze");
		arguments.add("-o");
		// The tool writes its report to outputFile, which the base constructor creates from
		// getTemporaryOutputFileName.
		arguments.add(outputFile.getCanonicalPath());

		// The name is used only in the log line.
		CanonicalFile sources = writeFilesListing("RA\u00cbX");
		arguments.add(sources.getCanonicalPath());

		execute(arguments);

		// RAEX reports the full path to the file, so we have to remove the temporary directory location
		// to compare the findings with Melnevo
		String reportPathPrefix = fileToDiskWriter.getTempDirectory().getCanonicalPath();
		// For example, with a temp directory of "/tmp/w", every "/tmp/w/src/A.cs" in the report
		// becomes "src/A.cs".
		return FileSystemUtils.readFileUTF8(outputFile).replace(StringUtils.ensureEndsWith(reportPathPrefix, "/"), "");
	}

	@Override
	protected String getTemporaryOutputFileName() {
		return "tmp-raex-result.txt";
	}

	@Override
	protected String getEmptyReport() {
		// Returned without running the tool when input is empty.
		return "";
	}
}
