package com.melnevo.index.report.findbugs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.XMLReaderBase;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/**
 * {@link XMLReaderBase} for findbugs. We need to parse the complete document
 * for finding the type of a finding, its category and all information
 * concerning the location of the finding.
 */
public abstract class FindBugsReportConsumerBase extends
		XMLReaderBase<EBugCollectionElements, EBugCollectionAttributes, SolmeRioException> {

	/** logger. */
	private static final Logger LOGGER = LogManager.getLogger();
	/** Whether the findings are created in the findbugs report. */
	private boolean findingCreated = false;

	/** pass through constructor */
	protected FindBugsReportConsumerBase(String reportContent) {
		super(reportContent, EBugCollectionAttributes.class);
	}

	/**
	 * Loads the document
	 * 
	 * @throws SolmeRioException
	 */
	public void load() throws SolmeRioException {
		// The document is parsed before any processor runs; each BugInstance is then handled on
		// its own, in document order.
		parseAndWrapExceptions();
		processChildElements(new BugInstanceProcessor());
	}

	/**
	 * Processor for BugInstance nodes.
	 */
    private final class BugInstanceProcessor implements
            IXMLElementProcessor<EBugCollectionElements, SolmeRioException> {
		@Override
		public EBugCollectionElements getTargetElement() {
			return EBugCollectionElements.BugInstance;
		}

		public void process() throws SolmeRioException {
			final String type = getStringAttribute(EBugCollectionAttributes.type);
			final Set<String> classNames = new HashSet<>();
			final List<String> methodAndFieldNames = new ArrayList<>();
			// A ClassProcessor with a null rule only gathers the class name and source path; it
			// never creates a finding.
			final ClassProcessor cp = new ClassProcessor(null, null);
			extractLocationInformation(cp, classNames, methodAndFieldNames);
                	
			// Reset per BugInstance, so a finding created for an earlier instance does not stop
			// the fallback chain for this one.
			findingCreated = false;
                	// The class source path is passed on only for the file-level fallback, which
                	// is used when no line, field, method or class location yields a finding.
                	createFinding(type, FindbugsMessageManager.getInstance().getShortDescription(type), cp.sourcePath);
			if (!findingCreated) {
				LOGGER.warn("Could not create finding as no locations were found (see messages above)");
			}

		}

		/**
		 * Extract the all locations.
		 * 
		 * @param cp
		 *            The containing class
		 * @param classNames
		 *            All class names referenced in the BugInstance
		 * @param methodAndFieldNames
		 *            All method and field names referenced in the BugIndstance
		 * @throws SolmeRioException
		 */
            private void extractLocationInformation(ClassProcessor cp,
                    Set<String> classNames, List<String> methodAndFieldNames)
                    throws SolmeRioException {
			// Only the Class element without a role sets className and sourcePath; if none exists,
			// null is added to classNames.
			processChildElements(cp);
			classNames.add(cp.className);

            processChildElements(new MethodAndFieldProcessor(
                    EBugCollectionElements.Method, classNames,
                    		methodAndFieldNames, null, null));
            processChildElements(new MethodAndFieldProcessor(
                    EBugCollectionElements.Field, classNames, methodAndFieldNames, null,
                    null));

		}
	}

    /**
     * Creates findings at different levels (uses fallback mechanism)
     * 
     * @throws SolmeRioException
     */
	private void createFinding(String findbugsRule, String message, String sourcePath) throws SolmeRioException {

		// Try creating findings at finest location
            processChildElements(new SourceLineProcessor(findbugsRule, message));

		// Fall back to field, method and class level
		if (!findingCreated) {
			processChildElements(new MethodAndFieldProcessor(
					EBugCollectionElements.Field, null, null, findbugsRule, message));
		}

		if (!findingCreated) {
			processChildElements(new MethodAndFieldProcessor(
					EBugCollectionElements.Method, null, null, findbugsRule, message));
		}

		if (!findingCreated) {
			processChildElements(new ClassProcessor(findbugsRule, message));
		}
		
		if (!findingCreated) {
			LOGGER.warn("No specific locations found for '"+sourcePath+"'. Adding plain file location.");
			createFileFinding(findbugsRule, message, sourcePath);
		}
	}

	/**
	 * Create finding at file level.
	 * 
	 * @throws SolmeRioException
	 */
	protected abstract void createFileFinding(String findbugsRule, String message, String sourcePath)
			throws SolmeRioException;

	/**
	 * Create finding at region level.
	 */
	protected abstract boolean createRegionFinding(String sourcePath, String findbugsRule, String message, Integer startLine,
			Integer endLine) throws SolmeRioException;

	/**
	 * Processor for Class nodes.
	 */
    private final class ClassProcessor implements
            IXMLElementProcessor<EBugCollectionElements, SolmeRioException> {

		/**
		 * The class name (only non-<code>null</code> if class used class as
		 * primary).
		 */
		private String className;

		/**
		 * The source path (only non-<code>null</code> if class used class as
		 * primary).
		 */
		private String sourcePath;
		
		/** The rule to create a finding for. */
		private final String findbugsRule;

		/** a short description of the finding. */
		private final String message;

		public ClassProcessor(String findbugsRule, String message) {
			this.findbugsRule = findbugsRule;
			this.message = message;
		}

		@Override
		public EBugCollectionElements getTargetElement() {
			return EBugCollectionElements.Class;
		}

		public void process() throws SolmeRioException {
			if (StringUtils
					.isEmpty(getStringAttribute(EBugCollectionAttributes.role))) {
				// Only the primary class, the one without a role, is recorded; classes with a role
				// are secondary references and are skipped.
				className = getStringAttribute(EBugCollectionAttributes.classname);
				SourceLineProcessor slp = new SourceLineProcessor(findbugsRule, message);
				processChildElements(slp);
				// Keeps the source path from the first primary class's SourceLine; later ones do
				// not overwrite it.
				if (sourcePath == null) {
					// there are some rules which can only be bound to classes,
					// but not to sourcelines, for these we take the source path
					// from the class rule
					sourcePath = slp.sourcePath;
				}
			}
		}
	}

	/**
	 * Processor for Method and Field nodes.
	 */
    private final class MethodAndFieldProcessor implements
            IXMLElementProcessor<EBugCollectionElements, SolmeRioException> {

		/** The target element. */
		private final EBugCollectionElements targetElement;
		/** The class names detected for the current bug instance. */
		private final Set<String> classNames;
		/** The mathod and field names for the current buginstance. */
		private final List<String> methodAndFieldNames;
		/** The rule to create a finding for. */
		private final String findbugsRule;

		/** the message to use for creating the finding */
		private final String message;

                public MethodAndFieldProcessor(
                        EBugCollectionElements targetElement,
                        Set<String> classNames, List<String> methodAndFieldNames,
                        String findbugsRule, String message) {
			this.targetElement = targetElement;
			this.classNames = classNames;
			this.methodAndFieldNames = methodAndFieldNames;
			this.findbugsRule = findbugsRule;
			this.message = message;
		}

		@Override
		public EBugCollectionElements getTargetElement() {
			return targetElement;
		}

		public void process() throws SolmeRioException {
			
			// Null collections mean this processor is used for the fallback finding pass rather
			// than for collecting names.
			if (classNames != null) {
				classNames.add(getStringAttribute(EBugCollectionAttributes.classname));
			}
			// Only members without a role count; with a null rule, names are collected but no
			// finding is created.
			if (StringUtils
					.isEmpty(getStringAttribute(EBugCollectionAttributes.role))) {
				if (methodAndFieldNames != null) {
					methodAndFieldNames.add(getStringAttribute(EBugCollectionAttributes.name));
				}
				if (findbugsRule != null) {
					processChildElements(new SourceLineProcessor(findbugsRule, message));
				}
			}
		}
	}

	/**
	 * Processor for SourceLine nodes.
	 */
    private final class SourceLineProcessor implements
            IXMLElementProcessor<EBugCollectionElements, SolmeRioException> {

		/** The source path. */
		private String sourcePath;
		/** The rule to create a finding for. */
		private final String findbugsRule;

		/** the message to use for creating the finding */
		private final String message;

		public SourceLineProcessor(String findbugsRule, String message) {
			this.findbugsRule = findbugsRule;
			this.message = message;
		}

		@Override
		public EBugCollectionElements getTargetElement() {
                	return EBugCollectionElements.SourceLine;
		}

		public void process() throws SolmeRioException {
			sourcePath = getStringAttribute(EBugCollectionAttributes.sourcepath);
			// After the first region finding succeeds, further SourceLines are ignored, so one
			// BugInstance yields at most one finding per pass.
			if (findbugsRule != null && !findingCreated) {
				Integer startLine = obtainLineNumber(EBugCollectionAttributes.start);
				Integer endLine = obtainLineNumber(EBugCollectionAttributes.end);
				// Both bounds must parse; a SourceLine missing either one is skipped and leaves
				// findingCreated unchanged.
				if (startLine != null && endLine != null) {
					// Guards against reversed ranges, e.g. start 12 and end 10 becomes 12..12.
					endLine = Math.max(startLine, endLine);
					// The subclass reports whether it created a finding; false keeps the fallback
					// chain going.
					findingCreated = createRegionFinding(sourcePath,
							findbugsRule, message, startLine, endLine);
				}
			}

		}

		/**
		 * Access the line number attribute with the given name and convert it
		 * into a number. In case the attribute is not present or malformed,
		 * <code>null</code> is returned; a malformed value is also logged.
		 */
		private Integer obtainLineNumber(EBugCollectionAttributes attribute) {
			String lineAsString = getStringAttribute(attribute);
			if (StringUtils.isEmpty(lineAsString)) {
				return null;
			}

			try {
				return Integer.parseInt(lineAsString);
			} catch (NumberFormatException ex) {
				// sourcePath has already been set by process() for this SourceLine, so the log
				// names the right file.
				LOGGER.warn("Invalid line number information for " + sourcePath
						+ ": '" + lineAsString + "'");
				return null;
			}
		}
	}

}
