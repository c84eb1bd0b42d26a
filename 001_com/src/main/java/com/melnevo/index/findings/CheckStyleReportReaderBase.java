package com.melnevo.index.findings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.XMLReaderBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/** Base class to implement reading of findings in checkstyle report files. */
public abstract class CheckStyleReportReaderBase extends FindingReportAnalyzerBase {

	/** Abstraction from console output */
	private final ILogger logger;

	/** CTORs */
	protected CheckStyleReportReaderBase(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex);
		this.logger = logger;
	}

	/** Reads the report and returns a map of path to findings. */
	public ListMap<String, IndexFinding> parseReport(String content) throws SolmeRioException {
		// A new reader is made per call, so findings never carry over between reports.
		return new CheckstyleReportReader(content).load();
	}

	/** Returns the group name for the given message. */
	protected abstract String getGroup(String message);

	/** Returns the configuration/category name used for the finding. */
	protected abstract String getCategory();

	/** Returns the message of the finding using the given message as input. */
	protected abstract String getMessageForFinding(String message);

	/** Represents a checkstyle report XML reader. */
	private final class CheckstyleReportReader extends
			XMLReaderBase<ECheckstyleReportElements, ECheckstyleReportAttributes, SolmeRioException> {

		/** List of resulting findings parsed from the report. */
		private final ListMap<String, IndexFinding> findings = new ListMap<>();

		/** CTOR */
		public CheckstyleReportReader(String content) {
			super(content, ECheckstyleReportAttributes.class);
		}

		/** Loads the report and returns a map of path to finding. */
		public ListMap<String, IndexFinding> load() throws SolmeRioException {
			// The content is parsed before the file elements are walked; error elements are only
			// processed inside their file element.
			parseAndWrapExceptions();

			processChildElements(new FileInstanceProcessor());

			return findings;
		}

		/** {@inheritDoc} */
		@Override
		protected String getLocation() {
			return "report";
		}

		/** Represents a {@link ECheckstyleReportElements#file} instance. */
		private final class FileInstanceProcessor implements
				IXMLElementProcessor<ECheckstyleReportElements, SolmeRioException> {

			/** {@inheritDoc} */
			@Override
			public ECheckstyleReportElements getTargetElement() {
				return ECheckstyleReportElements.file;
			}

			/** {@inheritDoc} */
			@Override
			public void process() throws SolmeRioException {
				String fileName = getStringAttribute(ECheckstyleReportAttributes.name);

				// Each file element hands its name to the processor of its nested error elements.
				processChildElements(new ErrorInstanceProcessor(fileName));
			}

		}

		/** Represents a {@link ECheckstyleReportElements#error} instance. */
		private final class ErrorInstanceProcessor implements
				IXMLElementProcessor<ECheckstyleReportElements, SolmeRioException> {

			/** File name as given in the report. */
			private final String fileName;

			/** CTOR */
			public ErrorInstanceProcessor(String fileName) {
				this.fileName = fileName;
			}

			/** {@inheritDoc} */
			@Override
			public ECheckstyleReportElements getTargetElement() {
				return ECheckstyleReportElements.error;
			}

			/** {@inheritDoc} */
			@Override
			public void process() throws StorageException {
				String message = getStringAttribute(ECheckstyleReportAttributes.message);
				int line = getIntAttribute(ECheckstyleReportAttributes.line);

				// Absolute report paths under the workspace are made relative so the path lookup
				// can match them.
				Path workingDir = FileSystemUtils.getWorkspaceDir().toPath();
				Path reportPath = Paths.get(fileName);
				if (reportPath.startsWith(workingDir)) {
					reportPath = workingDir.relativize(reportPath);
				}

				// Errors whose file cannot be mapped to a uniform path are dropped without a
				// finding.
				Optional<String> uniformPath = pathLookupIndex.lookupBestPath(reportPath.toString());
				if (!uniformPath.isPresent()) {
					return;
				}
				// The offsets are -1 because the report gives only a line; the region spans from
				// that line to the same line.
				IndexFinding finding = new IndexFinding(getGroup(message), getCategory(),
						getMessageForFinding(message), new TextRegionLocation(uniformPath.get(), uniformPath.get(), -1,
								-1, line, line));
				findings.add(uniformPath.get(), finding);
			}
		}
	}

}
