/*
 * Runs the StyleCop command-line executable over a set of token elements and returns its XML
 * report as a string. The constructor checks the optional settings file up front. process extracts
 * the bundled native files, points the executable at StyleCopExecutor.exe in that directory, and
 * then calls the inherited analyzeFiles. analyzeFilesUnsafe builds the arguments, writes a listing
 * of the input files, runs the tool and reads the output file back as UTF-8.
 */
package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.FileToDiskWriter;
import org.solmerio.engine.commons.util.NativeLibUtil;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.dotnet.stylecop.StyleCopRuleManager;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class StyleCopExecutor extends DotNetAnalyzerExecutorBase {

	/**
	 * Null when no settings file was given, and in that case no -s argument is passed to the tool.
	 */
	private final CanonicalFile settings;

	public StyleCopExecutor(ISolmeRioProcessorInfo processorInfo, List<TokenElementInfo> input, FileToDiskWriter fileToDiskWriter,
			String settingsFile) throws SolmeRioException, IOException {
		super(processorInfo, input, fileToDiskWriter);

		if (!StringUtils.isEmpty(settingsFile)) {
			getLogger().info("Using settings file: " + settingsFile);
			settings = new CanonicalFile(settingsFile);
			// A missing or unreadable settings file fails construction, so nothing is run with a
			// bad path.
			if (!settings.isReadableFile()) {
				throw new SolmeRioException("StyleCop settings file " + settings.getCanonicalPath() + " is not a readable file.");
			}
		} else {
			settings = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public String process() throws SolmeRioException {

		File styleCopNatives = NativeLibUtil.extractNativeLibs(StyleCopRuleManager.class, "stylecop-executor");
		// The executable is set here, before analyzeFiles is called, on the directory that
		// extractNativeLibs returned.
		setExecutable(new File(styleCopNatives, "StyleCopExecutor.exe").getAbsolutePath());
		return analyzeFiles();
	}

	/** {@inheritDoc} */
	@Override
	protected String analyzeFilesUnsafe() throws IOException, SolmeRioException {
		List<String> arguments = new ArrayList<>();

		if (settings != null) {
			arguments.add("-s");
			arguments.add(settings.getCanonicalPath());
		}

		arguments.add("-o");
		arguments.add(outputFile.getCanonicalPath());
		arguments.add("-l");
		CanonicalFile sources = writeFilesListing("StyleCop");
		arguments.add(sources.getCanonicalPath());

		execute(arguments);

		return FileSystemUtils.readFileUTF8(outputFile);
	}

	/** {@inheritDoc} */
	@Override
	protected String getTemporaryOutputFileName() {
		return "stylecop-results.xml";
	}

	/** {@inheritDoc} */
	@Override
	protected String getEmptyReport() {
		return "<StyleCopViolations />";
	}

}
